/*
 * Talks to the Guerrilla Mail JSON API with plain HTTP GET requests and maps its replies onto the
 * app's account and message objects. createAccount must run first: it stores the server's whole
 * reply as the account's providerInfo, and getMessages, getMessageContent and closeAccount later
 * parse the sid_token out of that string to name the session. getMessages and getMessageContent
 * write any new sid_token back into that same account object. Inside the network calls, errors
 * become null, an empty list, an empty string or false.
 */
package elvevik.tempmail.provider;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elvevik.tempmail.MailTrashApplication;
import elvevik.tempmail.MailTrashConfiguration;
import elvevik.tempmail.MailTrashUtils;
import elvevik.tempmail.R;
import elvevik.tempmail.data.MailTrashAccountVO;
import elvevik.tempmail.data.MailTrashMessageVO;

public class GuerrillaMailBlockProvider implements IMailProvider {
	// The system property elvevik.tempmail.service points the provider at another server, such as
	// the stand-in in stubs/.
	private static final String SERVICE_URL = System.getProperty("elvevik.tempmail.service", "https://api.guerrillamail.com/ajax.php");
	
	/**
	 * One Gson instance does every parse and serialize in this provider, including the inner reply
	 * classes.
	 */
	private Gson gson = new Gson();

	
	/**
	 * Requests a new address, sending the device IP and the URL-encoded user agent, and returns
	 * null if anything throws, including a missing or non-numeric email_timestamp. The validity
	 * window is one hour from email_timestamp, which is in seconds and so is multiplied by 1000.
	 */
	@Override
	public MailTrashAccountVO createAccount(){
		
		GuerrilaServiceInfo jsonResponse;
		String urlString = SERVICE_URL + "?f=get_email_address&ip=" + MailTrashUtils.getIPaddress() + "&agent=" +URLEncoder.encode(MailTrashUtils.getUserAgent())+ "&lang=en";
        Date startDate, endDate;
        GregorianCalendar calendar;
        long leftTime;
		String response;
        Date today = new Date();
        MailTrashAccountVO vo;
				
		try{
            URL url = new URL(urlString);						
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
			conn.setReadTimeout(MailTrashConfiguration.netTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();

			response = AsyncHttpRequest.toString(conn.getInputStream());
			conn.disconnect();		
						
			jsonResponse = gson.fromJson(response, GuerrilaServiceInfo.class);
			
			startDate = new Date(Long.parseLong(jsonResponse.email_timestamp)*1000);
			calendar = new GregorianCalendar();
			calendar.setTime(startDate);
			calendar.add(GregorianCalendar.HOUR, 1);
			endDate = calendar.getTime();
			
			// if the server's validity window looks off, count one hour from now instead
			leftTime = (calendar.getTime().getTime()-today.getTime())/1000; 
			// leftTime is seconds from now to the end date: a timestamp 1000 s old gives 3600 -
			// 1000 = 2600 and is kept, while one two hours old gives -3600 and falls back. The
			// band accepts a server timestamp up to 1600 s in the past or 400 s in the future.
			if( leftTime < 2000 || leftTime > 4000){
				startDate = today;
				calendar = new GregorianCalendar();
				calendar.setTime(today);
				calendar.add(GregorianCalendar.HOUR, 1);
				endDate = calendar.getTime();												
			}
					
			vo = new MailTrashAccountVO();
			vo.emailAddress = jsonResponse.email_addr;
			vo.startDate = startDate;
			vo.endDate = endDate;
			vo.providerID = getClass().getName();
			// The raw reply is kept so later calls can recover sid_token and email_timestamp from
			// it.
			vo.providerInfo = response;
		}catch(Throwable e){
			vo = null;
		}
		
		return vo;	
	}
	
	@Override
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account) {
		return getMessages(account, null);
	}

