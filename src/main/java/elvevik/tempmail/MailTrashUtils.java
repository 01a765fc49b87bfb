/*
 * Static helpers for device, network, array, date and request details, sharing no state except one
 * Random that only shuffleArray uses. Each method stands alone and needs no call order. isOnline
 * asks the ConnectivityManager for the active network. getIPaddress walks the network interfaces,
 * and getUserAgent reads the http.agent property, each with a fixed fallback.
 */
package elvevik.tempmail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

public class MailTrashUtils {

    /**
     * One generator serves every shuffle instead of a new Random per call.
     */
    private static final Random random = new Random();

    /**
     * True only on a BlackBerry device.
     */
    public static boolean isBB(){
        // Calling equalsIgnoreCase on the literal makes a null MANUFACTURER give false rather than
        // throw.
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isOnline(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shuffles in place (Fisher-Yates).
     */
    public static void shuffleArray(String[] array){
        // For length 3, i=2 swaps with some j in 0..2, then i=1 swaps with some j in 0..1. i stops
        // at 1 because index 0 is the only slot left. Length 0 or 1 changes nothing.
        for (int i = array.length - 1; i > 0; i--){
            // The bound i + 1 includes i itself, so an element may stay where it is, which
            // Fisher-Yates needs for an even shuffle.
            int j = random.nextInt(i + 1);
            String swap = array[j];
            array[j] = array[i];
            array[i] = swap;
        }
    }

    /**
     * Joins with the separator; an empty array gives "".
     */
    public static String arrayToString(String[] array, String separator){
        return TextUtils.join(separator, array);
    }

    /**
     * Same calendar day as now, in local time.
     */
    public static boolean isDateToday(Date date){
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Both YEAR and DAY_OF_YEAR must match, because a day number repeats every year. Both
        // calendars use the default time zone.
        return today.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The device's first IPv4 address that is not a loopback one, else the loopback address.
     */
    public static String getIPaddress(){
        try {
            // Any exception while listing interfaces or addresses ends the search, and the method
            // falls through to the loopback string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())){
                for (InetAddress address : Collections.list(ni.getInetAddresses())){
                    // A 4-byte raw address is IPv4. IPv6 addresses have 16 bytes and are skipped.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4){
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    public static String getUserAgent(){
        String agent = System.getProperty("http.agent");
        // When http.agent is not set, the result is "Android " plus the release string, for
        // example "Android 9".
        return agent != null ? agent : "Android " + Build.VERSION.RELEASE;
    }
}
