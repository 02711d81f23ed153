package uk.co.tallatro.www.TallatroHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	@Test
	public void theOnlyCameraOpensAtOnce() throws Exception {
		VideoView video = StandIns.videoView("bob", "bob456");
		ConnectionManager manager = StandIns.app().getConnectionManager();
		StandIns.waitFor(() -> manager.getActiveCameraIndex() == 0);
		assertEquals(1, StandIns.cameras.getActiveCallCount("FHL0005"));
		assertEquals(View.VISIBLE, video.findViewById(R.id.layout_bottomToolbar).getVisibility());
	}
}
