package player;

import android.content.Context;

/**
 * Picks the player for this device.
 */
public class PlayerAdapter {
	/**
	 * Every device gets an RtpPlayer; the context is passed straight through.
	 */
	public static RtpPlayer matchPlayer(Context context) {
		return new RtpPlayer(context);
	}
}
