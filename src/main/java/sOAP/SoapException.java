package sOAP;

/**
 * A platform reply that is not the SOAP envelope SoapParser expects.
 */
public class SoapException extends Exception {
	/**
	 * ConnectionManager also throws this when the device list names no SIP server for a camera.
	 */
	public SoapException() {
		super("Invalid SOAP reply");
	}
}
