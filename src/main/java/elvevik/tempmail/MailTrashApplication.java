/*
 * Keeps app-wide mail state: one active account held apart from a list of the other accounts, both
 * loaded through the repository. Each write opens the repository, does its change and closes it
 * again. Account changes then call refreshAccounts, which reloads the list and picks the active
 * account again. The getters return "", null, 0 or true when no account is active. onCreate starts
 * OneSignal and does the first load.
 */
package elvevik.tempmail;

import android.app.Application;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;
import elvevik.tempmail.data.MailTrashRepository;

public class MailTrashApplication extends Application {

    private List<MailTrashAccountVO> accounts = null;
    /**
     * After refreshAccounts the active account is removed from accounts, so an account is never
     * held in both places.
     */
    private MailTrashAccountVO currentMT = null;
    public static final String LOG = "MailTrash";
    
    private MailTrashRepository repository;

    public MailTrashAccountVO getActiveAccount(){
        return currentMT;
    }
    
    public void setActiveAccount(MailTrashAccountVO mt){
        currentMT = mt;
    }

    public String getProviderID(){
        return currentMT != null ? currentMT.providerID : "";
    }

    public String getProviderInfo(){
        return currentMT != null ? currentMT.providerInfo : "";
    }
    
    public String getGeneratedEmail(){
        return currentMT != null ? currentMT.emailAddress : "";
    }

    public Date getEndDate() {
    	return currentMT != null ? currentMT.endDate : null;
    }
    
    public long getMailsCount()
    {
    	return currentMT != null ? currentMT.getMailsCount() : 0;
    }
    
    public List<MailTrashAccountVO> getAccounts(){
        return accounts;
    }
    
    /**
     * Checks the active account first, then scans the list, returning null if neither matches;
     * accounts must already be loaded or the scan fails.
     */
    public MailTrashAccountVO getAccount(long accountID){
        if (currentMT != null && currentMT.ID == accountID){
            return currentMT;
        }
        else {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).ID == accountID){
                    return accounts.get(i);
                }
            }
        }
        return null;
    }
    
    @Override
    public void onCreate() {		
		OneSignal.startInit(this).init();
        repository = new MailTrashRepository(this);
        refreshAccounts();
    }
    
    /**
     * The active account is cleared first, so an empty list or an expired first account leaves
     * none active. Example: accounts [A, B] with A live gives active A and list [B]; with A
     * expired it gives no active account and list [A, B].
     */
    public void refreshAccounts(){
        repository.open();
        setActiveAccount(null);
        accounts = repository.getAllAccounts();                
        if (accounts.size() > 0){
            MailTrashAccountVO firstAccount = accounts.get(0);
            if (!firstAccount.isExpired()){
            	setActiveAccount(firstAccount);
                accounts.remove(0);
            }
        }
        repository.close();
    }

    public Boolean isMailExpired(){
        // Having no active account counts as expired.
        return currentMT != null ? currentMT.isExpired() : true;
    }

    public void addAccount(MailTrashAccountVO mt){
        repository.open();
        repository.addAccount(mt);
        repository.close();
        refreshAccounts();
    }

    public void deleteAccount(MailTrashAccountVO mt){
        repository.open();
        repository.deleteAccount(mt);
        repository.close();
        refreshAccounts();
    }

    /**
     * Only a live account is closed, by setting its end date to now; the in-memory object is
     * changed before it is written.
     */
    public void closeAccount(MailTrashAccountVO accountToClose){
        if (accountToClose != null && !accountToClose.isExpired()){
        	accountToClose.endDate = new Date();
        	if (accountToClose == currentMT){
                setActiveAccount(null);
            }        	
        	repository.open();
            repository.updateAccount(accountToClose);
            repository.close();
            refreshAccounts();
        }
    }
    
    /**
     * Returns early on a null or empty list, or when no account is active.
     */
    public void addMessages(ArrayList<MailTrashMessageVO> messages){
        if (messages == null || currentMT == null) return;
        int nbMessages = messages.size();
        if (nbMessages == 0) return;
        MailTrashMessageVO message;    	        
        MailTrashAccountVO messageAccount = null;        
        repository.open();
        
        for (int i = 0; i < nbMessages; i++) {
            message = messages.get(i);
            // The lookup repeats on each message until an account is found, so every message is
            // assumed to belong to that same account.
            if (messageAccount == null){
                // The account for the messages is looked up from the first message
                messageAccount = getAccount(message.accountID);
            }    		    		
            if (message.ID < 1){
            	// add message only if it has no database ID yet
                if (repository.insertMessage(message)){
                	// if the message was added to DB, add it to the account's list
                	if (messageAccount != null){
                        // Prepending reverses the input order: inserting [m1, m2] leaves the list
                        // starting m2, m1.
                        messageAccount.messages.add(0, message);			
                	}
                }            
            }
        }
        
        // save the account if it was changed
        if (messageAccount != null && messageAccount.isDirty){
            // The account is written at most once per call, after the loop, and the flag is
            // cleared so the next call does not write it again.
            repository.updateAccount(messageAccount);
            messageAccount.isDirty = false;
        }
        repository.close();
    }     
    
    /**
     * Writes only the database row; the in-memory accounts are not reloaded.
     */
    public void updateMessage(MailTrashMessageVO message){
        repository.open();
        repository.updateMessage(message);
        repository.close();
    }
    
    public void deleteMessage(MailTrashMessageVO message){        
        // Deletion only sets a flag and updates the row, and a message already flagged causes no
        // database write.
        if (message.getDeleted() == false){
            message.setDeleted(true);
            repository.open();
            repository.updateMessage(message);
            repository.close();
        }    	
    }

}
