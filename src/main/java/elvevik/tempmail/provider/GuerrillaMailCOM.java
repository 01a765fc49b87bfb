/*
 * Keeps the Guerrilla Mail provider's behavior and changes only presentation: a new address has
 * its @guerrillamailblock.com domain rewritten to @guerrillamail.com, and both info texts show
 * GuerrillaMail COM in place of GuerrillaMailBlock.
 */
package elvevik.tempmail.provider;

import android.content.Context;

import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;

public class GuerrillaMailCOM extends GuerrillaMailBlockProvider {
	
	@Override
	public MailTrashAccountVO createAccount(){
		MailTrashAccountVO vo;
		
		vo = super.createAccount();
		if(vo!=null){
			// Session calls are all inherited, so only the stored address differs; the dot is
			// escaped because replaceAll takes a regex.
			vo.emailAddress = vo.emailAddress.replaceAll("@guerrillamailblock\\.com", "@guerrillamail.com");
			vo.providerID = this.getClass().getName();
		}
		
		return vo;
	}	
	
	@Override
	public String getAccountInfo(MailTrashAccountVO account, Context context) {
		return super.getAccountInfo(account, context).replaceAll("GuerrillaMailBlock", "GuerrillaMail COM");
	}

	@Override
	public String getMessageInfo(MailTrashMessageVO message, Context context) {
		return super.getMessageInfo(message, context).replaceAll("GuerrillaMailBlock", "GuerrillaMail COM");
	}
	
}
