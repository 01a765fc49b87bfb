package elvevik.tempmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;
import elvevik.tempmail.data.MailTrashRepository;
import elvevik.tempmail.provider.GuerrillaMailBlockProvider;

/**
 * The rules that the jobs rest on, and their error paths.
 */
public class RulesTest extends AppTest {

    private final Date now = new Date();

    @Test
    public void onlyTheNewestAccountCanBeActiveAndOnlyWhileUnexpired() {
        storeAccount("a@guerrillamail.com", "GuerrillaMailCOM", new Date(now.getTime() - 1200_000));
        storeAccount("b@guerrillamail.com", "GuerrillaMailCOM", new Date(now.getTime() - 600_000));
        assertEquals("b@guerrillamail.com", app.getActiveAccount().emailAddress);
        assertEquals(1, app.getAccounts().size());

        app.closeAccount(app.getActiveAccount());
        // a is still valid, but it is not the newest
        assertNull(app.getActiveAccount());
        assertEquals(2, app.getAccounts().size());
        assertTrue(app.isMailExpired());
    }

    @Test
    public void anAccountExpiresWhenItsEndDateIsReached() {
        MailTrashAccountVO account = new MailTrashAccountVO();
        account.endDate = new Date(now.getTime() + 60_000);
        assertFalse(account.isExpired());
        account.endDate = new Date();
        assertTrue(account.isExpired());
    }

    @Test
    public void addMessagesStoresEachUidOnceAtTheFrontAndSavesADirtyAccount() {
        storeAccount("me@guerrillamail.com", "GuerrillaMailCOM", now);
        MailTrashAccountVO active = app.getActiveAccount();
        active.providerInfo = "{\"sid_token\":\"s2\"}";
        active.isDirty = true;
        app.addMessages(new ArrayList<>(Arrays.asList(newMessage(active, "10", "a@x.org", "A", "", false),
                newMessage(active, "11", "b@x.org", "B", "", false))));
        assertEquals("11", active.messages.get(0).uid);
        assertEquals("10", active.messages.get(1).uid);
        assertFalse(active.isDirty);

        app.addMessages(new ArrayList<>(Arrays.asList(newMessage(active, "11", "b@x.org", "B", "", false))));
        assertEquals(2, active.messages.size());

        app.refreshAccounts();
        assertEquals("{\"sid_token\":\"s2\"}", app.getActiveAccount().providerInfo);
        assertEquals(2, app.getActiveAccount().messages.size());

        // with no active account nothing is stored
        app.setActiveAccount(null);
        app.addMessages(new ArrayList<>(Arrays.asList(newMessage(active, "12", "c@x.org", "C", "", false))));
        app.refreshAccounts();
        assertEquals(2, app.getActiveAccount().messages.size());
    }

    @Test
    public void insertMessageRefusesAKnownUidAndHandsBackItsRow() {
        MailTrashAccountVO account = storeAccount("me@guerrillamail.com", "GuerrillaMailCOM", now);
        MailTrashMessageVO first = storeMessage(account, "20", "a@x.org", "A", "", false);
        MailTrashMessageVO again = newMessage(account, "20", "a@x.org", "A", "", false);
        MailTrashRepository repository = new MailTrashRepository(app);
        repository.open();
        assertFalse(repository.insertMessage(again));
        assertEquals(first.ID, again.ID);
        assertFalse(repository.insertMessage(first));
        assertEquals(1, repository.getAccountMessages(account).size());
        repository.close();
    }

    @Test
    public void aDeletedMailIsKeptFlaggedAndLeftOutOfTheCount() {
        storeAccount("me@guerrillamail.com", "GuerrillaMailCOM", now);
        MailTrashMessageVO message = newMessage(app.getActiveAccount(), "30", "a@x.org", "A", "", false);
        app.addMessages(new ArrayList<>(Arrays.asList(message,
                newMessage(app.getActiveAccount(), "31", "b@x.org", "B", "", false))));
        assertEquals(2, app.getMailsCount());
        app.deleteMessage(message);
        assertEquals(1, app.getMailsCount());
        app.refreshAccounts();
        assertEquals(2, app.getActiveAccount().messages.size());
        assertEquals(1, app.getMailsCount());
    }

    @Test
    public void theProviderKeepsTheServiceHourAsksForNewerMailAndDropsTheWelcome() throws Exception {
        GuerrillaMailBlockProvider provider = new GuerrillaMailBlockProvider();
        MailTrashAccountVO account = provider.createAccount();
        assertEquals(3600_000, account.endDate.getTime() - account.startDate.getTime());
        assertTrue(Math.abs(account.startDate.getTime() - now.getTime()) < 5_000);

        String a = drop(account.emailAddress, "a@x.org", "A", "a");
        String b = drop(account.emailAddress, "b@x.org", "B", "b");
        List<MailTrashMessageVO> all = provider.getMessages(account);
        assertEquals(Arrays.asList("1", a, b), Arrays.asList(all.get(0).uid, all.get(1).uid, all.get(2).uid));
        assertTrue(all.get(0).getDeleted());
        assertFalse(all.get(1).getDeleted());

        List<MailTrashMessageVO> newer = provider.getMessages(account, all.get(1));
        assertEquals(1, newer.size());
        assertEquals(b, newer.get(0).uid);
    }

    @Test
    public void aMailTheServiceCannotFindHasAnEmptyBody() {
        GuerrillaMailBlockProvider provider = new GuerrillaMailBlockProvider();
        MailTrashAccountVO account = provider.createAccount();
        MailTrashMessageVO missing = new MailTrashMessageVO();
        missing.providerInfo = "{\"mail_id\":\"999999\"}";
        assertEquals("", provider.getMessageContent(account, missing));
    }

    @Test
    public void harmlessMistakesChangeNothing() {
        launch();
        // no active address, nothing selected
        shadowOf(activity).clickMenuItem(R.id.menu_close_account);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        shadowOf(activity).clickMenuItem(R.id.menu_delete_msg);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // offline when creating
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(R.id.buttonNew).performClick();
        idle();
        assertEquals(app.getString(R.string.alert_connection), ShadowToast.getTextOfLatestToast());
        assertNull(app.getActiveAccount());
    }

    @Test
    public void withTheServiceDownNoAddressIsMadeAndTheUserIsTold() throws Exception {
        launch();
        stub.stop();
        try {
            shadowOf(activity).clickMenuItem(R.id.menu_new_account);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            stub.start(port);
        }
        assertEquals(app.getString(R.string.onErrorCreate), ShadowToast.getTextOfLatestToast());
        assertNull(app.getActiveAccount());
    }
}
