package uk.co.tallatro.www.TallatroHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

	@Before
	public void setUp() throws Exception {
		// Fresh camera and platform servers start on free ports, and GlobalConfig.platformUrl is
		// pointed at the new platform, so no test talks to a server another test used.
		StandIns.start();
	}

	@After
	public void tearDown() {
		// Ends the player and VideoView's timers, uninitialises the connection manager and stops
		// both servers, so no thread from this test keeps running into the next.
		StandIns.stop();
	}

	/**
	 * Inflates the row with no recycled view and no parent and reads one TextView in it, so a row
	 * can be checked without the ListView having laid it out.
	 */
	private static String row(ListAdapter adapter, int position, int id) {
		return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
	}

	@Test
	public void loginListsTheAccountsCameras() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		ListAdapter list = ((ListView) video.findViewById(R.id.listDeviceList)).getAdapter();
		assertEquals(4, list.getCount());
		assertEquals("Front door", row(list, 0, R.id.txtDeviceName));
		assertEquals("FHL0002", row(list, 1, R.id.txtDeviceName));
		assertEquals("Online", row(list, 1, R.id.txtDeviceState));
		assertEquals("Offline", row(list, 2, R.id.txtDeviceState));
		// a VideoView made again (recreated by the system) lists them too
		VideoView again = Robolectric.buildActivity(VideoView.class, video.getIntent()).setup().get();
		assertEquals(4, ((ListView) again.findViewById(R.id.listDeviceList)).getAdapter().getCount());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		IPCDemo login = StandIns.loginScreen();
		((EditText) login.findViewById(R.id.user_name_view)).setText("alice");
		((EditText) login.findViewById(R.id.password_view)).setText("wrong");
		// Login answers asynchronously, so the test waits for the error toast rather than reading
		// it straight after the click.
		login.findViewById(R.id.login_button).performClick();
		String expected = login.getString(R.string.ERROR_INVALID_NAME_OR_PASSWORD);
		StandIns.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		// No started activity means the login screen never moved on to VideoView.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(StandIns.platform.hasSession("alice"));
	}

	@Test
	public void rememberedLoginFillsTheFieldsNextTime() throws Exception {
		ActivityController<IPCDemo> controller = Robolectric.buildActivity(IPCDemo.class).setup();
		IPCDemo login = controller.get();
		((EditText) login.findViewById(R.id.user_name_view)).setText("bob");
		((EditText) login.findViewById(R.id.password_view)).setText("bob456");
		// Ticks "remember"; the test relies on the pause below to save the typed name and password
		// before the next login screen is built.
		login.findViewById(R.id.checkbox).performClick();
		controller.pause();
		ActivityController<IPCDemo> nextController = Robolectric.buildActivity(IPCDemo.class).setup();
		IPCDemo next = nextController.get();
		assertEquals("bob", ((EditText) next.findViewById(R.id.user_name_view)).getText().toString());
		assertEquals("bob456", ((EditText) next.findViewById(R.id.password_view)).getText().toString());

		// A second click unticks the box, and that is also saved on pause, so a fresh login screen
		// shows it unchecked with both fields empty.
		next.findViewById(R.id.checkbox).performClick();
		nextController.pause();
		IPCDemo unticked = StandIns.loginScreen();
		assertFalse(((CheckBox) unticked.findViewById(R.id.checkbox)).isChecked());
		assertEquals("", ((EditText) unticked.findViewById(R.id.user_name_view)).getText().toString());
		assertEquals("", ((EditText) unticked.findViewById(R.id.password_view)).getText().toString());
	}

	@Test
	public void fetchPasswordForKnownAndUnknownUser() throws Exception {
		IPCDemo login = StandIns.loginScreen();
		((EditText) login.findViewById(R.id.user_name_view)).setText("alice");
		// For a known user the answer is an alert dialog whose message is the success title; for
		// an unknown one it is the OPERATION_FAIL toast.
		login.findViewById(R.id.fetch_password_button).performClick();
		String sent = login.getString(R.string.FETCH_PASSWORD_SUCCESS_TITLE);
		StandIns.waitFor(() -> sent.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		((EditText) login.findViewById(R.id.user_name_view)).setText("nobody");
		login.findViewById(R.id.fetch_password_button).performClick();
		String expected = login.getString(R.string.OPERATION_FAIL);
		StandIns.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Opens the add dialog, fills serial and verify code, and presses OK. The dialog is returned
	 * so a caller can tell it apart from the result dialog that follows.
	 */
	private static AlertDialog addCamera(VideoView video, String serial, String code) {
		video.findViewById(R.id.btnAdd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR)).setText(serial);
		((EditText) dialog.findViewById(R.id.ADD_CAMERA_VERIFY_CODE)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void addThenRemoveACamera() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		ListView list = (ListView) video.findViewById(R.id.listDeviceList);
		addCamera(video, "FHL0006", "666666");
		StandIns.waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("Kitchen", row(list.getAdapter(), 4, R.id.txtDeviceName));

		list.performItemClick(null, 4, 0);
		video.findViewById(R.id.btnDone).performClick();
		StandIns.waitFor(() -> StandIns.cameras.getActiveCallCount("FHL0006") == 1
				&& StandIns.app().getCurrentPlayer().videoIsPlaying());

		// Back to the device list; row 2 is removed and the confirmation accepted, which takes
		// FHL0003 off alice's account on the platform.
		video.findViewById(R.id.devlst).performClick();
		list.performItemClick(null, 2, 0);
		video.findViewById(R.id.btnDel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> list.getAdapter().getCount() == 4);
		assertFalse(StandIns.platform.devicesOf("alice").contains("FHL0003"));
	}

	@Test
	public void addWithWrongCodeFails() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		AlertDialog add = addCamera(video, "FHL0007", "000000");
		// The add dialog is still the latest one until the failure dialog appears, so waiting for
		// a different dialog waits for the server's answer.
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != add);
		assertEquals(video.getString(R.string.OPERATION_FAIL),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(StandIns.platform.devicesOf("alice").contains("FHL0007"));
	}

	@Test
	public void theOnlyCameraCannotBeRemoved() throws Exception {
		VideoView video = StandIns.videoView("bob", "bob456");
		((ListView) video.findViewById(R.id.listDeviceList)).performItemClick(null, 0, 0);
		video.findViewById(R.id.btnDel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One idle of the main looper is enough here because the test expects the refusal toast
		// without waiting on a server.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(video.getString(R.string.CANNOT_REMOVE_THE_ONLY_DEVICE), ShadowToast.getTextOfLatestToast());
		assertTrue(StandIns.platform.devicesOf("bob").contains("FHL0005"));
	}

	private static RegisterActivity registerScreen() {
		IPCDemo login = StandIns.loginScreen();
		login.findViewById(R.id.register_button).performClick();
		// Clicking register starts RegisterActivity; building it from that intent is how the test
		// follows the navigation.
		return Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
	}

	/**
	 * The fields go in the order of ids: device number, verification code, user name, password,
	 * confirmation, email. At least six are needed. The latest toast is read straight after Done,
	 * which suits the local field checks; callers that need a server answer wait for their toast
	 * instead.
	 */
	private static String register(RegisterActivity screen, String... fields) {
		int[] ids = { R.id.REGISTER_DEVICE_NUMBER_EDIT, R.id.REGISTER_DEVICE_VERIFICATION_CODE_EDIT,
				R.id.REGISGER_USER_NAME_EDIT, R.id.REGISTER_PASSWORD_EDIT, R.id.REGISTER_PASSWORD_CONFIRMED_EDIT,
				R.id.REGISTER_EMAIL_EDIT };
		for (int i = 0; i < ids.length; i++) {
			((EditText) screen.findViewById(ids[i])).setText(fields[i]);
		}
		screen.findViewById(R.id.btnDone).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registeredAccountCanLogIn() throws Exception {
		RegisterActivity screen = registerScreen();
		register(screen, "FHL0007", "777777", "carol", "pw1", "pw1", "carol@example.com");
		String done = screen.getString(R.string.REGISTER_CAMERA_SUCCESS);
		StandIns.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		// On success the register screen closes itself.
		assertTrue(screen.isFinishing());
		VideoView video = StandIns.videoView("carol", "pw1");
		// The new account holds just the camera registered with it.
		assertEquals(1, ((ListView) video.findViewById(R.id.listDeviceList)).getAdapter().getCount());
	}

	@Test
	public void registerWithWrongCodeFails() throws Exception {
		RegisterActivity screen = registerScreen();
		register(screen, "FHL0007", "000000", "dave", "pw1", "pw1", "dave@example.com");
		String failed = screen.getString(R.string.REGISTER_CAMERA_FAIL);
		StandIns.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(StandIns.platform.hasAccount("dave"));
	}

	@Test
	public void registerFieldChecksShowTheirToasts() {
		RegisterActivity screen = registerScreen();
		String[] full = { "FHL0007", "777777", "erin", "pw1", "pw1", "erin@example.com" };
		int[] toasts = { R.string.DEVICE_NUMBER_EMPTY, R.string.VERIFICATION_CODE_EMPTY, R.string.USER_NAME_EMPTY,
				R.string.PASSWORD_EMPTY, R.string.PASSWORD_EMPTY, R.string.REGISTER_CAMERA_EMPTY_EMAIL };
		// Blanks one field at a time. For example, i = 4 blanks only the confirmation, and the
		// expected toast is PASSWORD_EMPTY, the same as for a blank password at i = 3.
		for (int i = 0; i < full.length; i++) {
			String[] fields = full.clone();
			fields[i] = "";
			assertEquals(screen.getString(toasts[i]), register(screen, fields));
		}
		assertEquals(screen.getString(R.string.DIFFERENT_PASSWORD),
				register(screen, "FHL0007", "777777", "erin", "pw1", "pw2", "erin@example.com"));
		assertEquals(screen.getString(R.string.REGISTER_CAMERA_INVALID_EMAIL),
				register(screen, "FHL0007", "777777", "erin", "pw1", "pw1", "erin.example.com"));
		// None of the refused attempts created an account.
		assertFalse(StandIns.platform.hasAccount("erin"));
	}
}
