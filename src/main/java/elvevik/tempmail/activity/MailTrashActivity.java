/*
 * Runs the temporary-mail screen: a single "master" fragment in R.id.mainContainer is swapped
 * between the accounts list, an account's messages and one message, and layouts that declare
 * R.id.detailFragment also show the message beside it. The activity keeps the selected account and
 * message; setAccount and setMessage change them, and updateFragment pushes them into whichever
 * fragments are present. Network work runs in AsyncTasks that create an IMailProvider from a
 * stored class name by reflection, record results in the shared MailTrashApplication, then call
 * updateFragment. While resumed, a static handler reruns the message check every freq_update
 * milliseconds; onPause cancels it.
 */
package elvevik.tempmail.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import elvevik.tempmail.MailTrashApplication;
import elvevik.tempmail.MailTrashUtils;
import elvevik.tempmail.R;
import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;
import elvevik.tempmail.fragment.AccountsFragment;
import elvevik.tempmail.fragment.MessageFragment;
import elvevik.tempmail.fragment.MessagesFragment;
import elvevik.tempmail.provider.GrrLaProvider;
import elvevik.tempmail.provider.GuerrillaMailBIZ;
import elvevik.tempmail.provider.GuerrillaMailBlockProvider;
import elvevik.tempmail.provider.GuerrillaMailCOM;
import elvevik.tempmail.provider.GuerrillaMailDE;
import elvevik.tempmail.provider.GuerrillaMailNET;
import elvevik.tempmail.provider.GuerrillaMailORG;
import elvevik.tempmail.provider.IMailProvider;

public class MailTrashActivity extends FragmentActivity implements IMailTrashListener {

	/**
	 * Static, so it is shared by every instance of the activity; each onCreate assigns it again.
	 */
	public static MailTrashApplication app;
	private ProgressDialog mProgressDialog;

	/**
	 * Each onCreate replaces the runnable, so the polling loop checks the mAccount of the most
	 * recently created activity; freq_update is in milliseconds, and 0 stops the runnable from
	 * being reposted.
	 */
	public static Runnable mMsgCheckRunnable;
	public static int freq_update = 0;
	public static Handler mMsgCheckHandler = new Handler();

	private MailTrashAccountVO mAccount;
	private MailTrashMessageVO mMessage;

	private SharedPreferences prefs;

	/**
	 * Reassigned from the fragment manager by the "master" tag in updateFragment, so it can lag
	 * behind a replace transaction until the back stack listener runs.
	 */
	private Fragment masterFragment = null;
	private MessageFragment detailsFragment = null;

	private Runnable mAdsUpdateRunnable;
	private Handler mAdsUpdateHandler = new Handler();

	/**
	 * True only when the layout itself contains the details fragment; it is set once, in onCreate.
	 */
	private Boolean mTwoPanel = false;

	/**
	 * Updates the title, then keeps the message selection consistent with the account: if the
	 * current message is null or belongs to another account, the account's first message is
	 * selected, and an account with no messages (or a null account) clears the selection. For
	 * example, switching from account A (showing A's message) to B with three messages selects B's
	 * message at index 0.
	 */
	private void setAccount(MailTrashAccountVO account){
		mAccount = account;
		if (mAccount != null)
			setTitle(getResources().getString(R.string.appName) + " - " + mAccount.emailAddress);
		else
			setTitle(getResources().getString(R.string.appName));

		if (mAccount != null && mAccount.messages != null && mAccount.messages.size() > 0) {
			if (mMessage == null || mMessage.accountID != mAccount.ID)
				setMessage(mAccount.messages.get(0));
		}
		else
			setMessage(null);	
	}

	private MailTrashAccountVO getAccount(){
		return mAccount;
	}

	private void setMessage(MailTrashMessageVO message){
		mMessage = message;
	}

