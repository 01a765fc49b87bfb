/*
 * Contract for a temporary-mail backend: createAccount yields the account the other calls take,
 * getMessages polls after a known message, getMessageContent fetches a body, closeAccount ends the
 * address, and the two info methods build display text.
 */
package elvevik.tempmail.provider;

import android.content.Context;

import java.util.ArrayList;

import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;

public interface IMailProvider {
	public MailTrashAccountVO createAccount();
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account);
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account, MailTrashMessageVO message);
	public String getMessageContent(MailTrashAccountVO account, MailTrashMessageVO message);
	public Boolean closeAccount(MailTrashAccountVO account);
	public String getAccountInfo(MailTrashAccountVO account, Context context);
	public String getMessageInfo(MailTrashMessageVO message, Context context);
}
