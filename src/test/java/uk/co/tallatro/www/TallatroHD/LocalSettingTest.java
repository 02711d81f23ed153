/*
 * Drives the local-settings screens against a CameraLan started before each test, with
 * LocalSettingOp sending to 127.0.0.1. The tests cover camera search and refresh, Wi-Fi choice,
 * the video key and rotation, and remembered device passwords, and one test calls
 * LocalSettingParser directly. openLocalSettings taps the login screen's settings button and
 * builds the activity it started. choose taps a camera row, picks a menu item and fills the
 * password dialog, and openWifi or openVideo builds the intent it returns. Replies come back off
 * the main thread, so checks go through waitFor, which idles the main looper while it polls; rows
 * reads labels from the adapter's views, and clickRow finds indexes through it.
 */
package uk.co.tallatro.www.TallatroHD;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraLan;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingTest {
	/**
	 * Replaced during the refresh test, so stopLan stops whichever instance is current at the end.
	 */
	private CameraLan lan;

	@Before
	public void startLan() throws Exception {
		lan = CameraLan.start();
		// Points the app's local-setting requests at the loopback address.
		LocalSettingOp.setDestinationIp("127.0.0.1");
	}

	@After
	public void stopLan() throws Exception {
		lan.stop();
	}

	@Test
	public void camerasFoundAreListedByNameAndRefreshSearchesAgain() throws Exception {
		// With the network stopped, the first search finds nothing, which openLocalSettings(0)
		// waits for; refresh after the restart must then find every camera.
		lan.stop();
		LocalSettingActivity local = openLocalSettings(0);
		lan = CameraLan.start();
		// The refresh button is looked up by id 1, not by a resource id.
		local.findViewById(1).performClick(); // the refresh button
		waitFor(() -> rows(local).size() == 6);
		// Garage, of another OEM, is not listed
		assertEquals(new HashSet<>(Arrays.asList("Front door", "FHL0002", "Garden", "Hall", "Kitchen", "Office")),
				new HashSet<>(rows(local)));
	}

	@Test
	public void wifiNetworkPickedOrEnteredIsTakenAndMarked() throws Exception {
		Activity wifi = openWifi(openLocalSettings(6), "Front door", "admin");
		// Five rows are four networks plus the OTHERS row, which is always last; HomeNet carries
		// the mark as the camera's current network.
		waitFor(() -> rows(wifi).size() == 5);
		assertEquals(new HashSet<>(Arrays.asList("HomeNet *", "CornerCafe", "Attic", "Neighbours")),
				new HashSet<>(rows(wifi).subList(0, 4)));
		assertEquals(wifi.getString(R.string.OTHERS), rows(wifi).get(4));

		// Tapping a listed network opens a password dialog; after OK the camera stores the network
		// and the list moves the mark to Attic.
		AlertDialog dialog = clickRow(wifi, "Attic");
		((EditText) dialog.findViewById(R.id.ENTERED_PASSWORD)).setText("attic&key");
		ok(dialog);
		waitFor(() -> rows(wifi).contains("Attic *"));
		// The CameraLan's own record is read, so this proves the camera got the essid, the WEP
		// option and the password.
		assertEquals(Arrays.asList("Attic", "WEP", "attic&key"), wifiOf("FHL0001"));

		// OTHERS asks for a network that is not listed: name, encryption spinner and password;
		// spinner position 2 ends up stored as WPA-PSK.
		dialog = clickRow(wifi, wifi.getString(R.string.OTHERS));
		((EditText) dialog.findViewById(R.id.wifiEssidEdit)).setText("Hidden");
		((Spinner) dialog.findViewById(R.id.encrpytionSpinner)).setSelection(2);
		((EditText) dialog.findViewById(R.id.wifiPasswordEdit)).setText("hidden-key");
		ok(dialog);
		// The entered network is added just before OTHERS, so the list grows to six rows and row 4
		// carries the mark.
		waitFor(() -> rows(wifi).size() == 6 && rows(wifi).get(4).equals("Hidden *"));
		assertEquals(Arrays.asList("Hidden", "WPA-PSK", "hidden-key"), wifiOf("FHL0001"));
	}

	@Test
	public void wifiEntriesMissingNameOrPasswordAndAWrongDevicePasswordAreRefused() throws Exception {
		LocalSettingActivity local = openLocalSettings(6);
		Activity wifi = openWifi(local, "Garden", "admin");
		waitFor(() -> rows(wifi).size() == 5);
		// OK on an untouched OTHERS dialog is refused with the EMPTY_ESSID toast.
		ok(clickRow(wifi, wifi.getString(R.string.OTHERS)));
		assertEquals(wifi.getString(R.string.EMPTY_ESSID), ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = clickRow(wifi, wifi.getString(R.string.OTHERS));
		((EditText) dialog.findViewById(R.id.wifiEssidEdit)).setText("Hidden");
		((Spinner) dialog.findViewById(R.id.encrpytionSpinner)).setSelection(1);
		// A name with spinner position 1 but no password is refused with EMPTY_PASSWORD.
		ok(dialog);
		assertEquals(wifi.getString(R.string.EMPTY_PASSWORD), ShadowToast.getTextOfLatestToast());
		// Neither refused entry reached the Garden camera, which is FHL0003 in the CameraLan's
		// records and still holds HomeNet.
		assertEquals("HomeNet", lan.setting("FHL0003", "essid"));

		// A wrong device password for Hall ends in the OPERATION_FAIL toast; the opened activity
		// itself is not checked.
		openWifi(local, "Hall", "wrong");
		waitFor(() -> wifi.getString(R.string.OPERATION_FAIL).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void videoKeyAndRotationAreShownChangedAndReadAgain() throws Exception {
		LocalSettingActivity local = openLocalSettings(6);
		VideoConfigActivity video = openVideo(local, "Front door", "admin");
		// The rotation box turning checked shows the camera's current settings have arrived; Front
		// door starts with rotation on and encryption off.
		waitFor(() -> ((CheckBox) video.findViewById(R.id.checkInvert)).isChecked());
		assertFalse(((CheckBox) video.findViewById(R.id.checkVideoEncrypt)).isChecked());
		((CheckBox) video.findViewById(R.id.checkVideoEncrypt)).setChecked(true);
		((EditText) video.findViewById(R.id.editTxtRtpKey)).setText("k-123");
		((CheckBox) video.findViewById(R.id.checkInvert)).setChecked(false);
		// After a successful save the activity finishes and shows OPERATION_SUCCESS.
		video.findViewById(R.id.btnOk).performClick();
		waitFor(video::isFinishing);
		assertEquals(video.getString(R.string.OPERATION_SUCCESS), ShadowToast.getTextOfLatestToast());

		// Reopening reads everything back from the camera, so the key and both boxes must show
		// what was saved.
		VideoConfigActivity again = openVideo(local, "Front door", "admin");
		waitFor(() -> ((EditText) again.findViewById(R.id.editTxtRtpKey)).getText().toString().equals("k-123"));
		assertTrue(((CheckBox) again.findViewById(R.id.checkVideoEncrypt)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.checkInvert)).isChecked());

		VideoConfigActivity other = openVideo(local, "FHL0002", "admin"); // an FHL3301: no rotation
		// This camera's key arrives as "secret", and the rotation row is hidden with GONE, not
		// merely left unchecked.
		waitFor(() -> ((EditText) other.findViewById(R.id.editTxtRtpKey)).getText().toString().equals("secret"));
		assertEquals(View.GONE, other.findViewById(R.id.layoutInvert).getVisibility());
	}

	@Test
	public void credentialsGivenOnceAreRememberedForThatCamera() throws Exception {
		LocalSettingActivity local = openLocalSettings(6);
		Intent started = choose(local, "Garden", 0, "admin");
		Activity wifi = Robolectric.buildActivity(WifiConfigActivity.class, started).setup().get();
		waitFor(() -> rows(wifi).size() == 5);
		wifi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wifi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The Wi-Fi screen's result is handed back to local settings as the system would deliver
		// it; what follows expects Garden's password to be remembered afterwards.
		shadowOf(local).receiveResult(started, shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());

		// Without a password dialog, the video intent still carries the remembered "admin".
		Intent video = choose(local, "Garden", 1, null); // no credentials asked
		assertEquals("admin", video.getStringExtra("password"));
		// Hall was never given a password here, yet its dialog opens already filled with "123456".
		choose(local, "Hall", 0, null);
		assertEquals("123456", ((EditText) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.device_password)).getText().toString());
		// A fresh LocalSettingActivity still fills Garden's dialog with "admin", so the memory
		// outlives the activity instance.
		LocalSettingActivity reopened = openLocalSettings(6);
		choose(reopened, "Garden", 0, null);
		assertEquals("admin", ((EditText) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.device_password)).getText().toString());
	}

	@Test
	public void parserSkipsEmptyFieldsReadsScanDevicesAndVideoEntries() throws Exception {
		// The empty name element is dropped rather than stored as an empty string, and a buffer
		// without an operation element throws XmlParseException.
		Map<String, String> camera = LocalSettingParser.parseSearchCamera(
				bytes("<ipcam><operation><sn>FHL9</sn><name></name></operation></ipcam>"));
		assertEquals("FHL9", camera.get("sn"));
		assertFalse(camera.containsKey("name"));
		assertThrows(XmlParseException.class, () -> LocalSettingParser.parseSearchCamera(bytes("<ipcam></ipcam>")));
		// Children of device and siblings inside params end up in one flat map.
		Map<String, String> network = LocalSettingParser.singleParseSearchWifi(bytes("<ipcam><operation><params>"
				+ "<result>0</result><device><essid>A</essid><linkQuality>80</linkQuality></device><last>1</last>"
				+ "</params></operation></ipcam>"));
		assertEquals(Arrays.asList("A", "80", "1"),
				Arrays.asList(network.get("essid"), network.get("linkQuality"), network.get("last")));
		// One entry with its matching value yields 2 from parseVideoConfig.
		assertEquals(2, LocalSettingParser.parseVideoConfig(bytes("<ipcam><operation><params><entry ID=\"1\">"
				+ "CONFIG_SECURITY_RTPKEY1</entry><value ID=\"1\">k</value></params></operation></ipcam>")));
		// The value tied to CONFIG_VIDEO_MFLIP comes back under "rotate", and the empty RTP key
		// value is left out, so only rotate=3 remains.
		assertEquals(Map.of("rotate", "3"), LocalSettingParser.parseVideoConfigStatus(bytes("<ipcam><operation>"
				+ "<params><result>0</result><entry ID=\"1\">CONFIG_SECURITY_RTPKEY1</entry><value ID=\"1\"></value>"
				+ "<entry ID=\"2\">CONFIG_VIDEO_MFLIP</entry><value ID=\"2\">3</value></params></operation></ipcam>")));
	}

	/** The login screen's settings button, then the cameras found. */
	private LocalSettingActivity openLocalSettings(int cameras) throws Exception {
		// A new login screen is built each call, so a test can open local settings more than once.
		IPCDemo login = Robolectric.buildActivity(IPCDemo.class).setup().get();
		login.findViewById(R.id.local_setting_button).performClick();
		LocalSettingActivity local = Robolectric.buildActivity(LocalSettingActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		// Also waits for the adapter, because rows returns an empty list while none is set, which
		// would match a count of 0 too early.
		waitFor(() -> list(local).getAdapter() != null && rows(local).size() == cameras);
		return local;
	}

	/** Taps the camera, picks the menu item and, when asked, gives the device password. */
	private static Intent choose(LocalSettingActivity local, String camera, int menuItem, String password) {
		clickRow(local, camera);
		// Menu item 0 leads to Wi-Fi and 1 to video, as openWifi and openVideo rely on.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
		// Null means no password dialog is expected, for instance when one is remembered, or the
		// caller checks the dialog itself.
		if (password != null) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.device_password)).setText(password);
			ok(dialog);
		}
		// Returns the intent LocalSettingActivity started; the caller decides which activity to
		// build from it.
		return shadowOf(local).getNextStartedActivity();
	}

	private static Activity openWifi(LocalSettingActivity local, String camera, String password) {
		return Robolectric.buildActivity(WifiConfigActivity.class, choose(local, camera, 0, password)).setup().get();
	}

	private static VideoConfigActivity openVideo(LocalSettingActivity local, String camera, String password) {
		return Robolectric.buildActivity(VideoConfigActivity.class, choose(local, camera, 1, password)).setup().get();
	}

	private List<String> wifiOf(String device) {
		return Arrays.asList(lan.setting(device, "essid"), lan.setting(device, "securityoption"),
				lan.setting(device, "password"));
	}

	private static ListView list(Activity activity) {
		// Assumes the list is the last child of the content view's first child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (ListView) layout.getChildAt(layout.getChildCount() - 1);
	}

	/** The rows' labels; " *" marks the row with the check mark. */
	private static List<String> rows(Activity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Builds a fresh row view per position; child 2 holds the label, and a fourth child
			// exists only on the checked row.
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.getChildAt(2)).getText() + (row.getChildCount() > 3 ? " *" : ""));
		}
		return rows;
	}

	private static AlertDialog clickRow(Activity activity, String label) {
		ListView list = list(activity);
		int i = rows(activity).indexOf(label);
		// The row index is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted to the main looper, such as toasts and dialog
		// dismissal.
		shadowOf(getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds of 20 ms, about five seconds; the final assertTrue fails the test if
		// the condition never became true.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static byte[] bytes(String xml) {
		// Appends one zero byte; for ASCII text the character count equals the byte count, so
		// nothing is cut.
		return Arrays.copyOf(xml.getBytes(), xml.length() + 1); // the app's buffers end in zeros
	}
}