	/**
	 * Sends lastMessage's uid as seq, or 0 when it is null. Any exception, including an account
	 * without a parseable sid_token, yields an empty list, so an empty result looks the same as an
	 * empty inbox.
	 */
	@Override
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account, MailTrashMessageVO lastMessage) {
		String urlString = SERVICE_URL + "?f=check_email";
		if (lastMessage==null)
			urlString += "&seq=0";
		else
			urlString += "&seq=" + lastMessage.uid;
		String response;
		GetEmailList jsonResponse;
		MailTrashMessageVO mo;
		Date emailDate;
		ArrayList<EmailClass> list;
		ArrayList<MailTrashMessageVO> messages;
		EmailClass jsonMessage;
		GuerrilaServiceInfo accountServiceInfo;
		
		try{		
			
			urlString += "&sid_token=" + gson.fromJson(account.providerInfo, GuerrilaServiceInfo.class).sid_token;
								
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();

			response = AsyncHttpRequest.toString(conn.getInputStream());
			conn.disconnect();

			jsonResponse = gson.fromJson(response, GetEmailList.class);
			
			messages = new ArrayList<MailTrashMessageVO>();
			
			list = jsonResponse.list;
			// The bound is the server's count field, or list.size() where the list is shorter.
			for (int i=0;i<jsonResponse.count && i<list.size();i++){
				jsonMessage = list.get(i);
				// The entry whose id equals lastMessage.uid is skipped so the message already held
				// is not returned twice; a null mail_id counts as different from a non-null uid.
				if ((lastMessage==null) || (jsonMessage.mail_id == null ? lastMessage.uid != null : !jsonMessage.mail_id.equals(lastMessage.uid))){

					// mail_timestamp is in seconds; one bad value throws and the whole call
					// returns an empty list.
					emailDate = new Date(Long.parseLong(jsonMessage.mail_timestamp)*1000);
					mo = new MailTrashMessageVO();
					mo.uid = jsonMessage.mail_id;
					mo.accountID = account.ID;
					mo.providerID = getClass().getName();
					// The entry's own JSON is kept so getMessageContent can read mail_id and
					// getMessageInfo the sender and timestamp.
					mo.providerInfo = gson.toJson(jsonMessage);
					mo.emailFrom = jsonMessage.mail_from;
					mo.emailTo = new String[]{account.emailAddress};
					mo.emailCc = new String[]{};
					mo.subject = jsonMessage.mail_subject;
					mo.date = emailDate;
					mo.setRead(false);				
					mo.setDeleted(false);
					// A message with uid "1" is still returned, but already flagged deleted.
					if("1".equals(mo.uid)){
						mo.setDeleted(true);
					}					
					messages.add(mo);
				}
			}

			// If the server returned a different sid_token, it is written into providerInfo and
			// the account is flagged dirty. A reply without one keeps the account's.
			accountServiceInfo = gson.fromJson(account.providerInfo, GuerrilaServiceInfo.class);
			if (jsonResponse.sid_token != null && !jsonResponse.sid_token.equals(accountServiceInfo.sid_token)){
				accountServiceInfo.sid_token = jsonResponse.sid_token;
				account.providerInfo = gson.toJson(accountServiceInfo);
				account.isDirty = true;
			}
			
		}catch(Throwable e){			
			messages = new ArrayList<MailTrashMessageVO>();		
		}		
		return messages;
	}

	/**
	 * Downloads one body by the mail_id stored in the message's providerInfo. The account's
	 * providerInfo is parsed before the try, so a failure there reaches the caller; later failures
	 * return an empty string and skip the sid_token update.
	 */
	@Override
	public String getMessageContent(MailTrashAccountVO account,
			MailTrashMessageVO message) {
		String body, response;
		GuerrilaServiceInfo account_info;
		EmailContentClass jsonResponse;
		
		account_info = gson.fromJson(account.providerInfo, GuerrilaServiceInfo.class);
				
		try{
						

			String urlString = SERVICE_URL + "?f=fetch_email&email_id=" + gson.fromJson(message.providerInfo, EmailClass.class).mail_id;
			urlString += "&sid_token=" + account_info.sid_token;
			
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();

			response = AsyncHttpRequest.toString(conn.getInputStream());
			conn.disconnect();			

			jsonResponse = gson.fromJson(response, EmailContentClass.class);					
			
			body = jsonResponse.mail_body;
            // An empty body is returned as is, without the HTML wrapper; a null body throws at the
            // matcher and ends as an empty string through the catch.
            if (!"".equalsIgnoreCase(body)){

                // unwrap the service's redirect links back to their target URLs
                Pattern linkPattern = Pattern.compile("/res.php\\?r=1&amp;n=[a-z]+&amp;q=([^\\\"^&]+)", Pattern.MULTILINE);

                // Each match is replaced by its URL-decoded q value, so q=a%20b becomes "a b";
                // quoteReplacement keeps any $ or backslash in the decoded text literal.
                StringBuffer result = new StringBuffer();
                Matcher matcher = linkPattern.matcher(body);
                while (matcher.find()) {
                    matcher.appendReplacement(result,Matcher.quoteReplacement(URLDecoder.decode(matcher.group(1))));
                }
                matcher.appendTail(result);
                body = "<html><head/><body>"+result.toString()+"</body></html>";
            }
            // Same sid_token refresh as in getMessages, reached only if the body was processed
            // without error.
            if (jsonResponse.sid_token != null && !jsonResponse.sid_token.equals(account_info.sid_token)){
				account_info.sid_token = jsonResponse.sid_token;
				account.providerInfo = gson.toJson(account_info);
				account.isDirty = true;
			}									
		}catch(Throwable e){
			body = "";
		}
		return body;	
	}


    /**
     * Asks the server to forget the address. Only an exception gives false; a reply not starting
     * with "true" is just logged at debug level and still returns true.
     */
    @Override
    public Boolean closeAccount(MailTrashAccountVO account) {
        Boolean result = true;
        String response, urlString;
        try {
            urlString = SERVICE_URL + "?f=forget_me&ip=" + MailTrashUtils.getIPaddress() + "&agent=" + URLEncoder.encode(MailTrashUtils.getUserAgent()) + "&email_addr=" + account.emailAddress;
            urlString += "&sid_token=" + gson.fromJson(account.providerInfo, GuerrilaServiceInfo.class).sid_token;
            URL url = new URL(urlString);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();

            response = AsyncHttpRequest.toString(conn.getInputStream());
            conn.disconnect();
            if (!response.trim().startsWith("true")) {
                Log.d(MailTrashApplication.LOG, "closeAccount =>" + response);
            }
        } catch (Throwable e) {
            result = false;
        }
        return result;

    }

    /**
     * Builds display text from localized labels; parsing providerInfo and email_timestamp is not
     * guarded, so a malformed account throws to the caller.
     */
    @Override
	public String getAccountInfo(MailTrashAccountVO account, Context context) {				
		GuerrilaServiceInfo info;
		StringBuilder sb;		
		Date emailDate;
		
		info = gson.fromJson(account.providerInfo,GuerrilaServiceInfo.class);
		
		sb = new StringBuilder(context.getString(R.string.info_service));
		sb.append("\n");
		// Subclasses rename the service by replacing this exact literal in the returned text, so
		// it must match their replaceAll patterns.
		sb.append("GuerrillaMailBlock");
		
		sb.append("\n\n");
		sb.append(context.getString(R.string.info_account));
		sb.append("\n");
		sb.append(account.emailAddress);
				
		// The created time comes from the server's email_timestamp, not from the account's
		// startDate, which may have been reset to the local clock.
		emailDate = new Date(Long.parseLong(info.email_timestamp)*1000);
		sb.append("\n\n");
		sb.append(context.getString(R.string.info_created));
		sb.append("\n");
		sb.append( DateFormat.getDateTimeInstance().format(emailDate) );

		sb.append("\n\n");
		sb.append(context.getString(R.string.info_validity_1));

		return sb.toString();
	}

	/**
	 * Same layout as getAccountInfo, read from the entry JSON in the message's providerInfo; only
	 * a body equal to the empty string reports not loaded.
	 */
	@Override
	public String getMessageInfo(MailTrashMessageVO message, Context context) {
		EmailClass info;
		StringBuilder sb;		
		Date emailDate;
		
		info = gson.fromJson(message.providerInfo,EmailClass.class);
		
		sb = new StringBuilder(context.getString(R.string.info_service));
		sb.append("\n");
		sb.append("GuerrillaMailBlock");
		
		sb.append("\n\n");
		sb.append(context.getString(R.string.info_from));
		sb.append("\n");
		sb.append(info.mail_from);
				
		emailDate = new Date(Long.parseLong(info.mail_timestamp)*1000);
		sb.append("\n\n");
		sb.append(context.getString(R.string.info_created));
		sb.append("\n");
		sb.append( DateFormat.getDateTimeInstance().format(emailDate) );
				
		sb.append("\n\n");
		if ("".equals(message.body))
			sb.append(context.getString(R.string.info_not_loaded));
		else
			sb.append(context.getString(R.string.info_loaded));

		return sb.toString();
	}
	
	/**
	 * Shape of the get_email_address reply; reserializing it after a token change keeps only these
	 * three fields in providerInfo.
	 */
	private class GuerrilaServiceInfo{
		@SerializedName("email_addr")
		public String email_addr;
		@SerializedName("email_timestamp")
		public String email_timestamp;
		@SerializedName("sid_token")
		public String sid_token;
	}	
	
	/**
	 * Shape of the check_email reply; count bounds the loop in getMessages together with the list
	 * size.
	 */
	private class GetEmailList{
		@SerializedName("count")
		public int	count;
		@SerializedName("email")
		public String	email;
		@SerializedName("list")
		public ArrayList<EmailClass> list;
		@SerializedName("sid_token")
		public String	sid_token;
		@SerializedName("ts")
		public String	ts;
		@SerializedName("users")
		public int	users;
	}
	
	/**
	 * One check_email list entry, also serialized whole into each message's providerInfo.
	 */
	private class EmailClass{
		@SerializedName("mail_date")
		public String	mail_date;
		@SerializedName("mail_excerpt")
		public String	mail_excerpt;
		@SerializedName("mail_from")
		public String	mail_from;
		@SerializedName("mail_id")
		public String	mail_id;
		@SerializedName("mail_read")
		public String	mail_read;
		@SerializedName("mail_subject")
		public String	mail_subject;
		@SerializedName("mail_timestamp")
		public String	mail_timestamp;
	}
	
	/**
	 * Shape of the fetch_email reply; only mail_body and sid_token are read.
	 */
	private class EmailContentClass{
		@SerializedName("content_type")
		public String	content_type;
		@SerializedName("mail_body")
		public String	mail_body;
		@SerializedName("mail_date")
		public String	mail_date;
		@SerializedName("mail_excerpt")
		public String	mail_excerpt;
		@SerializedName("mail_from")
		public String	mail_from;
		@SerializedName("mail_id")
		public String	mail_id;
		@SerializedName("mail_read")
		public String	mail_read;
		@SerializedName("mail_recipient")
		public String	mail_recipient;
		@SerializedName("mail_subject")
		public String	mail_subject;
		@SerializedName("mail_timestamp")
		public String	mail_timestamp;
		@SerializedName("sid_token")
		public String	sid_token;
	}
}
