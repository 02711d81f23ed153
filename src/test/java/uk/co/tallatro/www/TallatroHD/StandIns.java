package uk.co.tallatro.www.TallatroHD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import globalconfig.GlobalConfig;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CameraServer;
import standin.PlatformServer;

/** What the screen tests share: the stand-ins and the steps a user takes to reach a screen. */
final class StandIns {
	static PlatformServer platform;
	static CameraServer cameras;

	static void start() throws Exception {
		// Port 0 takes a free port; the platform is told where the cameras' SIP endpoint listens.
		cameras = CameraServer.start(0);
		platform = PlatformServer.start(0, cameras.getSipHost(), cameras.getSipPort());
		GlobalConfig.platformUrl = platform.getUrl();
	}

	static void stop() {
		IPCData app = app();
		// The screen stops first, then the connection, then the servers, so nothing still running
		// calls a server that is gone.
		endScreen(app);
		if (app.getConnectionManager() != null) {
			app.getConnectionManager().unInit();
		}
		platform.stop();
		cameras.stop();
	}

	/** Stops the player and the last screen's timers, which a real run loses with the process on exit. */
	private static void endScreen(IPCData app) {
		if (app.getCurrentPlayer() != null) {
			app.getCurrentPlayer().stopPlayVideo();
		}
		// Every Timer field is found by type, so a new timer on VideoView is cancelled without
		// changing this.
		for (Field field : VideoView.class.getDeclaredFields()) {
			if (field.getType() == Timer.class && VideoView.instance != null) {
				try {
					field.setAccessible(true);
					Timer timer = (Timer) field.get(VideoView.instance);
					if (timer != null) {
						timer.cancel();
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms is about ten seconds; the last idle and check let a condition met
		// during the final sleep pass.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Assert.assertTrue("timed out", condition.call());
	}

	static IPCDemo loginScreen() {
		return Robolectric.buildActivity(IPCDemo.class).setup().get();
	}

	/** Logs in from the login screen and returns the intent it starts (VideoView's). */
	static Intent logIn(IPCDemo login, String user, String password) throws Exception {
		((EditText) login.findViewById(R.id.user_name_view)).setText(user);
		((EditText) login.findViewById(R.id.password_view)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		final Activity screen = login;
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	static VideoView videoView(String user, String password) throws Exception {
		Intent intent = logIn(loginScreen(), user, password);
		// A refused login starts no screen, so waitFor in logIn times out before this.
		Assert.assertEquals(VideoView.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(VideoView.class, intent).setup().get();
	}

	static IPCData app() {
		return (IPCData) RuntimeEnvironment.getApplication();
	}
}
