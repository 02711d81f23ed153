/*
 * Uses Robolectric to check that the package's launch intent opens IPCDemo, that tapping login
 * with an empty user name gives the USER_NAME_EMPTY toast, and that building a second IPCDemo from
 * the same intent leaves the application's ConnectionManager as the very same instance.
 */
package uk.co.tallatro.www.TallatroHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IPCDemoTest {

	@Test
	public void launcherIsLoginScreenAndEmptyNameIsRefused() {
		// The launch intent comes from the package manager, so this fails if the manifest's
		// launcher entry stops pointing at IPCDemo.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(IPCDemo.class.getName(), launch.getComponent().getClassName());
		IPCDemo activity = Robolectric.buildActivity(IPCDemo.class, launch).setup().get();
		((EditText) activity.findViewById(R.id.user_name_view)).setText("");
		activity.findViewById(R.id.login_button).performClick();
		assertEquals(activity.getString(R.string.USER_NAME_EMPTY), ShadowToast.getTextOfLatestToast());
		// a login screen made again (recreated by the system) keeps the application's manager
		ConnectionManager manager = ((IPCData) RuntimeEnvironment.getApplication()).getConnectionManager();
		Robolectric.buildActivity(IPCDemo.class, launch).setup();
		// assertSame compares identity, so a new manager that is merely equal would still fail
		// here.
		assertSame(manager, ((IPCData) RuntimeEnvironment.getApplication()).getConnectionManager());
	}
}
