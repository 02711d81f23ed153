/*
 * Callbacks a screen implements to receive camera state, alarm, error and message-success events
 * as controller.
 */
package uk.co.tallatro.www.TallatroHD;

public interface UIControllerInterface {
	public void onCameraOpened();
	public void onCameraClosed();
	public void onCameraParameterChanged();
	public void onGetAlarmEvent();
	public void onGetAlarmConfig();
	public void onReceiveError(int errorCode);
	public void onMessageSuccess();
}
