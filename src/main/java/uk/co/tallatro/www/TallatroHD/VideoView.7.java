package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.CaptureActivity;

import globalconfig.GlobalConfig;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import player.RtpPlayerControllerInterface;
import sIP.SipRunningException;
import sIP.SipSettingException;

public class VideoView extends Activity implements UIControllerInterface, RtpPlayerControllerInterface, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, MyPullDownListView.OnRefreshListioner {
	public static boolean playRecord = false;
	boolean audioMonitoringOpEnabled;
	boolean isSlip;
	boolean popFrameAlertEnabled;
	boolean isFrameAlertShown;
	private ProgressDialog promptDialog;
	private ConnectionManager manager;
	Timer frameAlertTimer;
	private Timer timer = null;
	private Timer refreshSignalTimer = null;
	private int currentState;
	private int operationType;
	private int currentFramerate;
	private static int alarmSetSucceeded;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private Handler messageHandler;
	private String serialNo;
	private String verifyNo;
	private EditText serialNoEdit;
	private EditText verifyNoEdit;
	boolean shouldRecoverFromSleep;
	Map<String, String> addCameraInfoMap;

	@Override
	public void onMessageSuccess() {
        // For operation 7 two success messages are expected; only the second closes the dialog and
        // shows the device list. The counter is static and is never reset here.
        if (operationType == 7) {
            alarmSetSucceeded++;
            if (alarmSetSucceeded == 2) {
                dismissPromptDialog();
                showDeviceList();
                return;
            }
        }
		dismissPromptDialog();
		audioMonitoringOpEnabled = true;
	}

