package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import globalconfig.GlobalConfig;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.apache.http.client.ClientProtocolException;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;

public class VideoView extends Activity implements UIControllerInterface, RtpPlayerControllerInterface ,GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, MyPullDownListView.OnRefreshListioner {

	// logs out, releases the connection and kills the process
	private Handler byeMessagehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Logout failures are ignored so that the connection is still released and the process
			// still ends.
			try {
				manager.logout();
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			manager.unInit();
			// The static player reference is cleared before finishing, so nothing in this process
			// keeps using it.
			player_2 = null;
			operationType = -1;
			finish();
			// This ends the whole process, not just the activity.
			android.os.Process.killProcess(android.os.Process.myPid());
			GlobalConfig.printMap();
		}
	};

	private int operationType;

	// URL
	private final String defaultUrl = "https://portal.example/admin/login/shop";

	/**
	 * The player and advert bitmaps are static, so they are shared by every instance of this
	 * activity.
	 */
	private static RtpPlayer player_2;
	private static Bitmap bmpAdv1;
	private static Bitmap bmpAdv2;
	private static Bitmap bmpAdv3;

	public static boolean playRecord = false;
	private boolean videoIsOn = false;

	private ImageView imgPlayRecord;
	private MyPullDownListView mPullDownView;
	private Timer refreshRecordUITimer = null;
	private Timer recordingTimer = null;
	private Timer exitTimer = null;

	private TextView recordText = null;
	private ImageView recordImage = null;
	private int recordVideoCount = 0;

	private int currentState = -1;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;

	private int currentFramerate = 0;

	boolean audioMonitoringOpEnabled = true;

	boolean homeClickFlag = true;

	boolean activityCreated = false;

	float scaleRate = 1.0f;
	boolean isSlip = false;

	boolean popFrameAlertEnabled = false;
	boolean isFrameAlertShown = false;
	boolean shouldRecoverFromSleep = false;

	private ConnectionManager manager;

	static private EventListAdapter eventListAdapter;

	Map<String, String> addCameraInfoMap = new HashMap<String, String>();

	private boolean bottomBarShouldHide = true;
	private boolean waitingTextShouldHide = false;

	private int prevAlarmSensitivity;
	private boolean prevPushSwitch;
	private boolean prevAlarmSwitch;

	private boolean playLive = false;

	CheckBox checkBoxPushSwitch, checkBoxAlarmSwitch;
	SeekBar seekbarAlarm;
	TextView txtAlarmSensitityDisplay;

	BroadcastReceiver screenoff = new BroadcastReceiver() {
		public static final String Screenoff = "android.intent.action.SCREEN_OFF";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Turning the screen off exits the activity.
			if (intent.getAction().equals(Screenoff)) {
				exitActivity();
			}// close screen

		}

	};

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 selects the action. Codes other than 0 and 2 are ignored.
			switch (msg.arg1) {
			case 0: // set ui state of recording
				// Case 0 is the periodic recording tick. While recordVideoCount is positive it
				// only refreshes the UI. At zero it cancels its own timer and ends the recording.
				if(recordVideoCount > 0) {
					updateRecordUI();
				}
				else {
					if(refreshRecordUITimer != null) {
						refreshRecordUITimer.cancel();
						refreshRecordUITimer = null;
					}

					// player_2 is static and must already be set when these messages arrive.
					if(player_2.videoIsRecording()) {
						if(!player_2.stopRecordingVideo()) {
							Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
						}
					}

					setRecordVideoUI(false);

				}

				break;

			case 2: // exit activity
				// Recording is stopped and the recording UI is reset before video, audio and audio
				// transfer are stopped. After that the screen falls back to the event list with
				// only the alarm event button enabled.
				playRecord = false;
				videoIsOn = false;
				imgPlayRecord.setVisibility(View.INVISIBLE);

				if(refreshRecordUITimer != null) {
					refreshRecordUITimer.cancel();
					refreshRecordUITimer = null;
				}

				if(player_2.videoIsRecording()) {
					if(!player_2.stopRecordingVideo()) {
						Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
					}
				}
				setRecordVideoUI(false);

				stopRefreshSignal();
				resetUI();

				// Each stop is guarded by its own state check, so only the streams that are active
				// get stopped.
				if (player_2.videoIsPlaying()) {
					player_2.stopPlayVideo();
				}
				if (player_2.audioIsPlaying()) {
					player_2.stopPlayAudio();
				}
				if (player_2.audioIsTransferring()) {
					player_2.stopTransferringAudio();
				}

				showEventList();
				enableToolbar();
				disableAllButton();
				enableAlarmEventButton();
				break;

			default:
				break;
			}
		}
	};

	private void playScreenshotSound() {
		MediaPlayer mp = MediaPlayer.create(this.getApplicationContext(), R.raw.screenshot);

		if (mp != null) {
			try
			{
			    // MediaPlayer.create returns a prepared player. It is stopped and prepared again
			    // before start, and any failure only means no sound plays.
			    mp.stop();
			    mp.setLooping(false);

			    mp.prepare();
			    mp.start();

			    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			    {
			        @Override
			        public void onCompletion(MediaPlayer mp)
			        {

			            // The player releases itself once playback completes.
			            mp.release();

			        }
			    });
			}
			catch (IllegalStateException e1)
			{
			}
			catch (IOException e1)
			{
			}
		}
	}

	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideToolbar();
		}
	};


	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 selects the outcome. Codes 1 to 5 and the default show a blocking dialog, while
			// 0 and 7 show a toast.
			switch (msg.arg1) {
			case 0:
				Toast.makeText(getApplicationContext(), getString(R.string.OPERATION_SUCCESS), Toast.LENGTH_SHORT).show();
				break;

			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(getString(R.string.ERROR_NETWORK_BUSY));
				builder.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				break;

			case 2:
				builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(getString(R.string.ERROR_NETWORK_FAIL));
				builder.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				alert = builder.create();
				alert.show();
				break;

			case 3:
				builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(getString(R.string.ERROR_INVALID_NAME_OR_PASSWORD));
				builder.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				alert = builder.create();
				alert.show();
				break;

			case 4:
				builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(getString(R.string.ERROR_INVALID_NAME_OR_PASSWORD));
				builder.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				alert = builder.create();
				alert.show();
				break;

			case 5:
				builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(getString(R.string.OPERATION_FAIL));
				builder.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				alert = builder.create();
				alert.show();
				break;

			case 7:
				// A timeout on operation 7 puts the push, alarm and sensitivity controls back to
				// the values saved before the request.
				if(operationType == 7) {
					checkBoxPushSwitch.setChecked(prevPushSwitch);
					checkBoxAlarmSwitch.setChecked(prevAlarmSwitch);
					txtAlarmSensitityDisplay.setText("" + prevAlarmSensitivity);
					// The seek bar works in steps ten times finer than the displayed sensitivity.
					// For example, a sensitivity of 3 gives a progress of 30.
					seekbarAlarm.setProgress(prevAlarmSensitivity * 10);

					Toast.makeText(getApplicationContext(), getString(R.string.TIMEOUT), Toast.LENGTH_SHORT).show();
				}
				else if(operationType == 8) {
					mPullDownView.setMore(false);
					showEventList();
					Toast.makeText(getApplicationContext(), getString(R.string.FILE_NOT_FOUND), Toast.LENGTH_SHORT).show();
					eventListAdapter.notifyDataSetChanged();
				}
				else {
					if ((currentState != 1) || ((currentState != -1))) {
						// Any other timeout drops the connection and returns to the device list,
						// with the toolbar enabled.
						operationType = -1;
						manager.unInit();

						if(!toolbarEnabled()) {
							enableToolbar();
						}

						if(!isDeviceListVisible()) {
							showDeviceList();
						}
					}

					// State and the timer are reset after every generic timeout, whatever branch
					// above ran.
					currentState = -1;
					Toast.makeText(getApplicationContext(), getString(R.string.TIMEOUT), Toast.LENGTH_SHORT).show();
					stopTimer();
				}
				break;

			case 8:
				int currentVideoFrameRate = msg.arg2;
				break;

			default:
				builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(getString(R.string.ERROR_INVALID_NAME_OR_PASSWORD));
				builder.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				alert = builder.create();
				alert.show();
				break;
			}
		}
	};

	private int firstVisibleDevice = 0;
	private int totalVistibleDevice = 0;
	private DirListStruct curDirList = new DirListStruct();
	private List<DirListStruct> MotionDirList = new ArrayList<DirListStruct>();
	private List<DirListStruct> DIDODirList = new ArrayList<DirListStruct>();
	private int curDirNumber = 0;
	/**
	 * A depth of -1 means no directory has been entered yet.
	 */
	private int curDirDepth = -1;
	/**
	 * A value of -1 means no event is selected.
	 */
	private int selectedEvent = -1;
	/**
	 * This field is volatile because it is read from more than one thread.
	 */
	private volatile int firstVisibleEvent = 0;
	private int totalVisibleEvent = 0;

	private Handler mHandler = new Handler();
	private boolean eventListRefresh = false;

	private Handler btnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1: // show device list
				showDeviceList();
				break;

			case 3: // show prompt dialog
				displayPromptDialog();
				break;

			case 4: // hide prompt dialog
				dismissPromptDialog();
				break;

			case 5: // show toast with parameter
				// arg2 carries a string resource id, not text.
				int strResId = msg.arg2;
				Toast.makeText(getApplicationContext(), strResId, Toast.LENGTH_SHORT).show();
				break;

			case 6: // reset ui
				resetUI();
				break;

			case 7: // set ui state of recording
				setRecordVideoUI(false);

				break;

			default:
				break;
			}

		}
	};

	private final String JPUSH_FIRST_STARTUP = "first_startup";
	private Set<String> tagSet = new LinkedHashSet<String>();

	private Timer advTimer = null;
	private TextView txtWaiting = null;
	private int advNo = 1;
	private Handler advHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the player reports its first decoded frame, the waiting text and advert are
			// cleared and the toolbar comes back. Until then each message advances the animation.
			if (player_2.firstFrameDecoded()) {
				txtWaiting.setText("");
				dismissAdv();
				enableToolbar();
				waitingTextShouldHide = false;
			} else {
				// When the waiting text is meant to be hidden, it is blanked on every tick instead
				// of animated.
				if (waitingTextShouldHide) {
					txtWaiting.setText("");
				}
				// advNo is kept within 0..31. Once it passes 30 it restarts at 0, so the dots and
				// background bitmaps cycle.
				if (advNo > 30) {
					advNo = 0;
				}

				if (!waitingTextShouldHide) {
					// The dot count steps every two messages and repeats every 12: advNo 7 gives
					// 7/2 = 3, so four dots are shown. Since advNo stays within 0..31, the cycle
					// restarts partway through at the wrap.
					if (((advNo / 2) % 6) == 0) {
						txtWaiting.setText(getString(R.string.OPENING_VIDEO)
								+ ".");
					} else if (((advNo / 2) % 6) == 1) {
						txtWaiting.setText(getString(R.string.OPENING_VIDEO)
								+ "..");
					} else if (((advNo / 2) % 6) == 2) {
					txtWaiting.setText(getString(R.string.OPENING_VIDEO)
							+ "...");
					} else if (((advNo / 2) % 6) == 3) {
					txtWaiting.setText(getString(R.string.OPENING_VIDEO)
							+ "....");
					} else if (((advNo / 2) % 6) == 4) {
					txtWaiting.setText(getString(R.string.OPENING_VIDEO)
							+ ".....");
					} else if (((advNo / 2) % 6) == 5) {
					txtWaiting.setText(getString(R.string.OPENING_VIDEO)
							+ "......");
					}
				} else {
					System.out.println("Txt:" + operationType);
				}

				advNo++;

				// The background bitmap is chosen from the counter after the increment, so it
				// changes only when advNo reaches one of these exact values.
				if (advNo == 0)
					player_2.setBackgroundBitMap(bmpAdv1);
				else if (advNo == 10)
					player_2.setBackgroundBitMap(bmpAdv2);
				else if (advNo == 20)
					player_2.setBackgroundBitMap(bmpAdv3);
			}
		}
	};

}
