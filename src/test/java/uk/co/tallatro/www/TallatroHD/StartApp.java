package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import globalconfig.GlobalConfig;

import standin.CameraLan;
import standin.CameraServer;
import standin.PlatformServer;

/**
 * Starts the app under Robolectric, its host here: the stand-ins first, then the manifest's
 * launcher activity, and saves a PNG of the screen it shows (target/screen.png, or -Dscreen=FILE).
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CameraLan lan = CameraLan.start();
		LocalSettingOp.setDestinationIp("127.0.0.1");
		CameraServer cameras = CameraServer.start(0);
		PlatformServer platform = PlatformServer.start(0, cameras.getSipHost(), cameras.getSipPort());
		GlobalConfig.platformUrl = platform.getUrl();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is resolved by name from the launch intent, so the run follows whatever the
		// manifest declares as launcher.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		View screen = activity.getWindow().getDecorView();
		// Measuring and laying out at exactly 480 by 800 gives the drawing a fixed size, whatever
		// display Robolectric reports.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// The NATIVE graphics mode on the class is what makes this draw produce real pixels.
		screen.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screen", "target/screen.png"));
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so Android ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file.getAbsolutePath());
		lan.stop();
		platform.stop();
		cameras.stop();
	}
}
