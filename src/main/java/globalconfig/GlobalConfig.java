package globalconfig;

import android.util.Log;

import java.text.DateFormat;

/**
 * Settings shared by every screen for the life of the process.
 */
public class GlobalConfig {
	private static final String TAG = "GlobalConfig";

	// the camera platform's SOAP address; the start and the tests point it at their server
	public static String platformUrl = "http://localhost:8080/";
	// this app's OEM id, read from the strings at start
	public static String clientOEMID = "0";
	// the user who is logged in
	public static String curUserName = "";
	// the format alarm event folders are shown in
	public static DateFormat dateFormat = null;
	// set when a push notification started the app, with the camera it was about
	public static boolean JPUSH_START_ACTIVITY = false;
	/**
	 * Stays null when the push's extra could not be read as JSON with an sn field.
	 */
	public static String JPUSH_SN = null;

	/**
	 * Logs every setting except dateFormat in one debug line under the GlobalConfig tag.
	 */
	public static void printMap() {
		Log.d(TAG, "platformUrl=" + platformUrl + " clientOEMID=" + clientOEMID + " curUserName="
				+ curUserName + " JPUSH_START_ACTIVITY=" + JPUSH_START_ACTIVITY + " JPUSH_SN=" + JPUSH_SN);
	}
}
