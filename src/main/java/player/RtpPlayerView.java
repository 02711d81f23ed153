/*
 * Plain GLSurfaceView that RtpPlayer builds and renders itself into.
 */
package player;

import android.content.Context;
import android.opengl.GLSurfaceView;

class RtpPlayerView extends GLSurfaceView {

	public RtpPlayerView(Context context) {
	    super(context);
    }
}
