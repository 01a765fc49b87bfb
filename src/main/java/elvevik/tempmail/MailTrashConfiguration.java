/*
 * Holds shared constants: a network timeout value and a debug switch.
 */
package elvevik.tempmail;

public class MailTrashConfiguration {

	public static final int netTimeout = 2000;
	
	public static final boolean isDebug = false;
}
