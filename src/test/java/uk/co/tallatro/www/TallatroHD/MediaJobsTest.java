/*
 * Exercises the live video screen after StandIns.videoView logs bob in, starting StandIns and
 * marking external storage mounted before each test. Tests press toolbar buttons, tick
 * SettingActivity boxes or send touch events, then check the camera side through StandIns.cameras,
 * the RtpPlayer and its ShadowRtpPlayer, and toasts or dialogs. Saved pictures and recordings are
 * found through the last media-scan broadcast, and invites counts how often the stream was
 * requested. Failure paths come from unmounted storage, a missing folder, a held stream, a burst
 * of data and a local port already taken. Asynchronous results are polled with StandIns.waitFor.
 */
package uk.co.tallatro.www.TallatroHD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import player.RtpPlayer;
import player.ShadowRtpPlayer;

/** Live picture, snapshot, recording, listening, talking and zoom on bob's only camera. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

	/**
	 * The camera whose state StandIns.cameras is asked about.
	 */
	private static final String HALL = "FHL0005";
	/**
	 * Not created in setUp: each test makes DCIM or this folder itself to decide whether saving
	 * can succeed.
	 */
	private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/camera");
	private VideoView video;
	private RtpPlayer player;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/** Logs bob in; his camera opens at once. */
	private void open() throws Exception {
		video = StandIns.videoView("bob", "bob456");
		player = StandIns.app().getCurrentPlayer();
		// The camera counts as open once the manager reports index 0 active.
		StandIns.waitFor(() -> StandIns.app().getConnectionManager().getActiveCameraIndex() == 0);
	}

	private void openPlaying() throws Exception {
		open();
		StandIns.waitFor(() -> player.firstFrameDecoded());
	}

	private void press(int button) {
		video.findViewById(button).performClick();
	}

	private int signalIcon() {
		ViewGroup topToolbar = video.findViewById(R.id.layout_topToolbar);
		// The signal icon is the top toolbar's last child, identified by the resource it was
		// created from; 0 when there is no drawable.
		ImageView signal = (ImageView) topToolbar.getChildAt(topToolbar.getChildCount() - 1);
		return signal.getDrawable() == null ? 0 : shadowOf(signal.getDrawable()).getCreatedFromResId();
	}

	/** The file of the last media-scan broadcast, or null. */
	private static File scanned() {
		List<Intent> sent = shadowOf(StandIns.app()).getBroadcastIntents();
		File last = null;
		// Keeps the last matching broadcast, so later saves replace earlier ones.
		for (Intent intent : sent) {
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
				last = new File(intent.getData().getPath());
			}
		}
		return last;
	}

	private static int invites() {
		// A rise in this count means the app asked the camera for the stream again.
		return Collections.frequency(StandIns.cameras.getRequestLog(), "INVITE " + HALL);
	}

	@Test
	public void thePictureReplacesTheWaitingTextAndTheSignalFollowsTheStream() throws Exception {
		open();
		TextView waiting = video.findViewById(R.id.txtWaiting);
		// The waiting text first shows OPENING_VIDEO and is cleared only once a frame is decoded.
		StandIns.waitFor(() -> waiting.getText().toString().startsWith(video.getString(R.string.OPENING_VIDEO)));
		StandIns.waitFor(() -> player.firstFrameDecoded() && waiting.getText().length() == 0);
		assertEquals(View.VISIBLE, video.findViewById(R.id.layout_bottomToolbar).getVisibility());
		StandIns.waitFor(() -> signalIcon() == R.drawable.wifi3);
	}

	@Test
	public void snapshotSavesAJpegForTheGallery() throws Exception {
		openPlaying();
		// Unmounted storage is refused at once, so the toast is asserted without waiting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		press(R.id.scrshot);
		assertEquals(video.getString(R.string.SD_CARD_NO_READY), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		press(R.id.scrshot); // no DCIM folder to write in
		String fail = video.getString(R.string.SCREENSHOT_FAIL);
		// This failure is reported later, so it is polled for.
		StandIns.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
		// Only DCIM is made here, yet the shot is expected inside DCIM/camera.
		camera.getParentFile().mkdir();
		press(R.id.scrshot);
		StandIns.waitFor(() -> scanned() != null && scanned().exists());
		File shot = scanned();
		assertEquals(camera, shot.getParentFile());
		assertTrue(shot.getName().matches("IMG-\\d{8}-\\d{6}\\.jpg"));
		byte[] jpeg = Files.readAllBytes(shot.toPath());
		// A JPEG starts with the bytes FF D8.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		assertEquals(640, BitmapFactory.decodeFile(shot.getPath()).getWidth());
	}

	@Test
	public void recordCountsDownAndSavesTheStream() throws Exception {
		openPlaying();
		camera.mkdirs();
		TextView countdown = video.findViewById(R.id.txtRecording);
		press(R.id.recordvideo);
		// The countdown shows 05:00 as soon as recording starts and must then reach 04:57.
		assertEquals("05:00", countdown.getText().toString());
		StandIns.waitFor(() -> countdown.getText().toString().equals("04:57"));
		// A second press stops recording, hides the countdown and announces the file to the media
		// scanner.
		press(R.id.recordvideo);
		assertEquals(View.INVISIBLE, countdown.getVisibility());
		File movie = scanned();
		assertEquals(camera, movie.getParentFile());
		assertTrue(movie.getName().matches("REC-\\d{8}-\\d{6}\\.mp4"));
		String written = new String(Files.readAllBytes(movie.toPath()), "ISO-8859-1");
		// The file must start with this header line and contain the two bytes V and 1.
		assertTrue(written.startsWith("REC 15 fps 640x480 codec 17\n"));
		assertTrue(written.contains("V\1"));
	}

	@Test
	public void listenTurnsTheCamerasAudioOnAndOff() throws Exception {
		openPlaying();
		press(R.id.audioplay);
		// Both the camera's audio input and the view's flag must be on before the player is
		// checked.
		StandIns.waitFor(() -> StandIns.cameras.getAudioInput(HALL) && video.audioMonitoringOpEnabled);
		assertTrue(player.audioIsPlaying());
		press(R.id.audioplay);
		StandIns.waitFor(() -> !StandIns.cameras.getAudioInput(HALL));
		assertFalse(player.audioIsPlaying());
	}

	@Test
	public void talkSendsTheMicrophoneToTheCamera() throws Exception {
		openPlaying();
		press(R.id.audiospeak);
		// More than three packets received shows the microphone is streaming, not a single stray
		// packet.
		StandIns.waitFor(() -> StandIns.cameras.getAudioPacketsReceived(HALL) > 3);
		press(R.id.audiospeak);
		assertFalse(player.audioIsTransferring());
	}

	@Test
	public void settingBoxesListenAndTalkLikeTheToolbar() throws Exception {
		openPlaying();
		// the screen takes events back when it is shown again
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().pause().resume().get();
		CheckBox audio = setting.findViewById(R.id.audioCheckBox);
		CheckBox speaking = setting.findViewById(R.id.speakingBox);
		audio.performClick();
		StandIns.waitFor(() -> StandIns.cameras.getAudioInput(HALL));
		speaking.performClick();
		StandIns.waitFor(() -> StandIns.cameras.getAudioPacketsReceived(HALL) > 3);
		speaking.performClick();
		assertFalse(player.audioIsTransferring());
		audio.performClick();
		StandIns.waitFor(() -> !StandIns.cameras.getAudioInput(HALL));
		assertFalse(player.audioIsPlaying());
	}

	@Test
	public void anAudioSettingThatCannotBeSentCanBeTriedAgain() throws Exception {
		StandIns.videoView("alice", "alice123"); // no camera open
		RtpPlayer player = StandIns.app().getCurrentPlayer();
		// Alice has no camera, so each change to the setting cannot be sent and shows a toast.
		CheckBox audio = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.audioCheckBox);
		ShadowToast.reset();
		audio.performClick();
		// The first click still starts local playback, and the second stops it again, so the box
		// can be tried again.
		StandIns.waitFor(() -> player.audioIsPlaying());
		audio.performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(player.audioIsPlaying());
	}

	/** Two fingers around (x, y) moving apart (or together) through these spans. */
	private void pinch(float x, float y, float... spans) {
		// Sends one finger down, a second finger down at the first span, moves through the other
		// spans, then both fingers up.
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(),
				new MotionEvent.PointerProperties() };
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The first finger starts where the first span puts it, so the second finger's arrival is
		// the pinch's starting distance.
		at[0].x = x - spans[0] / 2;
		at[0].y = at[1].y = y;
		video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0].x, y, 0));
		for (int i = 0; i < spans.length; i++) {
			at[0].x = x - spans[i] / 2;
			at[1].x = x + spans[i] / 2;
			// Only the first step is ACTION_POINTER_DOWN for pointer index 1; the later steps are
			// moves.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
					: MotionEvent.ACTION_MOVE;
			video.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The second finger is lifted before the first, matching the order of a real two-finger
		// release.
		video.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_POINTER_UP
				| 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, at[0].x, y, 0));
	}

	@Test
	public void pinchZoomsBetweenOnceAndTwice() throws Exception {
		openPlaying();
		ShadowRtpPlayer renderer = Shadow.extract(player);
		// Spans grow from 200 to 480, 2.4 times, but the scale ends at 2; the x offset of -160
		// equals 160 × (1 − 2).
		pinch(160, 200, 200, 240, 480);
		assertEquals(2, renderer.getScreenScale(), 0);
		assertArrayEquals(new int[] { -160, -(RtpPlayer.height - 200) }, renderer.getScreenOffset());
		// Shrinking from 600 to 250 would go below 1, so the scale ends at 1 and both offsets
		// return to 0.
		pinch(160, 200, 600, 560, 250);
		assertEquals(1, renderer.getScreenScale(), 0);
		assertArrayEquals(new int[] { 0, 0 }, renderer.getScreenOffset());
	}

	@Test
	public void noVideoFor5SecondsReconnects() throws Exception {
		// With the stream held, no frame is decoded and the signal drops to wifi0 until the app
		// requests the stream again.
		StandIns.cameras.holdStream(HALL, true);
		open();
		// Counted before waiting, so any later INVITE raises the count above it.
		int invited = invites();
		StandIns.waitFor(() -> signalIcon() == R.drawable.wifi0);
		assertFalse(player.firstFrameDecoded());
		StandIns.waitFor(() -> invites() > invited);
		StandIns.waitFor(() -> player.firstFrameDecoded() && signalIcon() == R.drawable.wifi3);
	}

	@Test
	public void aFullBufferOffersALowerFrameRate() throws Exception {
		openPlaying();
		// A burst of 45 should fill the buffer; accepting the VIDEO_BUFFER_OVERFLOW dialog must
		// set the camera's frame rate to 10.
		StandIns.cameras.sendBurst(HALL, 45);
		String overflow = video.getString(R.string.VIDEO_BUFFER_OVERFLOW);
		StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& overflow.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> StandIns.cameras.getFramerate(HALL) == 10);
	}

	@Test
	public void aTakenVideoPortFailsTheOpening() throws Exception {
		video = StandIns.videoView("bob", "bob456");
		ConnectionManager manager = StandIns.app().getConnectionManager();
		// Waits until the port is known, then binds it here; try-with-resources frees it after the
		// OPEN_CAMERA_FAIL dialog appears.
		StandIns.waitFor(() -> manager.getLocalVideoPort() != 0);
		try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress("127.0.0.1", manager.getLocalVideoPort()))) {
			String fail = video.getString(R.string.OPEN_CAMERA_FAIL);
			StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& fail.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		}
	}

	@Test
	public void recordingFailsWithoutTheFolderOrWithoutFrames() throws Exception {
		// The stream is held, so no frames ever arrive.
		StandIns.cameras.holdStream(HALL, true);
		open();
		String fail = video.getString(R.string.RECORD_VIDEO_FAIL);
		press(R.id.recordvideo);
		// Without the folder, recording fails at once with a toast.
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
		camera.mkdirs();
		press(R.id.recordvideo);
		// With the folder, recording starts even though no frame has come yet.
		StandIns.waitFor(() -> player.videoIsRecording());
		// The reset stops the earlier toast from matching; stopping with no frames recorded must
		// fail again.
		ShadowToast.reset();
		press(R.id.recordvideo);
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
	}
}
