/*
 * Shows either the active account row or a create button, above a ListView of the other accounts,
 * and forwards every tap to the host activity through IMailTrashListener. The host pushes data
 * with setAccounts, which may run before or after onCreateView. Both paths call show, and show
 * does nothing until the views exist. The active row takes its address, count and end date from
 * MailTrashApplication's getters, not from mActiveAccount, which only decides visibility and what
 * the taps pass on. mAccounts is one list that this fragment owns and shares with the adapter.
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
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import elvevik.tempmail.MailTrashApplication;
import elvevik.tempmail.R;
import elvevik.tempmail.activity.IMailTrashListener;
import elvevik.tempmail.adapter.MailTrashAccountAdapter;
import elvevik.tempmail.data.MailTrashAccountVO;

/**
 * Root screen: the active address, or a button that creates one, above the older accounts.
 */
public class AccountsFragment extends Fragment {

    private IMailTrashListener mListener;
    private MailTrashAccountVO mActiveAccount;
    /**
     * This same list object is handed to the adapter, so setAccounts refills it in place instead
     * of replacing it.
     */
    private ArrayList<MailTrashAccountVO> mAccounts = new ArrayList<MailTrashAccountVO>();
    private MailTrashAccountAdapter mAdapter;
    private View mActiveView;
    private View mNewButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // IMailTrashListener.
        mListener = (IMailTrashListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accounts, container, false);
        mActiveView = view.findViewById(R.id.activeAccount);
        mActiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mActiveAccount is read at click time, so the account from the latest setAccounts
                // is passed.
                mListener.browseAccount(mActiveAccount);
            }
        });
        mActiveView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.showAccountInfo(mActiveAccount);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        mNewButton = view.findViewById(R.id.buttonNew);
        mNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.createAccount();
            }
        });

        mAdapter = new MailTrashAccountAdapter(getActivity(), mAccounts);
        mAdapter.setOnDeleteClickListener(new MailTrashAccountAdapter.OnDeleteAccountListener() {
            @Override
            public void onClick(View view, int position) {
                // The position indexes mAccounts directly. This is valid because the adapter was
                // built on that same list.
                mListener.deleteAccount(mAccounts.get(position));
            }
        });
        ListView list = (ListView) view.findViewById(R.id.accountsList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                mListener.browseAccount(mAccounts.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                mListener.showAccountInfo(mAccounts.get(position));
                return true;
            }
        });
        // Renders any accounts that setAccounts delivered before the view existed.
        show();
        return view;
    }

    public void setAccounts(MailTrashAccountVO active, List<MailTrashAccountVO> others) {
        mActiveAccount = active;
        mAccounts.clear();
        // A null list leaves the other accounts empty.
        if (others != null)
            mAccounts.addAll(others);
        show();
    }

    /**
     * Waits for the view; setAccounts may come first.
     */
    private void show() {
        // mAdapter is only set in onCreateView. Until then the data is kept, and onCreateView
        // draws it later.
        if (mAdapter == null) return;
        MailTrashApplication app = (MailTrashApplication) getActivity().getApplication();
        // The texts are only filled when an account is active. Otherwise the row is hidden below,
        // so stale text never shows.
        if (mActiveAccount != null) {
            ((TextView) mActiveView.findViewById(R.id.activeEmail)).setText(app.getGeneratedEmail());
            ((TextView) mActiveView.findViewById(R.id.activeCount)).setText(getString(R.string.mails_count, app.getMailsCount()));
            ((TextView) mActiveView.findViewById(R.id.activeEnd)).setText(getString(R.string.valid_until,
                    DateFormat.getDateTimeInstance().format(app.getEndDate())));
        }
        // Exactly one of the active row and the create button is visible at a time.
        mActiveView.setVisibility(mActiveAccount != null ? View.VISIBLE : View.GONE);
        mNewButton.setVisibility(mActiveAccount != null ? View.GONE : View.VISIBLE);
        // The adapter reads mAccounts, so it must be told the list changed for the rows to redraw.
        mAdapter.notifyDataSetChanged();
    }
}