	/**
	 * Any earlier timeout is cancelled first so only one is pending. After 10 s without
	 * cancellation the prompt is dismissed and a message with arg1 = 7 goes to the handler.
	 */
	private void startTimer() {
		stopTimer();

		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// This runs on the timer thread, not the UI thread.
				dismissPromptDialog();
                Message msg = new Message();
                msg.arg1 = 7;
                messageHandler.sendMessage(msg);
			}
		}, 10000L);
	}

	private void stopTimer() {
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
	}

	private void startRefreshSignal() {
	}

	private void stopRefreshSignal() {
		if (null != refreshSignalTimer) {
			refreshSignalTimer.cancel();
			refreshSignalTimer = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyguard is re-enabled whenever the activity leaves the foreground.
		if (null != mKeyguardLock) {
			mKeyguardLock.reenableKeyguard();
		}
	}

	/**
	 * Any open prompt is closed first so at most one is referenced and dismissable.
	 */
	private void displayPromptDialog() {
		if (null != promptDialog) {
			promptDialog.dismiss();
			promptDialog = null;
		}
		promptDialog = ProgressDialog.show(this, "", getString(R.string.WAITING), true);
	}

	private void dismissPromptDialog() {
		if (null != promptDialog) {
			promptDialog.dismiss();
			promptDialog = null;
		}
	}

	/**
	 * Timeout starts a reconnect and arms the 10 s watchdog; reconnect exceptions are ignored, so
	 * the watchdog is the only follow-up.
	 */
	@Override
	public void onReceiveRtpTimeout() {
		startTimer();
		currentState = 0;
		operationType = 4;
		try {
			manager.reConnect();
		} catch (SipSettingException e) {

		} catch (SipRunningException e) {

		}
	}

	/**
	 * Any pending timer is replaced so the 15 s quiet period counts from the latest alert.
	 */
	private void startFrameAlertTimer() {
		if (null != frameAlertTimer) {
			frameAlertTimer.cancel();
			frameAlertTimer = null;
		}

		frameAlertTimer = new Timer();
		frameAlertTimer.schedule(new TimerTask() {
			public void run() {
				popFrameAlertEnabled = true;
			}
		}, 15000L);
	}

	@Override
	public void onReceiveBufferOverflow() {
		// All three flags must allow it: alerts are enabled again only after the 15 s timer fires,
		// only one alert may be open, and none shows while playing a recording.
		if (popFrameAlertEnabled && !isFrameAlertShown && !playRecord) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.VIDEO_BUFFER_OVERFLOW);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Each confirm cuts the frame rate to 70% with integer division, e.g. 10
					// becomes 7, then 4, then 2, then 1; once it would reach 0 nothing is sent and
					// isFrameAlertShown stays true.
					if (currentFramerate * 7 / 10 > 0) {
						currentFramerate = currentFramerate * 7 / 10;
						manager.changeCameraParameter("set", "framerate", "foo", "" + currentFramerate);
						isFrameAlertShown = false;
					}
				}
			});
			builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isFrameAlertShown = false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			isFrameAlertShown = true;
			popFrameAlertEnabled = false;
			// suppress further buffer alerts for a while
			startFrameAlertTimer();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		isSlip = true;
	}

	private void popAddCameraView() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dlgView = factory.inflate(R.layout.addcameraview, null);
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		serialNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR);
		verifyNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_VERIFY_CODE);
		dlgBuilder.setView(dlgView);
		dlgBuilder.setTitle(R.string.ENTER_VERIFY_CODE);
		dlgBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				serialNo = serialNoEdit.getText().toString();
				verifyNo = verifyNoEdit.getText().toString();
				// Empty fields show a toast and return; the dialog still closes, and no add thread
				// is started.
				if (null == serialNo || serialNo.length() < 1) {
					Toast.makeText(getApplicationContext(), R.string.EMPTY_DEVICE_NUMBER, Toast.LENGTH_SHORT).show();
					return;
				}
				if (null == verifyNo || verifyNo.length() < 1) {
					Toast.makeText(getApplicationContext(), R.string.EMPTY_VERIFICATION_CODE, Toast.LENGTH_SHORT).show();
					return;
				}
				promptDialog = ProgressDialog.show(VideoView.this, "", getString(R.string.WAITING), true);
				new Thread(new AddCameraThread()).start();
			}
		});
		dlgBuilder.setNegativeButton(R.string.SCAN_QR_CODE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				serialNo = serialNoEdit.getText().toString();
				verifyNo = verifyNoEdit.getText().toString();
				shouldRecoverFromSleep = true;
				// The typed values are saved because the dialog is rebuilt on return from the
				// scanner.
				addCameraInfoMap.put("devicenumber", serialNo);
				addCameraInfoMap.put("verificationcode", verifyNo);
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), CaptureActivity.class);
				startActivityForResult(intent, 2);
			}
		});
		AlertDialog alert = dlgBuilder.create();
		alert.show();
	}

	/**
	 * Codes below 5 store the current position as preset operType; 5 and up go to preset operType
	 * - 4, e.g. 6 goes to preset 2.
	 */
	private void presettingOper(int operType) {
		String actionString;
		int calcPresetName;
		if (operType < 5) {
			actionString = "SetAsPreset";
			calcPresetName = operType;
		} else {
			actionString = "GoToPreset";
			calcPresetName = operType - 4;
		}
		String valueString = "" + calcPresetName;
		boolean success = manager.changeCameraParameter("set", "pan", actionString, valueString);
		if (success) {
			displayPromptDialog();
			startTimer();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result 0 is the cancel code and triggers no preset action.
		if (requestCode == 3 && resultCode != 0 ) {
			presettingOper(resultCode);
		}
		if (requestCode == 2) {
			shouldRecoverFromSleep = false;
			// The add-camera dialog is reopened whether or not a code was scanned, so the editors
			// below always belong to a live dialog.
			popAddCameraView();
			if (resultCode == 0 && null != intent) {
				String dataStr = intent.getExtras().getString("BARCODE");
				Map<String, String> readMap = new HashMap<String, String>();
				// Any '=' in the scanned text selects the key=value format and this branch always
				// returns, so the positional parser below runs only for text without '='.
				if (dataStr.indexOf("=") != -1) {
					int i;
					String[] arr1 = dataStr.split("&");
					for (i = 0; i < arr1.length; i++) {
						String[] arr2 = arr1[i].split("=");
						if (arr2.length == 2) {
							readMap.put(arr2[0], arr2[1]);
						} else if (arr2.length == 1) {
							// Bare flags named version, oemid or o are dropped, so a value-less
							// entry cannot satisfy the containsKey checks for those fields.
							if (!arr2[0].equals("version") && !arr2[0].equals("oemid") && !arr2[0].equals("o")) {
								readMap.put(arr2[0], "");
							}
						}
					}
					if (readMap.containsKey("version")) {
						String s = readMap.get("version");
						int intVer = -1;
						try {
							// A missing or non-numeric version leaves intVer at -1, which falls
							// through to the invalid-barcode toast.
							intVer = Integer.valueOf(s);
						} catch (NumberFormatException e){

						}
						// Versions above 2 ask the user to update rather than reporting a bad
						// code.
						if(intVer > 2){
							Toast.makeText(getApplicationContext(), R.string.UPDATE_PROMPT, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						if (intVer == 2) {
							// Version 2 needs o, d and v; it is accepted when the OEM id matches
							// the client's, or when either side is "0".
							if(readMap.containsKey("o") && readMap.containsKey("d") && readMap.containsKey("v")
									&& (GlobalConfig.clientOEMID.equals(readMap.get("o")) || GlobalConfig.clientOEMID.equals("0") || readMap.get("o").equals("0"))){
								Set<String> keySet = readMap.keySet();
								Iterator<String> itr = keySet.iterator();
								while(itr.hasNext()){
									String key = itr.next();
									String addKey = key;
									// Short version 2 keys are renamed to the long names that the
									// editors and the version 1 format read.
									if(key.equals("d")){
										addKey = "devicenumber";
									}else if(key.equals("v")){
										addKey = "verificationcode";
									}
									addCameraInfoMap.put(addKey, readMap.get(key));
								}
								serialNoEdit.setText(addCameraInfoMap.get("devicenumber"));
								verifyNoEdit.setText(addCameraInfoMap.get("verificationcode"));
								return;
							} else {
								Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT)
										.show();
								return;
							}
						} else if (intVer == 1) {
							if (readMap.containsKey("oemid") && readMap.containsKey("devicenumber") && readMap.containsKey
									("verificationcode") && (GlobalConfig.clientOEMID.equals(readMap.get("oemid")) || GlobalConfig.clientOEMID
									.equals("0") || readMap.get("oemid").equals("0"))) {
								// Only pairs with exactly one '=' are copied; a value containing
								// '=' splits into more parts and is skipped.
								for (i = 0; i < arr1.length; i++) {
									String[] arr2 = arr1[i].split("=");
									if (arr2.length == 2) {
										addCameraInfoMap.put(arr2[0], arr2[1]);
									}
								}
								serialNoEdit.setText(addCameraInfoMap.get("devicenumber"));
								verifyNoEdit.setText(addCameraInfoMap.get("verificationcode"));
								return;
							} else {
								Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT)
										.show();
								return;
							}
						} else {
							Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT)
									.show();
							return;
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// legacy format: four fields separated by '&', the last two being device number and verification code
				try {
					int chStart = 0;
					int chEnd = dataStr.indexOf("&");
					String oemIdCode = dataStr.substring(chStart, chEnd);
					chStart = chEnd + 1;
					chEnd = dataStr.indexOf("&", chStart);
					String iCodeNum = dataStr.substring(chStart, chEnd);
					chStart = chEnd + 1;
					chEnd = dataStr.indexOf("&", chStart);
					String deviceNumber = dataStr.substring(chStart, chEnd);
					chStart = chEnd + 1;
					String verificationCode = dataStr.substring(chStart);
					serialNoEdit.setText(deviceNumber);
					verifyNoEdit.setText(verificationCode);
				} catch (StringIndexOutOfBoundsException e) {
					Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
				}
			} else {
				serialNoEdit.setText(addCameraInfoMap.get("devicenumber"));
				verifyNoEdit.setText(addCameraInfoMap.get("verificationcode"));
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (toolbarEnabled()) {
			hideToolbar();
		} else {
			enableToolbar();
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
