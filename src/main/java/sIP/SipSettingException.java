package sIP;

/**
 * A SIP request could not be built or set up; the code tells which step failed.
 */
public class SipSettingException extends Exception {
	private final int errorCode;

	/**
	 * ConnectionManager uses code 0 when the local address toward the SIP server cannot be found.
	 */
	public SipSettingException(int errCode) {
		super("SIP setting failed: " + errCode);
		errorCode = errCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
