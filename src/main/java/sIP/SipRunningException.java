package sIP;

/**
 * A SIP request could not be sent or run; the code tells which step failed.
 */
public class SipRunningException extends Exception {
	private final int errorCode;

	/**
	 * ConnectionManager throws code 0 when no camera is active or SIP is not registered.
	 */
	public SipRunningException(int errCode) {
		super("SIP operation failed: " + errCode);
		errorCode = errCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
