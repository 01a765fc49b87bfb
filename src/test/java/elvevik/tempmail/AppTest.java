/*
 * Base for Robolectric tests. It starts one MailServiceStub HTTP server on a free local port and
 * points the system property named by SERVICE at its ajax.php. Helpers launch MailTrashActivity,
 * pump the main looper, wait on background work, deliver mails through the server's drop URL, seed
 * accounts and mails through MailTrashRepository, and drive list rows and dialogs. stub and port
 * are static, so every test in one run shares one server.
 */
package elvevik.tempmail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import elvevik.tempmail.activity.MailTrashActivity;
import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;
import elvevik.tempmail.data.MailTrashRepository;
import mailservice.MailServiceStub;

/**
 * Runs the app as Android starts it, against the mail service's stand-in from stubs/ on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String SERVICE = "elvevik.tempmail.service";
    protected static MailServiceStub stub;
    protected static int port;

    protected MailTrashApplication app;
    protected ActivityController<MailTrashActivity> controller;
    protected MailTrashActivity activity;

    @Before
    public void startStandIn() throws IOException {
        // Only the first test to run starts the server. Later tests reuse the stub, the port and
        // the property.
        if (stub == null) {
            stub = new MailServiceStub();
            // The port that start returns is kept, and both the service property and drop build
            // their URLs from it.
            port = stub.start(0);
            System.setProperty(SERVICE, "http://localhost:" + port + "/ajax.php");
        }
        // Each test gets the application object Robolectric created for it.
        app = (MailTrashApplication) RuntimeEnvironment.getApplication();
    }

    protected MailTrashActivity launch() {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MailTrashActivity.class).setup();
        activity = controller.get();
        // Runs the main-thread work posted while launching.
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the background work behind the condition has ended. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // 20_000_000_000 ns is 20 seconds, measured on the monotonic nanoTime clock.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            // The sleep lets background threads progress, and idle then runs what they posted to
            // the main thread, such as AsyncTask results.
            Thread.sleep(20);
            idle();
        }
        // One last pass runs any work posted as the condition became true.
        idle();
    }

    /** The stand-in's own way of delivering a mail. */
    protected static String drop(String to, String from, String subject, String body) throws IOException {
        // Each parameter is URL-encoded, so '@', spaces and HTML in the body survive the query
        // string.
        String url = "http://localhost:" + port + "/drop?to=" + URLEncoder.encode(to, "UTF-8") + "&from="
                + URLEncoder.encode(from, "UTF-8") + "&subject=" + URLEncoder.encode(subject, "UTF-8")
                + "&body=" + URLEncoder.encode(body, "UTF-8");
        try (InputStream in = new URL(url).openStream()) {
            // Returns the first whitespace-separated token of the reply. The try-with-resources
            // block closes the stream.
            return new Scanner(in, "UTF-8").next();
        }
    }

    /** Stores an account the way the app does, valid for an hour from start. */
    protected MailTrashAccountVO storeAccount(String email, String provider, Date start) {
        MailTrashAccountVO account = new MailTrashAccountVO();
        account.emailAddress = email;
        account.providerID = "elvevik.tempmail.provider." + provider;
        // email_timestamp is in seconds, hence getTime() / 1000.
        account.providerInfo = "{\"email_timestamp\":\"" + start.getTime() / 1000 + "\",\"sid_token\":\"s1\"}";
        account.startDate = start;
        // 3600_000 ms is one hour, so an account started two hours ago is already past its end.
        account.endDate = new Date(start.getTime() + 3600_000);
        app.addAccount(account);
        return account;
    }

    protected MailTrashMessageVO storeMessage(MailTrashAccountVO account, String uid, String from, String subject,
            String body, boolean deleted) {
        MailTrashMessageVO message = newMessage(account, uid, from, subject, body, deleted);
        // Each helper opens and closes its own repository.
        MailTrashRepository repository = new MailTrashRepository(app);
        repository.open();
        repository.insertMessage(message);
        repository.close();
        return message;
    }

    /** The account's mails as the database holds them, deleted ones too. */
    protected List<MailTrashMessageVO> storedMessages(MailTrashAccountVO account) {
        MailTrashRepository repository = new MailTrashRepository(app);
        repository.open();
        List<MailTrashMessageVO> messages = repository.getAccountMessages(account);
        repository.close();
        return messages;
    }

    /** A mail as the provider hands it on, not stored yet; the uid orders the dates. */
    protected MailTrashMessageVO newMessage(MailTrashAccountVO account, String uid, String from, String subject,
            String body, boolean deleted) {
        MailTrashMessageVO message = new MailTrashMessageVO();
        message.uid = uid;
        message.accountID = account.ID;
        message.providerID = account.providerID;
        // The provider info is JSON carrying the uid as mail_id, the sender and a fixed seconds
        // timestamp.
        message.providerInfo = "{\"mail_id\":\"" + uid + "\",\"mail_from\":\"" + from
                + "\",\"mail_timestamp\":\"1700000000\"}";
        message.emailFrom = from;
        message.emailTo = new String[]{account.emailAddress};
        message.emailCc = new String[]{};
        message.subject = subject;
        message.body = body;
        // The uid is added as whole seconds. Uid "6" is one second later than uid "5", and a
        // non-numeric uid throws NumberFormatException.
        message.date = new Date(1700000000000L + Long.parseLong(uid) * 1000);
        message.setRead(false);
        message.setDeleted(deleted);
        return message;
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void clickRow(int listId, int position) {
        ListView list = view(listId);
        shadowOf(list).populateItems();
        // populateItems lays out the rows so getChildAt returns views. The child index equals the
        // adapter position while the list shows its top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected void longClickRow(int listId, int position) {
        ListView list = view(listId);
        shadowOf(list).populateItems();
        // The long-click listener is called directly with id 0. The fragments' listeners shown
        // here ignore the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        idle();
    }

    protected void answer(int button) {
        // Acts on the dialog opened most recently.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * YES and NO name the positive and negative dialog buttons that answer presses.
     */
    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
