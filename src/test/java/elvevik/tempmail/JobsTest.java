/*
 * Exercises each job from the launcher activity. A test either seeds accounts and mails straight
 * into the database or creates an address through the UI against the local server. It then
 * launches MailTrashActivity and checks fragments, list rows, menus, dialogs and stored rows.
 * newAddress and receive chain together: an address is created, the first poll is awaited, then a
 * mail is dropped and a refresh is awaited. master() finds whichever screen holds the main panel,
 * and job 12 alone runs the large, two-panel layout.
 */
package elvevik.tempmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elvevik.tempmail.activity.MailTrashActivity;
import elvevik.tempmail.activity.PrefActivity;
import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;
import elvevik.tempmail.data.MailTrashRepository;
import elvevik.tempmail.fragment.AccountsFragment;
import elvevik.tempmail.fragment.MessageFragment;
import elvevik.tempmail.fragment.MessagesFragment;

/**
 * One test a job of JOBS.md, each from the launcher activity.
 */
public class JobsTest extends AppTest {

    /**
     * Maps provider class names to the domain each one's addresses must use. Job 2 checks the
     * provider the app picked against this map.
     */
    private static final Map<String, String> DOMAINS = new HashMap<>();
    static {
        String p = "elvevik.tempmail.provider.";
        DOMAINS.put(p + "GuerrillaMailBlockProvider", "guerrillamailblock.com");
        DOMAINS.put(p + "GuerrillaMailCOM", "guerrillamail.com");
        DOMAINS.put(p + "GuerrillaMailNET", "guerrillamail.net");
        DOMAINS.put(p + "GuerrillaMailBIZ", "guerrillamail.biz");
        DOMAINS.put(p + "GuerrillaMailORG", "guerrillamail.org");
        DOMAINS.put(p + "GuerrillaMailDE", "guerrillamail.de");
        DOMAINS.put(p + "GrrLaProvider", "grr.la");
    }

    private final Date now = new Date();
    /**
     * 7200_000 ms is two hours, twice the one-hour validity storeAccount gives. Accounts started
     * then are expired at launch.
     */
    private final Date twoHoursAgo = new Date(now.getTime() - 7200_000);