	private MailTrashMessageVO getMessage(){
		return mMessage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which is why both requests
		// come before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		app = (MailTrashApplication) getApplication();

		// checkMessages reposts this same runnable, so calling it once starts a repeating check.
		mMsgCheckRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				checkMessages(mAccount);
			}
		};

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		this.setContentView(R.layout.activity_main);

		// The ad runnable exists only under this condition; onPause and onResume test the same
		// condition, so a null runnable is never posted or removed.
		if (!MailTrashUtils.isBB()) {

			mAdsUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					updateAds();
				}
			};

		}

		// The menu resource depends on which fragment is the master, so every back stack change
		// re-reads the master fragment, refills it and rebuilds the menu.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						updateFragment();
						ActivityCompat.invalidateOptionsMenu(MailTrashActivity.this);
					}
				});

		// The accounts list is the root and is not added to the back stack, so Back from it leaves
		// the activity. A recreated activity keeps its restored fragments and back stack, and reads
		// back the account and message they showed.
		if (savedInstanceState == null) {
			masterFragment = new AccountsFragment();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.mainContainer, masterFragment, "master");

			ft.commit();
		} else {
			// If no account was saved, Bundle.getLong yields 0 and that ID is looked up; the
			// message is restored only if an account was found and one of its messages has the
			// saved ID.
			setAccount(app.getAccount(savedInstanceState.getLong("accountID")));
			if (mAccount != null)
				for (MailTrashMessageVO message : mAccount.messages)
					if (message.ID == savedInstanceState.getLong("messageID"))
						setMessage(message);
		}

		// Only a layout that declares the details fragment yields one here; otherwise it stays
		// null and the single-panel path is used.
		detailsFragment = (MessageFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);
		mTwoPanel = detailsFragment != null && detailsFragment.isInLayout();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mAccount != null)
			outState.putLong("accountID", mAccount.ID);
		if (mMessage != null)
			outState.putLong("messageID", mMessage.ID);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is static and outlives the activity, so pending checks must be removed here
		// to stop polling while paused.
		mMsgCheckHandler.removeCallbacks(mMsgCheckRunnable);
		if (!MailTrashUtils.isBB()) {
			mAdsUpdateHandler.removeCallbacks(mAdsUpdateRunnable);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkPlayServices();
		// The preference holds seconds as a string; the default "30" gives 30000 ms, and "0" gives
		// 0, which disables polling. A non-numeric value makes parseInt throw.
		freq_update = Integer.parseInt(prefs.getString("pref_freq","30"))*1000;
		// checkMessages checks immediately and also schedules the next check.
		if ( freq_update != 0)
			checkMessages(mAccount);
		updateFragment();

		if (!MailTrashUtils.isBB()) {

			// The first ad tick comes after 15 s; updateAds then reschedules itself every 15 s.
			mAdsUpdateHandler.postDelayed(mAdsUpdateRunnable, 15000);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		
		// Two-panel layouts use one menu for everything; otherwise the menu matches the master
		// fragment type, and no menu is inflated if none matches.
		if (mTwoPanel) {
			inflater.inflate(R.menu.tablet_menu, menu);
		}
		else {
			if (masterFragment instanceof AccountsFragment)
				inflater.inflate(R.menu.accounts_menu, menu);
			else if (masterFragment instanceof MessagesFragment)
				inflater.inflate(R.menu.messages_menu, menu);
			else if (masterFragment instanceof MessageFragment)
				inflater.inflate(R.menu.message_menu, menu);
		}
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Refresh and close apply only when the shown account is the active one; new account is
		// offered only when there is no active account; delete message shows with any account and
		// is enabled only with a selected message. findItem returns null for items the inflated
		// menu lacks, hence the checks.
		Boolean hasActiveAccount = (app.getActiveAccount() != null);
		Boolean hasAccount = (getAccount() != null);
		Boolean isActiveAccount = (hasAccount && app.getActiveAccount() == getAccount());
		Boolean hasMessage = (getMessage() != null);

		MenuItem mi = menu.findItem(R.id.menu_refresh);
		if (mi != null) {
			mi.setEnabled(isActiveAccount);
		}

		mi = menu.findItem(R.id.menu_new_account);
		if (mi != null) {				
			mi.setVisible(!hasActiveAccount);
		}

		mi = menu.findItem(R.id.menu_close_account);
		if (mi != null) {
			mi.setVisible(isActiveAccount);
		}

		mi = menu.findItem(R.id.menu_delete_msg);
		if (mi != null) {
			mi.setVisible(hasAccount);
			mi.setEnabled(hasMessage);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_refresh:
			// Refresh checks the active account rather than the shown one; onPrepareOptionsMenu
			// enables it only when the two are the same object.
			checkMessages(app.getActiveAccount());
			if (mTwoPanel) {
				detailsFragment.refresh();
			}
			else {
				if (masterFragment instanceof MessageFragment)
					((MessageFragment) masterFragment).refresh();
			}
			return true;
		case R.id.menu_new_account:
			createAccount();
			return true;

		case R.id.menu_close_account:
			askForCloseAccount(app.getActiveAccount());
			return true;

		case R.id.menu_pref:
			startActivity(new Intent(this, PrefActivity.class));
			return true;

		case R.id.menu_delete_msg:

			askForDeleteMessage(getMessage());
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private boolean checkPlayServices() {

		return true;
	}

	/**
	 * Looks up the current master fragment by tag and feeds it the selection. The accounts list
	 * first reloads accounts and resets the selection to the active account, so returning to it
	 * discards any browsed account.
	 */
	private void updateFragment() {

		masterFragment = getSupportFragmentManager().findFragmentByTag("master");

		if (masterFragment instanceof AccountsFragment) {
			app.refreshAccounts();
			setAccount(app.getActiveAccount());
			((AccountsFragment) masterFragment).setAccounts(getAccount(), app.getAccounts());
		}
		else if (masterFragment instanceof MessagesFragment) {
			((MessagesFragment) masterFragment).setAccount(getAccount());
		}
		else if (masterFragment instanceof MessageFragment) {
			((MessageFragment) masterFragment).setMessage(getMessage(), getAccount());
		}

		if (mTwoPanel) {
			detailsFragment.setMessage(getMessage(), getAccount());
		}
	}

	/**
	 * Asks before removing an account through app.deleteAccount; the shown account's selection is
	 * cleared if it is the one deleted.
	 */
	private void askForDeleteAccount(final MailTrashAccountVO accountToDelete) {
		if (accountToDelete != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.alert_deleteAccount), accountToDelete.emailAddress));
			builder.setCancelable(false);

			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					app.deleteAccount(accountToDelete);
					if (accountToDelete == mAccount)
						setAccount(null);

					updateFragment();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

			// The buttons are restyled only after show(), since getButton returns them once the
			// dialog has been shown.
			Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);		    
			nbutton.setBackgroundColor(Color.WHITE);
			nbutton.setTextColor(getResources().getColor(R.color.alertdialog));

			Button pbutton= alert.getButton(DialogInterface.BUTTON_POSITIVE);
			pbutton.setBackgroundColor(Color.WHITE);
			pbutton.setTextColor(getResources().getColor(R.color.alertdialog));
		}
	}


	/**
	 * Unlike deletion, closing goes through the account's provider in CloseAccountTask before the
	 * app records it.
	 */
	public void askForCloseAccount(final MailTrashAccountVO accountToClose) {
		if (accountToClose != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(String.format(getString(R.string.alert_closeAccount), accountToClose.emailAddress));
			builder.setCancelable(false);

			// add the buttons
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
				@Override
				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();
					new CloseAccountTask().execute(accountToClose);
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
					dialog.cancel();
				}
			});

			// create and show the alert dialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
	private class CloseAccountTask extends AsyncTask<MailTrashAccountVO, MailTrashAccountVO, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(MailTrashAccountVO ... accountsToClose) {
			boolean retValue = false;
			for(MailTrashAccountVO accountToClose : accountsToClose) {
				try {

					retValue = ((IMailProvider) Class.forName(accountToClose.providerID).newInstance()).closeAccount(accountToClose);

					if (retValue) {
						app.closeAccount(accountToClose);
					}

				} catch (Exception e) {
					e.printStackTrace();
					retValue = false;
				}
			}
			return retValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The result is not used: the selection is cleared and the views refreshed whether or
			// not the close succeeded.
			closeOptionsMenu();
			setAccount(null);
			updateFragment();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
	private void checkMessages(MailTrashAccountVO accountToCheck) {
		mMsgCheckHandler.removeCallbacks(mMsgCheckRunnable);

		if (MailTrashUtils.isOnline(getApplicationContext()) && accountToCheck != null
				&& !accountToCheck.isExpired()) {
			new CheckMessagesTask().execute(accountToCheck);
		}
		if (freq_update != 0)
			mMsgCheckHandler.postDelayed(mMsgCheckRunnable,freq_update);
	}

	@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
	public class CheckMessagesTask extends AsyncTask<MailTrashAccountVO, Void, ArrayList<MailTrashMessageVO>> {

		private CheckMessagesTask() {
		}

		@Override
		protected void onPreExecute() {
			showSpinner();
		}

		@Override
		protected ArrayList<MailTrashMessageVO> doInBackground(MailTrashAccountVO... accountToCheck) {
			MailTrashAccountVO mt = null;
			ArrayList<MailTrashMessageVO> messages = new ArrayList<MailTrashMessageVO>();

			try {

				mt = accountToCheck[0];

				IMailProvider service = (IMailProvider) Class.forName(mt.providerID).newInstance();
				if (mt.messages != null && mt.messages.size() > 0){
					messages = service.getMessages(mt,mt.messages.get(0));
				}

				else
					messages = service.getMessages(mt);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return messages;
		}

		@Override
		protected void onPostExecute(ArrayList<MailTrashMessageVO> messages) {
			// New messages go into the app store, and the first one becomes selected only when no
			// message is selected yet.
			hideSpinner();

			if (messages != null && messages.size() > 0) {
				app.addMessages(messages);

				if (getMessage() == null)
					setMessage(messages.get(0));
			}
			updateFragment();
		}
	}

	/**
	 * Shows a long toast when offline; the callers then skip their network work.
	 */
	private boolean checkIfOnline() {
		boolean connected = true;
		if (!MailTrashUtils.isOnline(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), getString(R.string.alert_connection), Toast.LENGTH_LONG).show();
			connected = false;
		}

		return connected;

	}

	private void showSpinner() {
		setProgressBarIndeterminateVisibility(true);
	}

	private void hideSpinner() {
		setProgressBarIndeterminateVisibility(false);
	}

	private void showLoading() {
		mProgressDialog = new ProgressDialog(MailTrashActivity.this,R.style.MyAlertDialogStyle);
		mProgressDialog.setMessage("Please wait ...");
		mProgressDialog.show();
	} 

	/**
	 * Relies on showLoading having created mProgressDialog; only CreateEmailTask calls these, from
	 * onPreExecute and its completion callbacks.
	 */
	private void hideLoading() {
		if( mProgressDialog.isShowing() ){
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void createAccount() {

		// The provider class names are shuffled so each attempt tries them in a different order;
		// CreateEmailTask stops at the first one that returns an account.
		if (checkIfOnline()) {
            CreateEmailTask task = new CreateEmailTask();
            String[] providerList = new String[] {GuerrillaMailBlockProvider.class.getName(), GuerrillaMailCOM.class.getName(), 
                    GuerrillaMailNET.class.getName(), GuerrillaMailBIZ.class.getName(), 
                    GuerrillaMailORG.class.getName(), GuerrillaMailDE.class.getName(), GrrLaProvider.class.getName()};
            MailTrashUtils.shuffleArray(providerList);
            task.execute(providerList);

        }
	}

	@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
	private class CreateEmailTask extends AsyncTask<String, String, MailTrashAccountVO> {
		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected MailTrashAccountVO doInBackground(String ... mailClassNames) {

			// try each provider in turn until one creates an account
			MailTrashAccountVO mailTrash = null;
			for (String className : mailClassNames) {
				try {
					publishProgress(className);

                    // A null result or an exception moves on to the next provider; if all fail,
                    // null is returned.
                    mailTrash = ((IMailProvider) Class.forName(className).newInstance()).createAccount();

					if (mailTrash != null)
						break;
				} catch (Exception e) {
					e.printStackTrace();
					mailTrash = null;
				}
			}

			return mailTrash;
		}

		protected void onProgressUpdate(String ... classNames) {
			try {
				String className = classNames[0];
				// Shortens the class name for display. For example,
				// "elvevik.tempmail.provider.GrrLaProvider" gives "GrrLa", and
				// "...GuerrillaMailCOM" stays "GuerrillaMailCOM". Any error falls back to the
				// generic loading text.
				className = className.substring(className.lastIndexOf(".") + 1).replace("Provider", "");
				mProgressDialog.setMessage(getString(R.string.alert_creating, className));
			} catch (Exception e) {
				mProgressDialog.setMessage(getString(R.string.alert_loading));
			}
		}

		@Override
		protected void onCancelled() {
			closeOptionsMenu();
			hideLoading();
		}

		@Override
		protected void onPostExecute(MailTrashAccountVO result) {
			closeOptionsMenu();
			hideLoading();
			// A new account is stored, the selection moves to the app's active account, and
			// message checks start for it at once.
			if (result != null) {
				app.addAccount(result);
				setAccount(app.getActiveAccount());
				updateFragment();
				checkMessages(result);
			} else {
				Toast toast = Toast.makeText(MailTrashActivity.this, R.string.onErrorCreate, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	@Override
	public void browseAccount(MailTrashAccountVO mt) {
		setAccount(mt);

		if (masterFragment instanceof MessagesFragment) {
			updateFragment();
		}
		else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.mainContainer, new MessagesFragment(), "master");

			ft.addToBackStack(null);

			ft.commit();
		}
	}

	@Override
	public void showAccountInfo(MailTrashAccountVO mt) {

		// The provider is called directly on the calling thread; any exception is printed and no
		// dialog appears.
		if (mt != null && checkIfOnline()){
			try {
				String info = ((IMailProvider) Class.forName(mt.providerID).newInstance()).getAccountInfo(mt, this);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(info);
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void deleteAccount(MailTrashAccountVO mt) {
		askForDeleteAccount(mt);
	}

	@Override
	public void browseMessage(MailTrashMessageVO message) {
		setMessage(message);
		if (mTwoPanel || masterFragment instanceof MessageFragment)
			updateFragment();
		else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.mainContainer, new MessageFragment(), "master");

			ft.addToBackStack(null);

			ft.commit();
		}
	}

	@Override
	public void showMessageInfo(MailTrashMessageVO message) {
		if (message != null && checkIfOnline()){
			try {
				String info = ((IMailProvider) Class.forName(message.providerID).newInstance()).getMessageInfo(message, this);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(info);
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void updateMessage(MailTrashMessageVO message) {
		if (message != null)
			app.updateMessage(message);
	}

	private void askForDeleteMessage(final MailTrashMessageVO messageToDelete) {
		// A message already marked deleted, or a null message, brings up no prompt.
		if (messageToDelete != null && !messageToDelete.getDeleted()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.alert_deleteMessage), messageToDelete.subject));
			builder.setCancelable(false);

			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					app.deleteMessage(messageToDelete);
					if (messageToDelete == getMessage())
						setMessage(null);

					updateFragment();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

			Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);		    
			nbutton.setBackgroundColor(Color.WHITE);
			nbutton.setTextColor(getResources().getColor(R.color.alertdialog));

			Button pbutton= alert.getButton(DialogInterface.BUTTON_POSITIVE);
			pbutton.setBackgroundColor(Color.WHITE);
			pbutton.setTextColor(getResources().getColor(R.color.alertdialog));

		}
	}

	@Override
	public void deleteMessage(MailTrashMessageVO message) {
		askForDeleteMessage(message);
	}

	/**
	 * Removes any pending tick before posting the next one, so only one stays queued; nothing else
	 * happens per tick.
	 */
	private void updateAds() {
		mAdsUpdateHandler.removeCallbacks(mAdsUpdateRunnable);
		mAdsUpdateHandler.postDelayed(mAdsUpdateRunnable, 15000);

	}

}
