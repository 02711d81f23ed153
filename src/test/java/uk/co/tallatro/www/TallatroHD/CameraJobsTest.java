/*
 * Drives the video screen end to end under Robolectric against the camera and platform that
 * StandIns starts before each test and stops after it. Helpers pick a device row, enter video keys
 * and wait for a call to be live: one active call, a playing stream with a decoded first frame and
 * no waiting text. The tests cover opening and switching cameras, refusals for offline, foreign
 * and encrypted cameras, picture, pan and preset commands, alarm settings and events, leaving the
 * screen, and refusals that only a timer reports. Conditions that settle later are polled with
 * StandIns.waitFor.
 */
package uk.co.tallatro.www.TallatroHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import player.RtpPlayer;
import sIP.SipOperation;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	private static ConnectionManager manager() {
		return StandIns.app().getConnectionManager();
	}

	/** Picks the camera at this row of the device list and presses Done. */
	private static void pick(VideoView video, int row) {
		((ListView) video.findViewById(R.id.listDeviceList)).performItemClick(null, row, 0);
		video.findViewById(R.id.btnDone).performClick();
	}

	/** Waits for the camera's call to be answered and its picture to show. */
	private static void waitForLive(VideoView video, String device) throws Exception {
		TextView waiting = (TextView) video.findViewById(R.id.txtWaiting);
		RtpPlayer player = StandIns.app().getCurrentPlayer();
		StandIns.waitFor(() -> StandIns.cameras.getActiveCallCount(device) == 1 && player.videoIsPlaying()
				&& player.firstFrameDecoded() && waiting.getText().length() == 0);
	}

	/** Waits for the video key dialog and enters the key. */
	private static void enterKey(String key) throws Exception {
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ENTERED_PASSWORD) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.ENTERED_PASSWORD)).setText(key);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the caller checks its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theOnlyCameraOpensAtOnce() throws Exception {
		VideoView video = StandIns.videoView("bob", "bob456");
		ConnectionManager manager = StandIns.app().getConnectionManager();
		// Bob has a single camera, so the screen opens it at index 0 with no row picked.
		StandIns.waitFor(() -> manager.getActiveCameraIndex() == 0);
		assertEquals(1, StandIns.cameras.getActiveCallCount("FHL0005"));
		assertEquals(View.VISIBLE, video.findViewById(R.id.layout_bottomToolbar).getVisibility());
	}

	@Test
	public void pickedCameraPlaysAndAnotherReplacesIt() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		TextView waiting = (TextView) video.findViewById(R.id.txtWaiting);
		pick(video, 0);
		String opening = video.getString(R.string.OPENING_VIDEO);
		// The waiting text shows the opening message before the picture arrives.
		StandIns.waitFor(() -> waiting.getText().toString().startsWith(opening));
		waitForLive(video, "FHL0001");
		assertEquals(View.VISIBLE, video.findViewById(R.id.layout_bottomToolbar).getVisibility());

		pick(video, 1);
		// The first camera gets its BYE before the second one, which is encrypted, asks for its
		// key.
		StandIns.waitFor(() -> StandIns.cameras.getByeCount("FHL0001") == 1);
		enterKey("secret");
		waitForLive(video, "FHL0002");
		assertEquals(0, StandIns.cameras.getActiveCallCount("FHL0001"));

		video.findViewById(R.id.devlst).performClick();
		((ListView) video.findViewById(R.id.listDeviceList)).performItemClick(null, 1, 0);
		// Row 1 is the camera now playing; its removal is refused with a toast and the platform
		// keeps it on the account.
		video.findViewById(R.id.btnDel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(video.getString(R.string.CANNOT_REMOVE_CURRENT_DEVICE), ShadowToast.getTextOfLatestToast());
		assertTrue(StandIns.platform.devicesOf("alice").contains("FHL0002"));
	}

	@Test
	public void offlineAndForeignCamerasAreNotCalled() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		pick(video, 2);
		assertEquals(video.getString(R.string.Device_not_online), ShadowToast.getTextOfLatestToast());
		pick(video, 3);
		assertEquals(video.getString(R.string.WRONG_OEMID), ShadowToast.getTextOfLatestToast());
		// Neither refusal may reach a camera: the whole request log holds no INVITE.
		assertFalse(StandIns.cameras.getRequestLog().toString().contains("INVITE"));
	}

	@Test
	public void encryptedCameraClosesAfterThreeWrongKeysAndPlaysWithTheRightOne() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		pick(video, 1);
		for (int i = 0; i < 3; i++) {
			// Each wrong key brings the dialog back; the third ends the call with a BYE and leaves
			// no active camera.
			enterKey("wrong");
		}
		assertEquals(video.getString(R.string.VIDEO_KEY_ENTER_TOO_MANY_TIMES), ShadowToast.getTextOfLatestToast());
		StandIns.waitFor(() -> StandIns.cameras.getByeCount("FHL0002") == 1 && manager().getActiveCameraIndex() == -1);

		pick(video, 1);
		enterKey("secret");
		waitForLive(video, "FHL0002");
	}

	/** Bob's only camera, open and playing. */
	private static VideoView bob() throws Exception {
		VideoView video = StandIns.videoView("bob", "bob456");
		waitForLive(video, "FHL0005");
		return video;
	}

	@Test
	public void hdAndSdReachTheCamera() throws Exception {
		VideoView video = bob();
		video.findViewById(R.id.imgBtnHD).performClick();
		// The HD button must send the frame-rate command exactly as the camera logs it, and the
		// two buttons leave different visual-effect strings.
		StandIns.waitFor(() -> StandIns.cameras.getCommands("FHL0005").contains("set framerate  15"));
		assertEquals("R=0#Q=4#B=0", StandIns.cameras.getVisualEffect("FHL0005"));
		video.findViewById(R.id.imgBtnSD).performClick();
		StandIns.waitFor(() -> "R=1#Q=4#B=0".equals(StandIns.cameras.getVisualEffect("FHL0005")));
	}

	@Test
	public void swipePansTheCamera() throws Exception {
		VideoView video = bob();
		// A leftward swipe of 190 pixels, from x 200 to x 10, must come out as set pan right 3 and
		// a horizontal pan position of 3.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 100, 0));
		StandIns.waitFor(() -> "set pan right 3".equals(StandIns.cameras.getLastCommand("FHL0005")));
		assertEquals(3, StandIns.cameras.getPanPosition("FHL0005")[0]);
	}

	@Test
	public void presetsAreSetAndGoneTo() throws Exception {
		VideoView video = bob();
		video.findViewById(R.id.presetting).performClick();
		Intent intent = shadowOf(video).getNextStartedActivityForResult().intent;
		assertEquals(PresettingActivity.class.getName(), intent.getComponent().getClassName());
		// Results are fed back as the presetting screen returns them: store preset 2, go to preset
		// 2, then go to preset 3, which was never stored and must bring the missing-preset toast.
		shadowOf(video).receiveResult(intent, VideoView.SET_AS_LOCATION_2, null);
		StandIns.waitFor(() -> StandIns.cameras.hasPreset("FHL0005", 2));
		shadowOf(video).receiveResult(intent, VideoView.MOVE_TO_LOCATION_2, null);
		StandIns.waitFor(() -> "set pan GoToPreset 2".equals(StandIns.cameras.getLastCommand("FHL0005")));
		shadowOf(video).receiveResult(intent, VideoView.MOVE_TO_LOCATION_3, null);
		String missing = video.getString(R.string.PRESET_NOT_EXIST);
		StandIns.waitFor(() -> missing.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Presses the alarm-setting arrow of a device list row and waits for the settings to show. */
	private static void openAlarmSetting(VideoView video, int row) throws Exception {
		ListView list = (ListView) video.findViewById(R.id.listDeviceList);
		// a camera opened for its settings is asked for its mirror flip too: that reply must not land
		// among the settings' replies
		boolean opens = StandIns.app().getConnectionManager().getActiveCameraIndex() != row;
		// Cleared so the wait below can tell when this opening's mirror reply has come.
		SipOperation.videoMfilp = "";
		list.getAdapter().getView(row, null, list).findViewById(R.id.imgBtnAlarmSetting).performClick();
		StandIns.waitFor(() -> video.findViewById(R.id.layout_alramSetting).getVisibility() == View.VISIBLE
				&& !(opens && SipOperation.videoMfilp.isEmpty()));
	}

	@Test
	public void alarmSettingsAreLoadedChangedAndReadBack() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		openAlarmSetting(video, 0);
		CheckBox alarm = (CheckBox) video.findViewById(R.id.checkBoxAlaramSwitch);
		SeekBar sensitivity = (SeekBar) video.findViewById(R.id.seekBarAlarmSensitivity);
		// The camera starts with the alarm on and a sensitivity of 50.
		assertTrue(alarm.isChecked());
		assertEquals(50, sensitivity.getProgress());

		alarm.setChecked(false);
		sensitivity.setProgress(80);
		video.findViewById(R.id.btnAlarmSettingDone).performClick();
		StandIns.waitFor(() -> video.findViewById(R.id.layout_devicelist).getVisibility() == View.VISIBLE);
		// The camera keeps six values; progress 80 is stored as 8, and reading the settings back
		// below shows 80 again.
		assertEquals("[no, no, no, no, yes, 8]", Arrays.toString(StandIns.cameras.getAlarmConfig("FHL0001")));

		openAlarmSetting(video, 0);
		assertFalse(alarm.isChecked());
		assertEquals(80, sensitivity.getProgress());
	}

	/** The names the event list shows, between its pull-down row and its "more" row. */
	private static String events(ListView list) {
		StringBuilder names = new StringBuilder();
		// Position 0 is the pull-down row and the last is the "more" row, so only positions 1 to
		// count - 2 are events.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.append(((TextView) row.findViewById(R.id.txtFileName)).getText()).append(' ');
		}
		return names.toString().trim();
	}

	/** Picks a row of the event list and presses Done. */
	private static void openEvent(VideoView video, ListView list, int row) {
		list.performItemClick(null, row, 0);
		video.findViewById(R.id.btnEventDone).performClick();
	}

	@Test
	public void alarmEventsAreBrowsedAndPlayed() throws Exception {
		// The recording played near the end of this test comes from this event and must report a
		// pTime of 2.
		StandIns.cameras.addEvent("FHL0005", "/MotionFiredEvents/", "2014-03-05", "13H.00M.00S", 2);
		SipOperation.videoMfilp = "";
		VideoView video = bob();
		// SipOperation keeps one message type: the answer to the mirror setting asked for on opening comes first
		StandIns.waitFor(() -> !SipOperation.videoMfilp.isEmpty());
		video.findViewById(R.id.alarmEvent).performClick();
		ListView list = ((MyPullDownListView) video.findViewById(R.id.listViewEvent)).mListView;
		// The first page holds five day folders, newest first; tapping the "more" row must extend
		// it with the next page.
		StandIns.waitFor(() -> events(list).equals("3/7/14 3/6/14 3/5/14 3/4/14 3/3/14"));
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		// Moving the main looper's clock on by a second lets the list's delayed posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		StandIns.waitFor(() -> events(list).endsWith("3/3/14 3/2/14 3/1/14"));

		video.findViewById(R.id.btnDIDO).performClick();
		StandIns.waitFor(() -> events(list).equals("3/5/14 3/4/14"));
		StandIns.cameras.addEvent("FHL0005", "/DIDOFiredEvents/", "2014-03-09", "10H.00M.00S", 5);
		// A 190-pixel pull from the top, past the 60-pixel threshold, refreshes the list and must
		// bring the event just added to the top.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		StandIns.waitFor(() -> events(list).equals("3/9/14 3/5/14 3/4/14"));

		video.findViewById(R.id.btnMotion).performClick();
		StandIns.waitFor(() -> events(list).startsWith("3/7/14"));
		// Row 3 opens a day folder, which lists its events by time; the back button returns to the
		// days.
		openEvent(video, list, 3);
		StandIns.waitFor(() -> events(list).startsWith("13:00:00 12:30:45 "));
		video.findViewById(R.id.imgBtnEventBack).performClick();
		assertTrue(events(list).startsWith("3/7/14"));
		openEvent(video, list, 3);
		StandIns.waitFor(() -> events(list).startsWith("13:00:00 12:30:45 "));
		// Playing a recording first ends the live call with a BYE, then the camera must log that
		// file as its last playback.
		openEvent(video, list, 1);
		StandIns.waitFor(() -> StandIns.cameras.getByeCount("FHL0005") == 1
				&& "/MotionFiredEvents/2014-03-05/13H.00M.00S".equals(StandIns.cameras.getLastPlayback("FHL0005")));
		waitForLive(video, "FHL0005");
		assertEquals(2, manager().getCurrentSetting().getPTime());
		assertEquals(View.VISIBLE, video.findViewById(R.id.imgPlayRecord).getVisibility());
		// the screen goes back to the list 3 s after the recording's length
		StandIns.waitFor(() -> video.findViewById(R.id.layout_alarmEvent).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, video.findViewById(R.id.imgPlayRecord).getVisibility());

		// Picking the camera again ends the playback with a second BYE and returns to live video.
		pick(video, 0);
		StandIns.waitFor(() -> StandIns.cameras.getByeCount("FHL0005") == 2);
		waitForLive(video, "FHL0005");
	}

	@Test
	public void backKeyClosesPanelsFirstAndExitClosesTheCallAndLogsOut() throws Exception {
		VideoView video = bob();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		video.findViewById(R.id.devlst).performClick();
		// The first back closes the open device list; the second asks to exit, and declining keeps
		// the call.
		video.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.INVISIBLE, video.findViewById(R.id.layout_devicelist).getVisibility());
		video.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, StandIns.cameras.getActiveCallCount("FHL0005"));

		video.findViewById(R.id.exitvideo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RtpPlayer player = StandIns.app().getCurrentPlayer();
		// Confirming exit stops both streams, sends one BYE, logs out once and finishes the
		// screen.
		assertFalse(player.videoIsPlaying() || player.audioIsPlaying());
		StandIns.waitFor(() -> StandIns.platform.logoutCount() == 1);
		assertEquals(1, StandIns.cameras.getByeCount("FHL0005"));
		assertTrue(video.isFinishing());
	}

	@Test
	public void refusedCallEndsInTheTimeout() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		// Set offline after the screen opens, so only the pick below is refused.
		StandIns.cameras.setOnline("FHL0001", false);
		pick(video, 0);
		// the refusal (480) reaches the screen only through its own 10 s timer
		Thread.sleep(9000);
		String timeout = video.getString(R.string.TIMEOUT);
		// The wait covers the rest of the 10 s timer.
		StandIns.waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, video.findViewById(R.id.layout_devicelist).getVisibility());
		assertEquals(-1, manager().getActiveCameraIndex());
	}

	@Test
	public void refusedAlarmSettingIsNotTakenForSaved() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		openAlarmSetting(video, 0);
		StandIns.cameras.setOnline("FHL0001", false);
		// Counting requests before Done lets the wait see the two refused sets arrive.
		int sent = StandIns.cameras.getRequestLog().size();
		((CheckBox) video.findViewById(R.id.checkBoxAlaramSwitch)).setChecked(false);
		video.findViewById(R.id.btnAlarmSettingDone).performClick();
		// both sets are refused (480); the screen keeps waiting for its timer
		StandIns.waitFor(() -> StandIns.cameras.getRequestLog().size() >= sent + 2);
		// A short pause and then idling the looper let any late reaction on the main thread run
		// before the checks.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, video.findViewById(R.id.layout_alramSetting).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The refused change must not be stored: the camera's first value is still yes, and the
		// screen keeps its settings panel and progress dialog open.
		assertEquals("yes", StandIns.cameras.getAlarmConfig("FHL0001")[0]);
	}
}
