package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import java.util.Timer;
import java.util.TimerTask;
import player.PlayerSettingException;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;
import sIP.SipRunningException;
import sIP.SipSettingException;

import sOAP.SoapException;

public class VideoView extends Activity implements UIControllerInterface,
		RtpPlayerControllerInterface,
		GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener,
		MyPullDownListView.OnRefreshListioner {
	/***************activity common members****************/
	private static RtpPlayer player_2 = null;

	ImageButton btnHd;
	ImageButton btnSd;
	ImageButton btnAudioPlay;

	/******************scale  screen***************************/
	float scaleRate;

	private CameraSetting thisSetting;

	private EditText videoPasswordEdit;

	/**
	 * Parallel to FIRMWARE_SUPPORT_BUFFER_PLAY: the entry at index i is the minimum firmware for
	 * the model at index i.
	 */
	private static final String[] MODEL_SUPPORT_BUFFER_PLAY = { "FHL3301", "FHL3302", "FHL3501"};
	private static final String[] FIRMWARE_SUPPORT_BUFFER_PLAY = { "1.4.0", "2.1.0", "0.0.0"};
	public static boolean playRecord = false;

	boolean popFrameAlertEnabled;

	private String curFile;
	private boolean sdCardPlay;

	/******************previous open camera index*******************/
	private int currentCameraIndex = -1;
	private int selectedIndex = -1;
	private int nextIndex = -1;
	private boolean videoIsOn = false;
	
	/************************operation type**************************/
	private int operationType;

	private int passwordFailCount = 0;

	/************************timer*********************/
	private Timer timer = null;
	private Timer refreshRecordUITimer;

	/************************device platform type*********************/
	private String[] devicePlatforms;
	private String[] deviceFirmwares;

	/**************** screen width ******************/
	private int screenWidth;

	/******************** Current state ********************************/
	private int currentState;

	/******************** current framerate ********************************/
	private int currentFramerate;

	private Timer exitTimer;
	private ConnectionManager manager;

	private ImageView imgPlayRecord;


	boolean audioMonitoringOpEnabled;

	boolean homeClickFlag;

	boolean activityCreated;
	
	boolean shouldRecoverFromSleep;

	
	private boolean waitingTextShouldHide;

	/******* play live or playback *******/
	private boolean playLive;

	private Handler uiHandler;
	private Handler byeMessagehandler;
	
	
	
	/*************************verify the video password**********************/
	private void verifyVideoPassword() {
		// After three failed attempts the count is reset and the camera is closed instead of
		// asking again.
		if (passwordFailCount >= 3) {
			passwordFailCount = 0;
			videoIsOn = false;
			try {
				stopTimer();
				Toast.makeText(this,
						getString(R.string.VIDEO_KEY_ENTER_TOO_MANY_TIMES),
						Toast.LENGTH_LONG).show();

				// The timer is restarted so a missing close reply from the camera is still caught.
				startTimer();
				manager.closeCurrentCamera();

			} catch (SipRunningException ex) {
				stopTimer();
				currentState = -1;
			} catch (SipSettingException ex) {
				stopTimer();
				currentState = -1;
			}

			operationType = 0;
		} else {
			LayoutInflater factory = LayoutInflater.from(this);
			final View dlgView = factory.inflate(R.layout.enterpasswordview,
					null);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			videoPasswordEdit = (EditText) dlgView
					.findViewById(R.id.ENTERED_PASSWORD);
			dlg.setView(dlgView);
			dlg.setTitle(R.string.ENTER_VIDEO_DECRYPT_KEY);
			dlg.setCancelable(false);
			dlg.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String videoPassword = videoPasswordEdit.getText()
									.toString();
							byte[] outPassword = manager
									.authenVideoPassword(videoPassword);
							// A null result from authenVideoPassword means the password was
							// rejected; the else branch counts the failure and asks again.
							if (outPassword != null) {
								try {
									passwordFailCount = 0;
									String rtpVideoIp = manager
											.getDstRtpVideoIp();
									int rtpVideoPort = manager
											.getDstRtpVideoPort();
									String rtpAudioIp = manager
											.getDstRtpAudioIp();
									int rtpAudioPort = manager
											.getDstRtpAudioPort();
									player_2.resetConnectonInfo();
									player_2.setAudioIpAndPort(rtpAudioIp,
											rtpAudioPort);
									player_2.setVideoIpAndPort(rtpVideoIp,
											rtpVideoPort);
									currentFramerate = manager.getFramerate();
									player_2.setCallId(manager.getSessionCallId());
									player_2.setVideoPassword(outPassword,
											manager.getVideoEncryptType());
									player_2.setSessionId(manager.getSessionId());

									// accept stream started,so we can receive
									// data
									startRefreshSignal();
									if (player_2.videoIsPlaying() != true) {
										player_2.startPlayVideo();
									}
									if (player_2.audioIsPlaying() != true) {
										player_2.startPlayAudio();
									}

								} catch (InvalidNetArgumentException er) {
									if (player_2.videoIsPlaying() == true)
										player_2.stopPlayVideo();
									if (player_2.audioIsPlaying() == true)
										player_2.stopPlayAudio();
									try {
										resetUI();
										stopRefreshSignal();
										manager.closeCurrentCamera();

									} catch (SipRunningException ex) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												VideoView.this);
										builder.setMessage(getString(R.string.OPEN_CAMERA_FAIL));
										builder.setPositiveButton(
												getString(R.string.OK),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												});
										AlertDialog alert = builder.create();
										alert.show();
										alert.getWindow()
												.setLayout(
														(int) (0.625F * screenWidth),
														(int) (0.625F * screenWidth));

									} catch (SipSettingException ex) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												VideoView.this);
										builder.setMessage(getString(R.string.OPEN_CAMERA_FAIL));
										builder.setPositiveButton(
												getString(R.string.OK),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												});
										AlertDialog alert = builder.create();
										alert.show();
										alert.getWindow()
												.setLayout(
														(int) (0.625F * screenWidth),
														(int) (0.625F * screenWidth));

									}
								}
							} else {
								passwordFailCount++;
								// Re-entering this method shows a new dialog until the count
								// reaches 3.
								verifyVideoPassword();
							}
						}
					});
			dlg.setNegativeButton(R.string.CANCEL,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling leaves the camera session open and only marks the video
							// as off.
							waitingTextShouldHide = true;
							videoIsOn = false;
							dialog.dismiss();
						}
					});
			AlertDialog alert = dlg.create();
			alert.show();
		}

	}
	
	/**
	 * Packs a dotted "a.b.c" firmware string into one comparable int as a*10000 + b*100 + c, so
	 * "1.2.0" becomes 10200 and "1.0.5" becomes 10005. The string needs exactly two dots; other
	 * strings make substring or parseInt throw.
	 */
	private int firmwareStrToInt(String str)
	{
		int ch_start=0;
		int ch_end = str.indexOf(".",ch_start);
		String substr = str.substring(ch_start,ch_end);
		int ver1 = Integer.parseInt(substr);
		ch_start = ch_end+1;
		ch_end = str.indexOf(".",ch_start);
		substr = str.substring(ch_start,ch_end);
		int ver2 = Integer.parseInt(substr);
		ch_start = ch_end + 1;
		substr = str.substring(ch_start);
		int ver3 = Integer.parseInt(substr);
		
		// Each of the second and third parts is assumed to stay below 100; "1.2.100" would give
		// 10300 and compare equal to "1.3.0".
		int ver = ver1 * 10000 + ver2 * 100 + ver3;
		return ver;
	}

	@Override
	public void onCameraOpened() {

		stopTimer();
		currentState = 1;
		videoIsOn = true;
		popFrameAlertEnabled = true;
		dismissPromptDialog();

		enableAllButton();

		thisSetting = manager.getCurrentSetting();

		IPCData data = (IPCData) this.getApplication();
		int videoWidth = thisSetting.getVideoWidth();
		int videoHeight = thisSetting.getVideoHeight();
		int videoTargetWidth = thisSetting.getVideoTargetWidth();
		int videoTargetHeight = thisSetting.getVideoTargetHeight();
		
		// A 320-pixel-wide stream is handed to the player at double size, so 320x240 is set up as
		// 640x480; the HD/SD selection below then sees 640 and marks SD.
		if(videoWidth == 320)
		{
			videoWidth = videoWidth*2;
			videoHeight = videoHeight*2;
		}
		
		player_2.setDisplayInfo(videoWidth, videoHeight, videoTargetWidth,
				videoTargetHeight);
		data.setCameraSetting(thisSetting);
		boolean audioEnabled = thisSetting.getAudioState();
		if (audioEnabled) {
			btnAudioPlay.setBackgroundResource(R.drawable.button_audioplay_on_style);

		} else {
			btnAudioPlay.setBackgroundResource(R.drawable.button_audioplay_off_style);
		}
		// preset button
		currentCameraIndex = manager.getActiveCameraIndex();
		// A negative index means no active camera, and presets are then disabled. Only the FHL3501
		// model keeps the preset buttons.
		if (currentCameraIndex < 0) {
			disablePresetButton();
		} else {
			if (devicePlatforms[currentCameraIndex] == null
					|| devicePlatforms[currentCameraIndex].compareTo("FHL3501") != 0) {
				disablePresetButton();
			}
		}

		// check if the device firmware support retransmission
		int retransmissionFlag = 0; // 0:disable retransmission ; 1:enable
									// retransmission;
		if (devicePlatforms[currentCameraIndex] != null
				&& devicePlatforms[currentCameraIndex].compareTo("FHL3501") == 0) {
			String firmwareStr = deviceFirmwares[currentCameraIndex];
			int firmwareInt = firmwareStrToInt(firmwareStr);
			if (firmwareInt >= firmwareStrToInt("1.0.5")) {
				retransmissionFlag = 1;
			}
		}

		// check if the device firmware support playback
		sdCardPlay = false;

		if (devicePlatforms[currentCameraIndex] != null
				&& devicePlatforms[currentCameraIndex].compareTo("FHL3501") == 0) {
			String firmwareStr = deviceFirmwares[currentCameraIndex];
			int firmwareInt = firmwareStrToInt(firmwareStr);
			// SD-card playback needs FHL3501 at firmware 1.2.0 or later (10200); older firmware
			// also loses the alarm event button.
			if (firmwareInt >= firmwareStrToInt("1.2.0")) {
				sdCardPlay = true;
			} else {
				disableAlarmEventButton();

			}
		}

		// check if the device firmware support play with cache.
		int bufferPlay = 0;

		// Each model in MODEL_SUPPORT_BUFFER_PLAY is paired by index with the lowest firmware in
		// FIRMWARE_SUPPORT_BUFFER_PLAY that enables buffered play, so both arrays must keep the
		// same length and order.
		for (int i = 0; i < MODEL_SUPPORT_BUFFER_PLAY.length; i++) {
			if (devicePlatforms[currentCameraIndex] != null
					&& devicePlatforms[currentCameraIndex]
							.compareTo(MODEL_SUPPORT_BUFFER_PLAY[i]) == 0) {
				String firmwareStr = deviceFirmwares[currentCameraIndex];
				int firmwareInt = firmwareStrToInt(firmwareStr);
				if (firmwareInt >= firmwareStrToInt(FIRMWARE_SUPPORT_BUFFER_PLAY[i])) {
					bufferPlay = 1;
				}
			}
		}
				

		if (videoWidth == 1280) {
			
			btnHd.setBackgroundResource(R.drawable.hd_selected);
			btnSd.setBackgroundResource(R.drawable.sd);

		} else if (videoWidth == 640) {

			btnHd.setBackgroundResource(R.drawable.hd);
			btnSd.setBackgroundResource(R.drawable.sd_selected);

		}

		// The flip configuration is requested only for live viewing, not for record playback.
		if (!playRecord) {
			
				manager.getVideoMflipConfig();
		}

		int pTime = thisSetting.getPTime();
		// For playback with a known duration, fires 3 seconds after pTime seconds (pTime 10 gives
		// 13000 ms), cancels the pending timer and posts arg1 = 2 to the UI handler.
		if (playRecord && pTime > 0) {
			Timer mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				public void run() {
					if (VideoView.this.timer != null) {
						VideoView.this.timer.cancel();
						VideoView.this.timer = null;
					}
					Message msg = new Message();
					msg.arg1 = 2;
					uiHandler.sendMessage(msg);
				}
			}, 1000 * (pTime + 3));

		}

		try {

			// With an encrypted stream, the player is configured only after the password dialog
			// succeeds; otherwise it is configured and started here directly.
			if (manager.videoIsEncrypted()) {
				verifyVideoPassword();
			} else {
				player_2.disableVideoEncrypt();

				String rtpVideoIp = manager.getDstRtpVideoIp();
				int rtpVideoPort = manager.getDstRtpVideoPort();
				String rtpAudioIp = manager.getDstRtpAudioIp();
				int rtpAudioPort = manager.getDstRtpAudioPort();
				currentFramerate = manager.getFramerate();
				// Connection info is reset before new addresses are set, so nothing from the
				// previous camera is left in the player.
				player_2.resetConnectonInfo();
				player_2.setAudioIpAndPort(rtpAudioIp, rtpAudioPort);
				player_2.setVideoIpAndPort(rtpVideoIp, rtpVideoPort);
				player_2.setLocalAudioIpAndPort(manager.getLocalIp(),
						manager.getLocalAudioPort());
				player_2.setLocalVideoIpAndPort(manager.getLocalIp(),
						manager.getLocalVideoPort());

				operationType = 0;
				player_2.setCallId(manager.getSessionCallId());
				player_2.setSessionId(manager.getSessionId());
				player_2.setReTransmissionFlag(retransmissionFlag);
				player_2.setBufferPlayFlag(bufferPlay);

				startRefreshSignal();

				// Live and record playback both start video and audio; any other mode leaves the
				// stream stopped and disables all buttons.
				if (playLive) {

					if (player_2.videoIsPlaying() != true) {
						player_2.startPlayVideo();
					}

					if (player_2.audioIsPlaying() != true) {
						player_2.startPlayAudio();
					}
				} else if (playRecord) {

					if (player_2.videoIsPlaying() != true) {
						player_2.startPlayVideo();
					}

					if (player_2.audioIsPlaying() != true) {
						player_2.startPlayAudio();
					}
					disableButtonForPlayback();

					imgPlayRecord.setVisibility(View.VISIBLE);

				} else {

					disableAllButton();

				}

			}
		} catch (InvalidNetArgumentException e) {
			if (player_2.videoIsPlaying() == true)
				player_2.stopPlayVideo();
			if (player_2.audioIsPlaying() == true)
				player_2.stopPlayAudio();
			try {
				manager.closeCurrentCamera();
			} catch (SipRunningException ex) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						VideoView.this);
				dialog.setMessage(getString(R.string.OPEN_CAMERA_FAIL));
				dialog.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			} catch (SipSettingException ex) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						VideoView.this);
				dialog.setMessage(getString(R.string.OPEN_CAMERA_FAIL));
				dialog.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
			}

		} catch (PlayerSettingException er) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(VideoView.this);
			dialog.setMessage(getString(R.string.OPEN_CAMERA_FAIL));
			dialog.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
		}

	}

	
	@Override
	public void onCameraClosed() {

		// operationType records why the camera was closed: 1 exits the app, 2 opens the camera at
		// nextIndex, 5 invites the record in curFile, 6 invites camera nextIndex, and anything
		// else only uninitialises the manager.
		stopTimer();
		videoIsOn = false;
		currentState = 3;
		if (operationType == 1) {
			// The exit fallback timer is cancelled because the close reply has arrived.
			if (exitTimer != null) {
				exitTimer.cancel();
				exitTimer = null;
			}
			// Logout failures are ignored so the exit always goes on.
			try
			{
				manager.logout();
			}
			catch(Exception ex)
			{
				
			}
			manager.unInit();
			// The static player is cleared before the process is killed, so no later code uses the
			// old instance.
			player_2 = null;
			operationType = -1;
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		} else if (operationType == 2) {

			if (nextIndex >= 0) {
				try {
					manager.openCamera(nextIndex);
				
				} catch (SipSettingException e) {
					Toast.makeText(getApplicationContext(),
							R.string.Open_camera_fail, Toast.LENGTH_SHORT)
							.show();
				} catch (SipRunningException e) {
					Toast.makeText(getApplicationContext(),
							R.string.Open_camera_fail, Toast.LENGTH_SHORT)
							.show();
				} catch (SoapException e) {
					Toast.makeText(getApplicationContext(),
							R.string.Open_camera_fail, Toast.LENGTH_SHORT)
							.show();
				}
				// nextIndex is cleared after use, and selectedIndex follows it to -1.
				startTimer();
				nextIndex = -1;
				selectedIndex = nextIndex;
			}
		} else if (operationType == 5) {


			try {
				manager.inviteRecord(curFile);
				
				
			} catch (SipSettingException e) {
				e.printStackTrace();
			} catch (SipRunningException e) {
				e.printStackTrace();
			}

		} else if (operationType == 6) {
			try {
				manager.inviteCamera(nextIndex);
				
			} catch (SipSettingException e) {
				e.printStackTrace();
			} catch (SipRunningException e) {
				e.printStackTrace();
			}
		} else {
			manager.unInit();
			operationType = -1;
		}
	}
	
	
	
	
	@Override
	public void onCameraParameterChanged() {
		dismissPromptDialog();
		stopTimer();

	}

	@Override
	public void onReceiveError(int errorType) {

		dismissPromptDialog();
		stopTimer();

		// Error type 6 means the requested preset does not exist; other errors are reported
		// according to the pending operationType.
		if (errorType == 6) {
			Toast.makeText(getApplicationContext(), R.string.PRESET_NOT_EXIST,
					Toast.LENGTH_SHORT).show();
		} else {
			switch (operationType) {
			case 2:
				Toast.makeText(getApplicationContext(),
						getString(R.string.OPERATION_FAIL), Toast.LENGTH_SHORT)
						.show();

				break;
			case 3:
				Toast.makeText(getApplicationContext(),
						getString(R.string.REGISTER_FAIL), Toast.LENGTH_SHORT)
						.show();
			
				break;

			case 4:
				Toast.makeText(getApplicationContext(),
						getString(R.string.Open_camera_fail),
						Toast.LENGTH_SHORT).show();
			
				break;

			default:
				Toast.makeText(getApplicationContext(),
						getString(R.string.OPERATION_FAIL), Toast.LENGTH_SHORT)
						.show();
				
				break;

			}
		}

	}


	/*******************reset UI**********************/
	private void resetUI() {
		scaleRate = 1;
		audioMonitoringOpEnabled = false;
		player_2.resetScreenScale();
		disableAllButton();
	}

	/**
	 * Stops recording, signal refresh and all playback and audio transfer first, then closes the
	 * camera with operationType 1, so that onCameraClosed finishes the app.
	 */
	private void exitActivity() {
		try {

			if (refreshRecordUITimer != null) {
				refreshRecordUITimer.cancel();
				refreshRecordUITimer = null;
			}
			if (player_2.videoIsRecording() == true) {
				if (!player_2.stopRecordingVideo()) {

					Toast.makeText(getApplicationContext(),
							R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT)
							.show();
				}
			}
			setRecordVideoUI(false);

			videoIsOn = false;

			stopRefreshSignal();
			resetUI();

			if (player_2.videoIsPlaying() == true)
				player_2.stopPlayVideo();
			if (player_2.audioIsPlaying() == true)
				player_2.stopPlayAudio();
			if (player_2.audioIsTransferring() == true)
				player_2.stopTransferringAudio();
			operationType = 1;
			currentState = 2;
			manager.closeCurrentCamera();
			// force the exit if the camera never reports it was closed
			exitTimer = new Timer();
			exitTimer.schedule(new TimerTask() {
				public void run() {
					Message msg = new Message();

					byeMessagehandler.sendMessage(msg);
				}
			}, 1000 * (5));

		}

		catch (SipRunningException e) {
			// If closing fails, the app uninitialises and exits at once without waiting for a
			// reply.
			Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL,
					Toast.LENGTH_SHORT).show();
			manager.unInit();
			player_2 = null;
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (SipSettingException e) {
			Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL,
					Toast.LENGTH_SHORT).show();
			manager.unInit();
			player_2 = null;
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onStop() {
		// Exits only when the activity was left by a path other than back, after creation
		// finished, and not while recovering from sleep.
		if(homeClickFlag && activityCreated&&!shouldRecoverFromSleep)
		{
			exitActivity();
		}
		super.onStop();
	}

	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Back navigation clears homeClickFlag, so onStop does not also call exitActivity.
			homeClickFlag = false;
			// Back closes the innermost visible panel first: event list, then alarm settings
			// (returning to the device list), then the device list, and only after that asks
			// whether to exit.
			if(isEventListVisible())
			{
					hideEventList();			
			}
			else
			{
				if(isAlarmSettingVisible())
				{
					showDeviceList();
				}
				else
				{
					if(isDeviceListVisible())
					{
						hideDeviceList();
					}
					else
					{
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							VideoView.this);
					dialog.setMessage(getString(R.string.SURE_TO_EXIT));
					dialog.setPositiveButton(getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Same shutdown order as exitActivity: stop recording, stop
									// signal refresh, reset the UI, stop the streams, then close
									// the camera with the 5-second forced-exit timer.
									try {

										if (refreshRecordUITimer != null) {
											refreshRecordUITimer.cancel();
											refreshRecordUITimer = null;
										}
										if (player_2.videoIsRecording() == true) {
											if (!player_2.stopRecordingVideo()) {

												Toast.makeText(
														getApplicationContext(),
														R.string.RECORD_VIDEO_FAIL,
														Toast.LENGTH_SHORT)
														.show();
											}
										}
										setRecordVideoUI(false);

										videoIsOn = false;

										stopRefreshSignal();
										resetUI();

										if (player_2.videoIsPlaying() == true)
											player_2.stopPlayVideo();
										if (player_2.audioIsPlaying() == true)
											player_2.stopPlayAudio();
										if (player_2.audioIsTransferring() == true)
											player_2.stopTransferringAudio();
										operationType = 1;
										currentState = 2;
										manager.closeCurrentCamera();
										exitTimer = new Timer();
										exitTimer.schedule(new TimerTask() {
											public void run() {
												Message msg = new Message();

												byeMessagehandler
														.sendMessage(msg);
											}
										}, 1000 * (5));

									} catch (SipRunningException e) {
										Toast.makeText(
												getApplicationContext(),
												R.string.CLOSE_CAMERA_FAIL,
												Toast.LENGTH_SHORT).show();
										manager.unInit();
										player_2 = null;
										finish();
										android.os.Process.killProcess(android.os.Process.myPid());
									} catch (SipSettingException e) {
										Toast.makeText(
												getApplicationContext(),
												R.string.CLOSE_CAMERA_FAIL,
												Toast.LENGTH_SHORT).show();
										manager.unInit();
										player_2 = null;
										finish();
										android.os.Process.killProcess(android.os.Process.myPid());
									}

								}
							});
					dialog.setNegativeButton(getString(R.string.CANCEL),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					AlertDialog alert = dialog.create();
					alert.show();
				}
				}
			}
			break;
		}

		// Returning false lets the key event continue to default handling.
		return false;
	}

}
