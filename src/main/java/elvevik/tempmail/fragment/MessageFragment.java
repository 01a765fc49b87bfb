/*
 * Shows one mail's sender, subject, date and HTML body, the body in a WebView. setMessage may come
 * before or after onCreateView, and each calls show, which waits until the views exist. When the
 * body is still "", LoadBodyTask builds the provider named by the mail's providerID. It fetches
 * the content off the main thread, then on the main thread stores it, marks the mail read, reports
 * it through updateMessage and displays it if the same mail is still shown. A body that is already
 * loaded is shown at once, and the first viewing reports the mail as read.
 */
package elvevik.tempmail.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.DateFormat;

import elvevik.tempmail.R;
import elvevik.tempmail.activity.IMailTrashListener;
import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;
import elvevik.tempmail.provider.IMailProvider;

/**
 * One mail. A body that is still "" is fetched from the mail's provider; the first viewing marks
 * the mail read.
 */
public class MessageFragment extends Fragment {

    private IMailTrashListener mListener;
    private MailTrashMessageVO mMessage;
    private MailTrashAccountVO mAccount;
    private TextView mFrom;
    private TextView mSubject;
    private TextView mDate;
    private WebView mBody;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (IMailTrashListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        mFrom = (TextView) view.findViewById(R.id.msgFrom);
        mSubject = (TextView) view.findViewById(R.id.msgSubject);
        mDate = (TextView) view.findViewById(R.id.msgDate);
        mBody = (WebView) view.findViewById(R.id.msgBody);
        show();
        return view;
    }

    public void setMessage(MailTrashMessageVO message, MailTrashAccountVO account) {
        mMessage = message;
        mAccount = account;
        show();
    }

    /**
     * Loads the body again.
     */
    public void refresh() {
        // The task captures mAccount when it is created, so both fields must be set first.
        if (mMessage != null && mAccount != null)
            new LoadBodyTask().execute(mMessage);
    }

    /**
     * Waits for the view; setMessage may come first.
     */
    private void show() {
        // mBody is only set in onCreateView, which calls show itself once the views exist.
        if (mBody == null) return;
        if (mMessage == null) {
            mFrom.setText("");
            mSubject.setText("");
            mDate.setText("");
            showBody("");
            return;
        }
        mFrom.setText(mMessage.emailFrom);
        // The subject is parsed as HTML, so entities and tags in it render as text.
        mSubject.setText(Html.fromHtml(mMessage.subject));
        mDate.setText(DateFormat.getDateTimeInstance().format(mMessage.date));
        // Only the exact empty string counts as not loaded. The fetch path marks the mail read in
        // onPostExecute, not here.
        if ("".equals(mMessage.body)) {
            refresh();
        } else {
            showBody(mMessage.body);
            // updateMessage is only called when the flag actually flips, so showing a read mail
            // again reports nothing.
            if (!mMessage.getRead()) {
                mMessage.setRead(true);
                mListener.updateMessage(mMessage);
            }
        }
    }

    private void showBody(String body) {
        // A null base URL is passed, and the data is given as UTF-8 HTML.
        mBody.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
    }

    private class LoadBodyTask extends AsyncTask<MailTrashMessageVO, Void, String> {

        /**
         * This field is set in doInBackground and read in onPostExecute. AsyncTask makes the
         * background write visible on the main thread.
         */
        private MailTrashMessageVO message;
        /**
         * The initializer runs when the task is constructed, on the calling thread. It fixes the
         * account even if setMessage changes mAccount while the fetch runs.
         */
        private final MailTrashAccountVO account = mAccount;

        @Override
        protected String doInBackground(MailTrashMessageVO... messages) {
            message = messages[0];
            try {
                // providerID holds a fully qualified class name. A fresh instance is made by
                // reflection for each fetch, which needs a public no-argument constructor.
                return ((IMailProvider) Class.forName(message.providerID).newInstance()).getMessageContent(account, message);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure yields "". That empty body is stored, so the next show of this mail
                // starts another fetch.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String body) {
            message.body = body;
            message.setRead(true);
            mListener.updateMessage(message);
            // The identity check skips the display when another mail has been set meanwhile or the
            // view is gone. The store and read mark above still apply.
            if (message == mMessage && mBody != null)
                showBody(body);
        }
    }
}