    private Fragment master() {
        // The main panel's fragment is registered under the "master" tag, whichever screen it
        // currently is.
        return activity.getSupportFragmentManager().findFragmentByTag("master");
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        RoboMenu menu = new RoboMenu(activity);
        // Prepare runs after create so that visibility set in onPrepareOptionsMenu is what gets
        // checked.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Job 2's path: the accounts screen's button, with no address active. */
    private MailTrashAccountVO newAddress() throws Exception {
        launch();
        // The button only shows when no address is active, which a fresh launch with an empty
        // database gives.
        view(R.id.buttonNew).performClick();
        // The first poll brings the service's own first mail, so one held message means the
        // address exists and has been polled.
        waitFor(() -> app.getActiveAccount() != null && app.getActiveAccount().messages.size() == 1);
        return app.getActiveAccount();
    }

    private MailTrashAccountVO receive(String from, String subject, String body) throws Exception {
        MailTrashAccountVO account = newAddress();
        drop(account.emailAddress, from, subject, body);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // getMailsCount ignores the deleted first mail, so 1 means the dropped mail arrived.
        waitFor(() -> app.getActiveAccount().getMailsCount() == 1);
        return app.getActiveAccount();
    }

    @Test
    public void job1_startShowsTheActiveAddressAndTheOlderAccounts() {
        storeAccount("old@guerrillamail.com", "GuerrillaMailCOM", twoHoursAgo);
        // The later account is still valid and becomes active. The earlier one has expired and
        // goes to the list.
        storeAccount("new@grr.la", "GrrLaProvider", now);
        launch();
        assertTrue(master() instanceof AccountsFragment);
        assertEquals("new@grr.la", text(activity.getWindow().getDecorView(), R.id.activeEmail));
        assertEquals(View.GONE, view(R.id.buttonNew).getVisibility());
        ListView list = view(R.id.accountsList);
        // The active account is shown above the list, not in it.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("old@guerrillamail.com", ((MailTrashAccountVO) list.getAdapter().getItem(0)).emailAddress);
    }

    @Test
    public void job2_newAddressIsIssuedByTheServiceStoredShownAndPolled() throws Exception {
        MailTrashAccountVO active = newAddress();
        String domain = active.emailAddress.substring(active.emailAddress.indexOf('@') + 1);
        assertEquals(DOMAINS.get(active.providerID), domain);
        assertEquals(active.emailAddress, text(activity.getWindow().getDecorView(), R.id.activeEmail));
        // polled at once: the service's own first mail is held, deleted
        assertEquals("1", active.messages.get(0).uid);
        // The first mail is held in the account's messages but flagged deleted.
        assertTrue(active.messages.get(0).getDeleted());
        MailTrashRepository repository = new MailTrashRepository(app);
        repository.open();
        assertEquals(active.emailAddress, repository.getAllAccounts().get(0).emailAddress);
        repository.close();
        // Creating another address is not offered while one is active.
        assertFalse(menu().findItem(R.id.menu_new_account).isVisible());
    }

    @Test
    public void job3_mailArrivesOnRefreshAndByPollingOnceEachNewestFirst() throws Exception {
        MailTrashAccountVO account = receive("first@example.org", "First", "<p>1</p>");
        // Waiting past one second means the second drop happens in a later second than the first.
        Thread.sleep(1100);
        drop(account.emailAddress, "second@example.org", "Second", "<p>2</p>");
        // Moving the looper clock by 30 seconds, the default frequency shown in job 11, lets the
        // poll find the second mail without a refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> app.getActiveAccount().getMailsCount() == 2);

        // Three stored rows are the deleted first mail plus the two received ones, so neither was
        // stored twice.
        assertEquals(3, storedMessages(app.getActiveAccount()).size());

        view(R.id.activeAccount).performClick();
        idle();
        ListView list = view(R.id.messagesList);
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        TextView from = list.getChildAt(0).findViewById(R.id.msgFrom);
        // Row 0 holds the later mail, so the list is newest first, and bold marks it unread.
        assertEquals("second@example.org", from.getText().toString());
        assertEquals(Typeface.BOLD, from.getTypeface().getStyle());
    }

    @Test
    public void job4_browsingAnAccountListsItsMailsAndBackReturns() {
        MailTrashAccountVO old = storeAccount("old@guerrillamail.net", "GuerrillaMailNET", twoHoursAgo);
        storeMessage(old, "5", "kept@example.org", "Kept", "", false);
        // The deleted mail stays in the database but must not be listed.
        storeMessage(old, "6", "gone@example.org", "Gone", "", true);
        launch();
        clickRow(R.id.accountsList, 0);
        assertTrue(master() instanceof MessagesFragment);
        ListView list = view(R.id.messagesList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kept", ((MailTrashMessageVO) list.getAdapter().getItem(0)).subject);
        // turned: the same screen comes back, and Back still leads to the accounts
        activity = controller.recreate().get();
        idle();
        assertTrue(master() instanceof MessagesFragment);
        list = view(R.id.messagesList);
        assertEquals("Kept", ((MailTrashMessageVO) list.getAdapter().getItem(0)).subject);
        // Back after recreating the activity must still lead to the accounts screen.
        activity.onBackPressed();
        idle();
        assertTrue(master() instanceof AccountsFragment);
    }

    @Test
    public void job5_readingAMailFetchesUnwrapsMarksReadAndRefreshLoadsAgain() throws Exception {
        receive("news@example.org", "Links",
                "<a href=\"/res.php?r=1&amp;n=abc&amp;q=https%3A%2F%2Fexample.org%2Fpage%3Fp%3D%2410\">page</a>");
        view(R.id.activeAccount).performClick();
        idle();
        ListView list = view(R.id.messagesList);
        final MailTrashMessageVO shown = (MailTrashMessageVO) list.getAdapter().getItem(0);
        clickRow(R.id.messagesList, 0);
        assertTrue(master() instanceof MessageFragment);
        final WebView body = view(R.id.msgBody);
        // onPostExecute sets read only after storing the body, so a read mail means the fetch
        // finished.
        waitFor(shown::getRead);
        // The redirect link is expected to be replaced by q's decoded target, and the body wrapped
        // in a full HTML document.
        assertEquals("<html><head/><body><a href=\"https://example.org/page?p=$10\">page</a></body></html>", shown.body);
        assertEquals(shown.body, shadowOf(body).getLastLoadDataWithBaseURL().data);
        assertEquals("news@example.org", text(master().getView(), R.id.msgFrom));
        assertEquals("Links", text(master().getView(), R.id.msgSubject));

        MailTrashMessageVO stored = null;
        for (MailTrashMessageVO m : storedMessages(app.getActiveAccount()))
            if (m.uid.equals(shown.uid)) stored = m;
        assertTrue(stored.getRead());
        assertEquals(shown.body, stored.body);

        String fetched = shown.body;
        // A non-empty stale body makes the wait below pass only after a new fetch overwrites it.
        shown.body = "<p>stale</p>";
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> shown.body.equals(fetched));
        assertEquals(fetched, shadowOf(body).getLastLoadDataWithBaseURL().data);

        activity.onBackPressed();
        idle();
        list = view(R.id.messagesList);
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        Typeface read = ((TextView) list.getChildAt(0).findViewById(R.id.msgFrom)).getTypeface();
        // A null typeface or a non-bold one means the row now shows as read.
        assertTrue(read == null || !read.isBold());
    }

    @Test
    public void job6_deletingAMailHidesItAndKeepsItFlagged() {
        MailTrashAccountVO old = storeAccount("old@guerrillamail.org", "GuerrillaMailORG", twoHoursAgo);
        MailTrashMessageVO message = storeMessage(old, "7", "a@example.org", "Bye", "", false);
        launch();
        clickRow(R.id.accountsList, 0);
        ListView list = view(R.id.messagesList);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        // Answering NO must leave the mail listed.
        answer(NO);
        assertEquals(1, list.getAdapter().getCount());

        list.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        answer(YES);
        assertEquals(0, list.getAdapter().getCount());
        List<MailTrashMessageVO> stored = storedMessages(old);
        assertEquals(message.uid, stored.get(0).uid);
        // The mail disappears from the list, yet its row stays, flagged deleted.
        assertTrue(stored.get(0).getDeleted());
    }

    @Test
    public void job7_deletingAnAccountRemovesItAndItsMails() {
        MailTrashAccountVO old = storeAccount("old@guerrillamail.de", "GuerrillaMailDE", twoHoursAgo);
        storeMessage(old, "8", "a@example.org", "Hi", "", false);
        launch();
        ListView list = view(R.id.accountsList);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        answer(YES);
        assertEquals(0, list.getAdapter().getCount());
        MailTrashRepository repository = new MailTrashRepository(app);
        repository.open();
        assertEquals(0, repository.getAllAccounts().size());
        repository.close();
        // The account's mails are removed with it, not only hidden.
        assertEquals(0, storedMessages(old).size());
    }

    @Test
    public void job8_closingTheActiveAddressExpiresItAndTheServiceForgetsIt() throws Exception {
        final MailTrashAccountVO account = newAddress();
        shadowOf(activity).clickMenuItem(R.id.menu_close_account);
        answer(YES);
        // The create button reappears once the closing work has finished and the accounts screen
        // has been redrawn.
        waitFor(() -> view(R.id.buttonNew).getVisibility() == View.VISIBLE);
        assertNull(app.getActiveAccount());
        assertEquals(account.emailAddress, app.getAccounts().get(0).emailAddress);
        // The closed address moves into the older accounts list as expired.
        assertTrue(app.getAccounts().get(0).isExpired());
        assertTrue(menu().findItem(R.id.menu_new_account).isVisible());

        drop(account.emailAddress, "late@example.org", "Late", "");
        // A mail sent after closing is asked for straight from the provider, and zero results show
        // that the server dropped the address.
        assertEquals(0, new elvevik.tempmail.provider.GuerrillaMailBlockProvider().getMessages(account).size());
    }

    @Test
    public void job9_accountInfoNamesTheProviderAddressCreationAndValidity() {
        storeAccount("me@guerrillamail.net", "GuerrillaMailNET", now);
        launch();
        // A long press on the active row opens the account info dialog.
        view(R.id.activeAccount).performLongClick();
        idle();
        String info = dialogText();
        // The info starts with the service label, then the provider's display name on its own
        // line.
        assertTrue(info.startsWith(app.getString(R.string.info_service) + "\nGuerrillaMail NET\n"));
        assertTrue(info.contains("\nme@guerrillamail.net\n"));
        assertTrue(info.contains(app.getString(R.string.info_created)));
        // An account started now must end with the validity text info_validity_1.
        assertTrue(info.endsWith(app.getString(R.string.info_validity_1)));
    }

    @Test
    public void job10_mailInfoNamesTheProviderSenderDateAndWhetherLoaded() {
        MailTrashAccountVO old = storeAccount("old@grr.la", "GrrLaProvider", twoHoursAgo);
        storeMessage(old, "9", "who@example.org", "Hi", "", false);
        launch();
        clickRow(R.id.accountsList, 0);
        longClickRow(R.id.messagesList, 0);
        String info = dialogText();
        // GrrLaProvider's info must show its own name, GrrLa, not the parent's.
        assertTrue(info.startsWith(app.getString(R.string.info_service) + "\nGrrLa\n"));
        assertTrue(info.contains("\nwho@example.org\n"));
        // A stored body of "" is reported as not loaded.
        assertTrue(info.endsWith(app.getString(R.string.info_not_loaded)));
    }

    @Test
    public void job11_settingsShowTheChosenFrequencyAndTheMainScreenUsesIt() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_pref);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), next.getComponent().getClassName());
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, next).setup().get();
        ListPreference freq = (ListPreference) settings.findPreference(PrefActivity.PREF_FREQ);
        // Without a stored choice, the summary shows the default of every 30 seconds.
        assertEquals("Every 30 seconds", freq.getSummary());
        // No provider choice is offered in settings.
        assertNull(settings.findPreference(PrefActivity.PREF_PROVIDER));
        freq.setValue("0");
        assertEquals("Never", freq.getSummary());
        Preference back = settings.findPreference(PrefActivity.pref_back);
        // The back preference's listener is called directly and must finish the settings screen.
        back.getOnPreferenceClickListener().onPreferenceClick(back);
        assertTrue(settings.isFinishing());

        controller.pause().resume();
        // Pausing and resuming the main activity must pick up the frequency "0" chosen above.
        assertEquals(0, MailTrashActivity.freq_update);
    }

    /** The lines of a text in each row of a list as the screen lays it out, row by row. */
    private void assertRowLines(int listId, int textId, int... lines) {
        ListView list = view(listId);
        // The number of laid-out rows must equal the number of expected line counts.
        assertEquals(lines.length, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(lines[i], ((TextView) list.getChildAt(i).findViewById(textId)).getLineCount());
    }

    @Test
    @Config(qualifiers = "large")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job12_twoPanelsShowTheTappedMailBesideTheList() {
        MailTrashAccountVO old = storeAccount("old@guerrillamail.com", "GuerrillaMailCOM", twoHoursAgo);
        storeMessage(old, "5", "eve@example.org", "Older", "<p>older</p>", false);
        storeMessage(old, "6", "frank@example.org", "Newer", "<p>newer</p>", false);
        launch();
        Menu menu = menu();
        // The two-panel menu offers mail deletion and new-account entries together.
        assertTrue(menu.findItem(R.id.menu_delete_msg) != null && menu.findItem(R.id.menu_new_account) != null);
        // as many lines as the same rows take on the phone layout
        assertRowLines(R.id.accountsList, R.id.msgFrom, 1);
        clickRow(R.id.accountsList, 0);
        assertRowLines(R.id.messagesList, R.id.msgFrom, 3, 2);
        assertRowLines(R.id.messagesList, R.id.msgSubject, 1, 1);
        // Row 1 is "Older", since uid 6 is one second later and sorts first.
        clickRow(R.id.messagesList, 1);
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        // The list stays in the main panel while the mail opens beside it.
        assertTrue(master() instanceof MessagesFragment);
        assertEquals("Older", text(detail.getView(), R.id.msgSubject));
        WebView body = detail.getView().findViewById(R.id.msgBody);
        // The stored body is not empty, so it is shown without a fetch.
        assertEquals("<p>older</p>", shadowOf(body).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void job13_anExpiredAddressIsNoLongerActive() {
        storeAccount("late@guerrillamail.biz", "GuerrillaMailBIZ", twoHoursAgo);
        launch();
        // The only account was started two hours ago with one hour's validity, so none is active.
        assertNull(app.getActiveAccount());
        assertEquals(View.VISIBLE, view(R.id.buttonNew).getVisibility());
        assertEquals(View.GONE, view(R.id.activeAccount).getVisibility());
        ListView list = view(R.id.accountsList);
        assertEquals("late@guerrillamail.biz", ((MailTrashAccountVO) list.getAdapter().getItem(0)).emailAddress);
    }
}
