package player;

/**
 * Thrown by the native side when there is no room left for a recording.
 */
public class NoSpaceException extends Exception {
	/**
	 * Carries only the fixed message; no size or path is kept.
	 */
	public NoSpaceException() {
		super("No space left");
	}
}
