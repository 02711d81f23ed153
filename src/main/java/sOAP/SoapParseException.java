package sOAP;

/**
 * A platform reply that is not the SOAP envelope SoapRegisterParser expects.
 */
public class SoapParseException extends Exception {
	/**
	 * Raised for register-style replies; device-list replies raise SoapException instead.
	 */
	public SoapParseException() {
		super("Invalid SOAP reply");
	}
}
