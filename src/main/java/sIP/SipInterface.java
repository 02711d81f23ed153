/*
 * Declares the events a SIP operation reports back: registration success, errors, call answers and
 * failures, in-call message results with or without a status, and out-of-call message results
 * split by kind.
 */
package sIP;

/**
 * Callbacks from SipOperation, made on the thread that created it.
 */
public interface SipInterface {
	public void onRegisterSuccess(String expires);
	public void onError(int errorCode);
	public void onCallAnswered();
	public void onCallFail();
	public void onCallMessageAnswered(String method);
	public void onCallMessageFail(int statusCode);
	public void onCallMessageFail();
	public void onCallTerminatedUnexpectedly();
	public void onMessageAnswered();
	public void onMessageAlarmEvent();
	public void onMessageGetAlarmConfig();
	public void onMessageFail();
}
