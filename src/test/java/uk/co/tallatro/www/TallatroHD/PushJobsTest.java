package uk.co.tallatro.www.TallatroHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/** Taps a camera's arrow in the device list; its alarm settings load from the camera. */
	private static CheckBox openAlarmSettings(VideoView video, int row) throws Exception {
		ListView list = (ListView) video.findViewById(R.id.listDeviceList);
		// getChildAt works on rows the list has laid out, which setup has already done for these
		// screens.
		list.getChildAt(row).findViewById(R.id.imgBtnAlarmSetting).performClick();
		View settings = video.findViewById(R.id.layout_alramSetting);
		// The settings are read from the camera before the panel shows, so the test waits for it
		// to become visible.
		StandIns.waitFor(() -> settings.getVisibility() == View.VISIBLE);
		return (CheckBox) settings.findViewById(R.id.checkBoxPushSwitch);
	}

	@Test
	public void pushSwitchSetsTheTagAndIsKeptPerUser() throws Exception {
		VideoView video = StandIns.videoView("alice", "alice123");
		CheckBox push = openAlarmSettings(video, 0);
		assertTrue(push.isEnabled());
		// Push starts off for this camera.
		assertFalse(push.isChecked());
		push.performClick();
		video.findViewById(R.id.btnAlarmSettingDone).performClick();
		View deviceList = video.findViewById(R.id.layout_devicelist);
		StandIns.waitFor(() -> JPushInterface.getTags().contains("FHL0001") && deviceList.getVisibility() == View.VISIBLE
				&& video.getSharedPreferences("JPush_alice", Context.MODE_PRIVATE).getBoolean("FHL0001", false));
		// Any progress dialog shown while saving must be closed by the end.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Reopening reads the setting back, so the tick is seen to persist.
		assertTrue(openAlarmSettings(video, 0).isChecked());

		// another camera, while Front door is open: an FHL3301 has no push
		video.findViewById(R.id.imgBtnAlarmSettingBack).performClick();
		// Row 1's camera cannot take push, so its switch comes up disabled.
		assertFalse(openAlarmSettings(video, 1).isEnabled());
	}

	@Test
	public void openedAlarmNotificationLogsInAndSelectsTheCamera() throws Exception {
		ActivityController<IPCDemo> remembered = Robolectric.buildActivity(IPCDemo.class).setup();
		((EditText) remembered.get().findViewById(R.id.user_name_view)).setText("alice");
		((EditText) remembered.get().findViewById(R.id.password_view)).setText("alice123");
		remembered.get().findViewById(R.id.checkbox).performClick();
		// The pause saves the remembered name and password, which the notification path below
		// depends on.
		remembered.pause();

		// Broadcasts what the push SDK sends on an opened notification; idling the looper delivers
		// it to the app's receiver, which starts the login screen.
		JPushInterface.openNotification(StandIns.app(), "{\"sn\":\"FHL0002\"}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(StandIns.app()).getNextStartedActivity();
		assertEquals(IPCDemo.class.getName(), start.getComponent().getClassName());
		IPCDemo login = Robolectric.buildActivity(IPCDemo.class, start).setup().get();
		// With a login saved and a notification to handle, the login screen logs in by itself and
		// starts VideoView.
		StandIns.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		VideoView video = Robolectric.buildActivity(VideoView.class, shadowOf(login).getNextStartedActivity()).setup().get();
		ListView list = (ListView) video.findViewById(R.id.listDeviceList);
		assertEquals(View.VISIBLE, video.findViewById(R.id.layout_devicelist).getVisibility());
		// The camera named in the notification (row 1, FHL0002) gets white text; row 0 stays
		// black.
		assertEquals(Color.WHITE, ((TextView) list.getChildAt(1).findViewById(R.id.txtDeviceName)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) list.getChildAt(0).findViewById(R.id.txtDeviceName)).getCurrentTextColor());
	}
}
