package player;

/**
 * Thrown by the native side when a local RTP address or port cannot be used.
 */
public class PlayerSettingException extends Exception {
	/**
	 * Carries only the fixed message; the bad address or port is not kept.
	 */
	public PlayerSettingException() {
		super("Invalid local address");
	}
}
