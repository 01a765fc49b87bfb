/*
 * Declares the actions a listener handles: creating, browsing, deleting and showing info for
 * accounts, and browsing, updating, deleting and showing info for messages.
 */
package elvevik.tempmail.activity;

import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;

public interface IMailTrashListener {
    
	void createAccount();
    
    void browseAccount(MailTrashAccountVO account);

    void browseMessage(MailTrashMessageVO message);
    
    void updateMessage(MailTrashMessageVO message);
    
    void deleteAccount(MailTrashAccountVO account);

    void deleteMessage(MailTrashMessageVO message);
    
    void showAccountInfo(MailTrashAccountVO account);

    void showMessageInfo(MailTrashMessageVO message);
}
