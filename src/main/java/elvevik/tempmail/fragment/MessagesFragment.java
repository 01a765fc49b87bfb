/*
 * Lists the mails of one account through a MailTrashMessageAdapter built from that account, and
 * turns taps, long presses and delete buttons into listener calls with the adapter's item.
 * setAccount and onCreateView both call show, which builds a new adapter or only resets the
 * current one, depending on the account and the list. Rows are looked up through the adapter,
 * because the adapter, not the account's own list, decides which mails appear.
 */
package elvevik.tempmail.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import elvevik.tempmail.R;
import elvevik.tempmail.activity.IMailTrashListener;
import elvevik.tempmail.adapter.MailTrashMessageAdapter;
import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;

/**
 * The mails of one account that are not deleted.
 */
public class MessagesFragment extends Fragment {

    private IMailTrashListener mListener;
    private MailTrashAccountVO mAccount;
    private MailTrashMessageAdapter mAdapter;
    /**
     * The account the current adapter was built for, compared by reference.
     */
    private MailTrashAccountVO mAdapterAccount;
    private ListView mList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (IMailTrashListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is the ListView itself and is returned as the fragment's view.
        mList = (ListView) inflater.inflate(R.layout.fragment_messages, container, false);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                mListener.browseMessage((MailTrashMessageVO) mAdapter.getItem(position));
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                mListener.showMessageInfo((MailTrashMessageVO) mAdapter.getItem(position));
                return true;
            }
        });
        show();
        return mList;
    }

    public void setAccount(MailTrashAccountVO account) {
        mAccount = account;
        show();
    }

    /**
     * Waits for the view. The same account on the same list only resets the adapter, which keeps
     * the list's position; a list made anew, as after Back, gets a new adapter.
     */
    private void show() {
        if (mList == null) return;
        // All three must hold. After the view is recreated, the new ListView has no adapter yet,
        // so the third check fails and a new adapter is built.
        if (mAdapter != null && mAdapterAccount == mAccount && mList.getAdapter() == mAdapter) {
            mAdapter.reset();
            return;
        }
        mAdapterAccount = mAccount;
        // A new adapter is made per account rather than re-pointing the old one.
        mAdapter = new MailTrashMessageAdapter(getActivity(), mAccount);
        mAdapter.setOnDeleteClickListener(new MailTrashMessageAdapter.OnDeleteMessageListener() {
            @Override
            public void onClick(View view, int position) {
                // mAdapter is read at click time, so the row always maps into the current adapter.
                mListener.deleteMessage((MailTrashMessageVO) mAdapter.getItem(position));
            }
        });
        mList.setAdapter(mAdapter);
    }
}
