package elvevik.tempmail.provider;

import android.content.Context;

import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;

/**
 * Same service as the parent. Only the address domain and the displayed service name differ.
 */
public class GrrLaProvider extends GuerrillaMailBlockProvider {
	
	@Override
	public MailTrashAccountVO createAccount(){
		MailTrashAccountVO vo;
		
		vo = super.createAccount();
		if(vo!=null){
			// The address from the shared create call is rewritten to the grr.la
			// domain.
			vo.emailAddress = vo.emailAddress.replaceAll("@guerrillamailblock\\.com", "@grr.la");
			vo.providerID = this.getClass().getName();
		}
		
		return vo;
	}	
	
	@Override
	public String getAccountInfo(MailTrashAccountVO account, Context context) {
		// This relies on the parent writing the exact label "GuerrillaMailBlock".
		return super.getAccountInfo(account, context).replaceAll("GuerrillaMailBlock", "GrrLa");
	}

	@Override
	public String getMessageInfo(MailTrashMessageVO message, Context context) {
		return super.getMessageInfo(message, context).replaceAll("GuerrillaMailBlock", "GrrLa");
	}
	
}
