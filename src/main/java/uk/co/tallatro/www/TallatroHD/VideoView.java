package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import com.google.zxing.CaptureActivity;
import globalconfig.GlobalConfig;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;
import player.PlayerAdapter;
import player.PlayerSettingException;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;
import sIP.SipOperation;
import sIP.SipRunningException;
import sIP.SipSettingException;
import sOAP.SoapException;
import sOAP.SoapParseException;

/*
 * Activity showing the camera view, the toolbars, the device and event lists,
 * the alarm settings, and the timers and handlers that drive them.
 */
public class VideoView extends Activity implements UIControllerInterface,
        RtpPlayerControllerInterface, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, MyPullDownListView.OnRefreshListioner {

    /**
     * The one waiting dialog. displayPromptDialog dismisses any earlier one before showing a new
     * one, and dismissPromptDialog sets the field back to null, so a second dismiss does nothing.
     */
    private ProgressDialog promptDialog;
    // the camera/device currently in front of the user
	/******************previous open camera index*******************/
    private int currentCameraIndex = -1;
    /**
     * Index into the parallel device arrays of the row the user picked, or -1 for none. The device
     * list, the alarm-setting arrow, the add/remove threads and ButtonRunnable all read it, and
     * generateDeviceList can set it to the device whose number matches GlobalConfig.JPUSH_SN.
     */
    private int selectedIndex = -1;
	// -1 means there is no operation
	// 2 means DoCloseCurrentCamera
    private int nextIndex = -1;
    /**
     * True from onCameraOpened until a close, an exit, a cancelled password or the end of
     * playback. The screenshot, record, audio, preset and pan handlers return at once while it is
     * false.
     */
    private boolean videoIsOn = false;
    /**
     * Touch-down point saved by onTouchEvent; on lift it is compared with the lift point to decide
     * whether the swipe becomes a pan command.
     */
    private float startX = 0.0F;
    private float startY = 0.0F;
    private float endX = 0.0F;
    private float endY = 0.0F;
    /**
     * Set by any ACTION_MOVE and cleared by any other action except down and up, or by a short
     * swipe; a pan is sent only if movement was seen between down and up.
     */
    private boolean isMoved = false;
    /**
     * Wrong video passwords in a row. verifyVideoPassword stops asking once it reaches 3, resets
     * it to 0 and closes the camera; a right password also resets it.
     */
    private int passwordFailCount = 0;
    /**
     * Marker shown while a stored event file plays; the end of playback and the device list's done
     * button hide it.
     */
    private ImageView imgPlayRecord;

    /**
     * Fields of the most recently inflated add-camera dialog. onActivityResult first calls
     * popAddCameraView, which rebinds them to a fresh dialog, and only then writes scanned values
     * into them.
     */
    private EditText serialNoEdit;
    private EditText verifyNoEdit;
    /**
     * Entry field of the password dialog that is currently open; its OK handler reads it.
     */
    private EditText videoPasswordEdit;

    private RelativeLayout.LayoutParams recordImageParam = null;
    private RelativeLayout.LayoutParams recordTextParam = null;
    /**
     * Added to the top toolbar in onCreate; each MESSAGE_REFRESH_SIGNAL sets its icon from a
     * quality of 0..3.
     */
    private ImageView signalView = null;

    // record button
    ImageButton recordButton;
    // corresponding texts
    private TextView recordText;
    // corresponding blinking icon
    private ImageView recordImage;
    /**
     * Seconds left in the current clip. setRecordVideoUI(true) sets it to 300, each tick of
     * refreshRecordUITimer takes one off through updateRecordUI, and once it is 0 uiHandler stops
     * the recording. With ticks at 0 s, 1 s, 2 s and so on, the tick at 300 s is the one that
     * finds 0.
     */
    private int recordVideoCount;
    private static final int RECORD_IMAGE_ID = 1;
    private static final int RECORD_TEXT_ID = 2;

    /**
     * Alarm values as last read by onGetAlarmConfig, with the push switch coming from the per-user
     * preferences. The alarm done button compares the widgets against them to find what changed,
     * and a timeout of the save puts the widgets back to them.
     */
    private int prevAlarmSensitivity;
    private boolean prevAlarmSwitch;
    private boolean prevPushSwitch;
    /**
     * Widgets of the alarm-settings panel, bound in onCreate and filled by onGetAlarmConfig.
     */
    CheckBox checkBoxAlarmSwitch;
    CheckBox checkBoxPushSwitch;
    TextView txtAlarmSettingName;
    SeekBar seekbarAlarm;
    TextView txtAlarmSensitityDisplay;

    private Timer openTimer;
    private static final int OPEN_TIMEOUT_IN_MS = 10000;
    /**
     * Values of msg.arg1 understood by btnHandler, which lets worker threads ask for UI changes on
     * the main thread; for BUTTON_TOAST, arg2 carries the string resource.
     */
    private static final int BUTTON_SHOW_DEVICE_LIST = 1;
    private static final int BUTTON_ALARM_SETTING = 2;
    private static final int BUTTON_SHOW_WAITING_DIALOG = 3;
    private static final int BUTTON_DISMISS_WAITING_DIALOG = 4;
    private static final int BUTTON_TOAST = 5;
    private static final int BUTTON_RESET_UI = 6;
    private static final int BUTTON_SET_RECORD_UI = 7;

    /**
     * Re-arms popFrameAlertEnabled 15 s after a buffer-overflow alert; onDestroy cancels it.
     */
    Timer frameAlertTimer;

    /**
     * Each VideoView has its own, bound to its own event list.
     */
    private EventListAdapter eventListAdapter;

    /**
     * Toolbar buttons; the disable and enable helpers switch their clickability and background
     * together.
     */
    ImageButton btnScreenShot;
    ImageButton btnHd;
    ImageButton btnSd;
    ImageButton btnPresetting;
    ImageButton btnAudioPlay;
    ImageButton btnAudioSpeak;
    ImageButton btnAlarmEvent;

    /**
     * Selectors for the motion and DIDO event trees on the event panel, bound in initEventList.
     */
    Button btnMotion;
    Button btnDIDO;
    /**
     * Worker thread that runs ButtonRunnable for the device list's done button.
     */
    private Thread btnDoneThread;

    /**
     * Gate for the buffer-overflow dialog: set when a camera opens and again by frameAlertTimer,
     * cleared when the dialog appears.
     */
    boolean popFrameAlertEnabled;
    /**
     * True while the overflow dialog is up. Cancel and back clear it; OK clears it only when it
     * actually lowers the framerate.
     */
    boolean isFrameAlertShown;
    /**
     * Set first thing in onCreate to the VideoView being created.
     */
    public static VideoView instance;

    /**
     * Settings of the opened camera, fetched in onCameraOpened and also handed to IPCData for the
     * settings dialog and the audio button.
     */
    private CameraSetting thisSetting = null;
	////////////////////////////////ADD CAMERA//////////////////////
    private String serialNo;
    /**
     * Path of the clip being recorded. Static, so it keeps its value across VideoView instances;
     * after a successful stop it is sent to the media scanner.
     */
    private static String lastRecordName;
	/******************** Current state ********************************/
	private int currentState = STATE_BLANK;
    /**
     * Lifecycle of the connection to the current camera; currentState starts at STATE_BLANK.
     */
    private static final int STATE_BLANK = -1;
    /**
     * Set when an open or a reconnect is requested. The device list's done button and the dialog's
     * OK refuse to act while a request is in open or in close.
     */
    private static final int STATE_IN_OPEN = 0;
    /**
     * Set by onCameraOpened, and by onGetAlarmConfig once the alarm values have arrived.
     */
    private static final int STATE_OPENED = 1;
    /**
     * Set just before closeCurrentCamera on every close path, so a second close or open request is
     * refused until onCameraClosed or a timeout.
     */
    private static final int STATE_IN_CLOSE = 2;
    /**
     * Set by onCameraClosed. The alarm-setting arrow accepts blank, opened and closed states only.
     */
    private static final int STATE_CLOSED = 3;

	/************************operation type**************************/
    private int operationType;
    /**
     * The rest of the class assigns and tests operationType with these values written as bare
     * numbers, for example 1 for logout, 2 for a camera change, 5 for record playback and 7 for
     * alarm settings; -1 marks a cleared state after exits and failures.
     */
    private static final int OPERATION_TYPE_NONE = 0;
    private static final int OPERATION_TYPE_LOGOUT = 1;
    private static final int OPERATION_TYPE_CHANGE_CAMERA = 2;
    private static final int OPERATION_TYPE_REGISTER = 3;
    private static final int OPERATION_TYPE_INVITE = 4;
    private static final int OPERATION_TYPE_RECORD = 5;
    private static final int OPERATION_TYPE_LIVE = 6;
    private static final int OPERATION_TYPE_ALARM_SET = 7;
    private static final int OPERATION_TYPE_ALARM_EVENT = 8;

    /**
     * onPause re-enables the keyguard through this lock whenever it is not null.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;

    /**
     * Backgrounds for the waiting screen, loaded by getAdvBmpCache; advHandler swaps them into the
     * player while no frame has been decoded yet.
     */
    private static Bitmap bmpAdv1 = null;
    private static Bitmap bmpAdv2 = null;
    private static Bitmap bmpAdv3 = null;

	/**
	 * Add-camera values saved before the QR scanner is launched and merged with what the scan
	 * returns; the keys devicenumber and verificationcode refill the dialog fields afterwards.
	 */
	Map<String, String> addCameraInfoMap = new HashMap<String, String>();
    /**
     * Folder on the camera being browsed. It starts at one of the two event roots, gains one
     * folder name plus '/' per level entered and loses one per back step, so it ends in '/'.
     */
    private String curPath;
    /**
     * Full path of the event file picked for playback; onCameraClosed passes it to inviteRecord
     * when operationType is 5.
     */
    private String curFile;
    /**
     * Set by onCameraOpened only when the camera's platform and firmware allow browsing stored
     * events; the alarm-event button does nothing without it.
     */
    private boolean sdCardPlay;
    /**
     * Verification code typed or scanned for AddCameraThread, which reads it together with
     * serialNo.
     */
    private String verifyNo;
    /**
     * length (seconds) of each recording video
     */
    private static final int RECORDING_VIDEO_TIMEOUT_IN_S = 5 * 60;
    private static final int RECORDING_VIDEO_TIMEOUT_IN_MS = RECORDING_VIDEO_TIMEOUT_IN_S * 1000;

    /**
     * the time interval between two recording video refresh
     */
    private static final int REFRESH_RECORDING_VIDEO_PERIOD = 1000;
    /**
     * Time display
     */
    private TextView timeText;

    /**
     * decode framerate
     */
	/******************** current framerate ********************************/
    private int currentFramerate;
    // what onCameraOpened found the camera supports, also set after a video password is accepted
    private int retransmissionFlag;
    /**
     * 1 when the platform matches one of the buffer-play models and its firmware is at least the
     * minimum at the same index, else 0; passed to the player through setBufferPlayFlag.
     */
    private int bufferPlay;

    private static final int CLOSE_TIMEOUT_IN_MS = 50000;
    /**
     * Grace period for a clean close on the exit paths. If onCameraClosed has not cancelled
     * exitTimer by then, byeMessagehandler logs out and ends the process anyway.
     */
    private static final int EXIT_BYE_TIMEOUT_IN_MS = 5000;

    private static final int timeoutOfCameraInMSeconds = 10000;
    /**
     * 10s timeout for one normal operation
     */
    private static final int TIMEOUT_IN_MS = 10000;

    /**
     * Pending auto-hide for the toolbars; every restart cancels the previous one, so only the
     * latest 6 s countdown can fire.
     */
    private Timer timeTimer;
    /**
     * One-second ticker for the recording countdown; every path that stops recording or the video
     * cancels it first.
     */
    private Timer refreshRecordUITimer;

    private Timer recordingTimer;
    /**
     * Forced-exit fallback started by the exit paths and cancelled by onCameraClosed when the
     * close is confirmed.
     */
    private Timer exitTimer;

    /**
     * RefreshSignalTask runs at once and then every 2 s while a stream is active.
     */
    private static final int REFRESH_SIGNAL_PERIOD_IN_MS = 2000;
    /**
     * Timer used to refresh signal strength
     */
    private Timer refreshSignalTimer = null;
	// URL
	private final String defaultUrl = "https://portal.example/admin/login/shop";

    // Connection Manager
    private ConnectionManager manager;

    private RelativeLayout viewLayout = null;
	/************************timer*********************/
    private Timer timer = null;

    /**
     * Parallel arrays: the model at index i supports buffer play from the firmware at index i,
     * compared through firmwareStrToInt in onCameraOpened.
     */
    private final static String[] MODEL_SUPPORT_BUFFER_PLAY = {"FHL3301", "FHL3302", "FHL3501"};
    private final static String[] FIRMWARE_SUPPORT_BUFFER_PLAY = {"1.4.0", "2.1.0", "0.0.0"};
    /**
     * Model and minimum firmware for browsing and playing back stored events, checked in
     * onCameraOpened.
     */
    private final static String MODEL_SUPPORT_SD_CARD_PLAY = "FHL3501";
    private final static String FIRMWARE_SUPPORT_SD_CARD_PLAY = "1.2.0";
    /**
     * Model and minimum firmware for which onGetAlarmConfig enables the push switch.
     */
    private final static String MODEL_SUPPORT_ALARM_NOTIFICATION = "FHL3501";
    private final static String FIRMWARE_SUPPORT_ALARM_NOTIFICATION = "1.3.0";
    /**
     * Minimum firmware for retransmission; onCameraOpened checks it only when the platform string
     * equals the same model as MODEL_SUPPORT_PRESET.
     */
    private final static String FIRMWARE_SUPPORT_RETRANSMISSION = "1.0.5";

	/***************activity common members****************/
    private static RtpPlayer player_2;
    /**
     * True while a stored event file, not the live stream, is playing. The event list's done
     * button sets it; the end of playback and the single-device start in onCreate clear it.
     */
    public static boolean playRecord = false;
    /**
     * Set when the alarm-setting arrow is tapped, so that onCameraOpened also fetches the alarm
     * config when a camera had to be opened first; onGetAlarmConfig clears it.
     */
    public static boolean getAlarmSetting = false;
    /**
     * Only this platform keeps the preset button enabled after onCameraOpened, and only it can
     * open the preset screen.
     */
    private final static String MODEL_SUPPORT_PRESET = "FHL3501";
	/**
	 * Guards audio-input requests: cleared when one is sent and by resetUI, set again by
	 * onMessageSuccess or a failed send, so a second toggle waits for the camera's answer.
	 */
	boolean audioMonitoringOpEnabled = true;

    // preset locations
    public static final int SET_AS_LOCATION_1 = 1;
    public static final int SET_AS_LOCATION_2 = 2;
    public static final int SET_AS_LOCATION_3 = 3;
    public static final int SET_AS_LOCATION_4 = 4;
    /**
     * Move codes are the set codes plus 4; presettingOper subtracts 4 to get the preset number, so
     * 6 becomes GoToPreset 2.
     */
    public static final int MOVE_TO_LOCATION_1 = 5;
    public static final int MOVE_TO_LOCATION_2 = 6;
    public static final int MOVE_TO_LOCATION_3 = 7;
    public static final int MOVE_TO_LOCATION_4 = 8;

    /**
     * Both detectors are fed from onTouchEvent; the scale detector receives an event only when the
     * gesture detector reports it unhandled.
     */
    private GestureDetector detector;
    private ScaleGestureDetector scaleDetector;
	/**
	 * Cleared by the back key and the exit button; onStop runs the exit sequence only while it is
	 * still true.
	 */
	boolean homeClickFlag = true;
    /**
     * Set at the end of the full onCreate branch, so onStop ignores stops before setup finished.
     * The single-device path returns early on a wrong OEM id and leaves it false.
     */
    boolean activityCreated;
	/******************scale  screen***************************/
	float scaleRate = 1.0f;
    private static final boolean NEW_UI = true;
    private static final int DEVICE_LIST_INDEX = 0;
    private static final int SCREENSHOT_INDEX = 1;
    private static final int RESET_PTZ_INDEX = 2;
    private static final int RECORD_VIDEO_INDEX = 3;
    private static final int SETTING_INDEX = 4;
    private static final int ITEM_ID_DEVICE_LIST = 0;
    private static final int ITEM_ID_SCREENSHOT = 1;
    private static final int ITEM_ID_RESET_PTZ = 2;
    private static final int ITEM_ID_SETTING = 3;
    private static final int ITEM_ID_RECORD_VIDEO = 4;

    /**
     * Display size read in onCreate; it sets the waiting-text margin, the pan threshold, dialog
     * sizes and RtpPlayer's static width and height.
     */
    private int screenHeight;
	/**************** screen width ******************/
    private int screenWidth;
    private static final int UPTOOLBAR_ID = 3;

    /**
     * Top bar holding HD/SD and the signal icon; enableToolbar and hideToolbar move it only while
     * playLive is true.
     */
    private View topToolbarView;
    private View bottomToolbarView;
    /**
     * The alarm-settings, event and device-list panels. Showing the device list or the event list
     * hides the other panels, and hideToolbar keeps the toolbars up while any of the three is
     * visible.
     */
    private View alarmSettingView;
    private View eventListView;
    private View deviceListView;
    /**
     * Set by onConfigurationChanged. onCreate checks it first: when set, it only sets viewLayout
     * as content and clears the flag.
     */
    boolean isSlip;

    /**
     * Scroll position from the device list's scroll listener. onItemClick needs it because
     * getChildAt counts visible rows only, not list positions.
     */
    private int firstVisibleDevice;
    private int totalVistibleDevice;
	/**
	 * Each VideoView has its own, created once for its device list; later calls keep it.
	 */
    private MyAdapter myAdapter;
    private ListView listViewDeviceList;
    /**
     * Parallel per-device arrays from the manager, indexed like selectedIndex; the add and remove
     * threads replace them all after the manager refreshes its list.
     */
    private String[] deviceNames;
    private String[] deviceFirmwares;
	/************************device platform type*********************/
    private String[] devicePlatforms;
    /**
     * Display rows built by generateDeviceList: the name, or the device number when the name is
     * null or empty, and the literal text Online or Offline that MyAdapter tests.
     */
    private String[] deviceNameArray;
    private String[] deviceStateArray;
    private String[] deviceNumbers;

    /**
     * Roots of the two event trees on the camera; the motion and DIDO buttons reset curPath to one
     * of them.
     */
    private static final String MOTION_EVENT_PATH = "/MotionFiredEvents/";
    private static final String DIDO_EVENT_PATH = "/DIDOFiredEvents/";
    /**
     * Values of curDirNumber; they choose MotionDirList or DIDODirList as the stack of saved
     * parent listings.
     */
    private static final int MOTION_DIR_NUMBER = 0;
    private static final int DIDO_DIR_NUMBER = 1;
	/**
	 * Listing on screen: three parallel lists of file name, display name and type, where type "1"
	 * marks a folder, plus whether more entries can be loaded.
	 */
	private DirListStruct curDirList = new DirListStruct();
	/**
	 * Stacks of saved parent listings, indexed by depth. Entering a folder at depth 0 pushes entry
	 * 0 and moves to depth 1; the back button then steps to depth 0, restores entry 0 and removes
	 * it.
	 */
	private List<DirListStruct> MotionDirList = new ArrayList<DirListStruct>();
	private List<DirListStruct> DIDODirList = new ArrayList<DirListStruct>();
    /**
     * Starts as 0, the motion tree, which is also the tree the alarm-event button first opens.
     */
    private int curDirNumber;
	/**
	 * -1 means the event list has not been set up for the current camera, so the alarm-event
	 * button initialises it; 0 is a tree root. ButtonRunnable sets it back to -1 when it switches
	 * to another camera.
	 */
	private int curDirDepth = -1;

	/**
	 * List position of the tapped event row, or -1. Click positions run one ahead of curDirList
	 * indices, so position p is data index p-1 and the done button accepts 1 to the list size.
	 */
	private int selectedEvent = -1;
    /**
     * Written by the scroll listener and read by the row click handler, which maps child i to
     * position firstVisibleEvent+i.
     */
    private volatile int firstVisibleEvent;
    private int totalVisibleEvent;
    private MyPullDownListView mPullDownView;
    private ListView listViewEventList;

	/**
	 * Delays pull-down refresh and push-up load-more requests by 1 s on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Cleared when a toolbar button is touched or a panel opens, set when a button is clicked or a
	 * panel closes; hideToolbar hides nothing while it is false.
	 */
	private boolean bottomBarShouldHide = true;
    /**
     * Set by onRefresh so that the next updateEventList replaces the listing instead of appending
     * the page to it.
     */
    private boolean eventListRefresh;
    /**
     * While true advHandler blanks the waiting text instead of animating it; set on password
     * cancel and when a camera switch for alarm settings begins.
     */
    private boolean waitingTextShouldHide;
    /**
     * Drives advHandler while a stream is opening; displayAdv starts it and dismissAdv stops it.
     */
    private Timer advTimer;
	/**
	 * Tick counter of the waiting animation, wrapped back to 0 after passing 30; its value picks
	 * the number of dots and when the background bitmap changes.
	 */
	private int advNo = 1;
    /**
     * True while the QR scanner is in front, so onStop does not tear the session down;
     * onActivityResult clears it when the scan returns.
     */
    boolean shouldRecoverFromSleep;

    /**
     * msg.arg1 codes the add/remove threads send to messageHandler. REFRESH_LIST_FAIL has no case
     * of its own and reaches the default, which shows the invalid name or password message.
     */
    private static final int ADD_REMOVE_RESULT_SUCCESS = 0;
    private static final int ADD_REMOVE_RESULT_NETWORK_BUSY = 1;
    private static final int ADD_REMOVE_RESULT_NETWORK_FAIL = 2;
    private static final int ADD_REMOVE_RESULT_AUTHEN_FAIL = 3;
    private static final int ADD_REMOVE_RESULT_FAIL_INT = 4;
    private static final int ADD_REMOVE_RESULT_FAIL = 5;
    private static final int ADD_REMOVE_RESULT_REFRESH_LIST_FAIL = 6;

	/******* play live or playback *******/
    private boolean playLive;
    /**
     * Counts the finished parts of an alarm save, out of 2: the alarm switch, and sensitivity with
     * the push switch. Static; the done button, the JPush callback and onMessageSuccess all add to
     * it.
     */
    private static int alarmSetSucceeded;

    private TextView txtWaiting;

    /**
     * msg.arg1 values for uiHandler, sent from the recording ticker and the playback-end timer.
     */
    private static final int UI_MSG_REFRESH_RECORD_COUNT = 0;
    private static final int UI_MSG_END_RECORDING = 1;
    private static final int UI_MSG_PLAY_RECORD_END = 2;

    /**
     * Also handled by messageHandler, where the values 0 to 6 are taken by the add/remove results.
     */
    private static final int MESSAGE_TYPE_TIMEOUT = 7;
    private static final int MESSAGE_REFRESH_SIGNAL = 8;
    private static final int MESSAGE_CLOSE_TIMEOUT = 9;

	private final String JPUSH_FIRST_STARTUP = "first_startup";
	/**
	 * Device numbers with push enabled; the whole set is sent to JPush as tags whenever one
	 * changes.
	 */
	private Set<String> tagSet = new LinkedHashSet<String>();

	// logs out, releases the connection and kills the process
	private Handler byeMessagehandler = new Handler() {
		// Reached only from exitTimer, 5 s after an exit began without onCameraClosed confirming
		// the close.
		@Override
		public void handleMessage(Message msg) {
			// Logout failures are ignored so that unInit, finish and the process kill still run.
			try {
				manager.logout();
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			manager.unInit();
			player_2 = null;
			operationType = -1;
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			GlobalConfig.printMap();
		}
	};

	/**
	 * Registered in onCreate for ACTION_SCREEN_OFF; turning the screen off runs the same
	 * close-and-exit sequence as the exit button, without asking.
	 */
	BroadcastReceiver screenoff = new BroadcastReceiver() {
		public static final String Screenoff = "android.intent.action.SCREEN_OFF";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Screenoff)) {
				exitActivity();
			}// close screen

		}

	};

	/**
	 * Runs the recording countdown and the end of playback on the UI thread for the timers that
	 * post to it.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case UI_MSG_REFRESH_RECORD_COUNT:
				// While seconds remain the countdown moves on; at 0 the ticker is cancelled and
				// the recording stopped, which ends each clip after RECORDING_VIDEO_TIMEOUT_IN_S.
				if(recordVideoCount > 0) {
					updateRecordUI();
				}
				else {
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

				}

				break;

			// Posted by the timer onCameraOpened starts for playback: stops recording, the signal
			// poll and all streams, then returns to the event list.
			case UI_MSG_PLAY_RECORD_END:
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
				// disableAllButton followed by enableAlarmEventButton leaves only that button
				// clickable, so another event file can be picked.
				disableAllButton();
				enableAlarmEventButton();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Plays the shutter sound from the screenshot worker thread; any failure to play is swallowed
	 * and the screenshot goes on.
	 */
	private void playScreenshotSound() {
		MediaPlayer mp = MediaPlayer.create(this.getApplicationContext(), R.raw.screenshot);

		if (mp != null) {
			try
			{
			    // create hands back a prepared player; it is stopped and prepared again before
			    // start.
			    mp.stop();
			    mp.setLooping(false);

			    mp.prepare();
			    mp.start();

			    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			    {
			        @Override
			        public void onCompletion(MediaPlayer mp)
			        {

			            // The player releases itself when the sound ends.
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

	/**
	 * Receives the 6 s auto-hide tick from timeTimer; hideToolbar decides whether hiding is
	 * allowed.
	 */
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideToolbar();
		}
	};

	/**
	 * Handles results of the add/remove threads, the watchdog timeout and signal updates, all on
	 * the UI thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			// The worker thread has already replaced the device arrays before posting this.
			case ADD_REMOVE_RESULT_SUCCESS:
				// a camera was added or removed: the list shows the account's cameras as they now are
				generateDeviceList();
				// MyAdapter reads the row arrays through the fields, so rebuilding them and
				// notifying is enough to redraw the list.
				myAdapter.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getString(R.string.OPERATION_SUCCESS), Toast.LENGTH_SHORT).show();
				break;

			// Each error case shows a one-button dialog whose OK only closes it.
			case ADD_REMOVE_RESULT_NETWORK_BUSY:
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

			case ADD_REMOVE_RESULT_NETWORK_FAIL:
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

			case ADD_REMOVE_RESULT_AUTHEN_FAIL:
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

			// Shows the same message as an authentication failure.
			case ADD_REMOVE_RESULT_FAIL_INT:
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

			case ADD_REMOVE_RESULT_FAIL:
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

			// The watchdog fired before any callback stopped it; the reaction depends on what was
			// pending.
			case MESSAGE_TYPE_TIMEOUT:
				dismissPromptDialog();
				// An alarm save (7) timed out: the widgets go back to the last values read from
				// the camera.
				if(operationType == 7) {
					checkBoxPushSwitch.setChecked(prevPushSwitch);
					checkBoxAlarmSwitch.setChecked(prevAlarmSwitch);
					txtAlarmSensitityDisplay.setText("" + prevAlarmSensitivity);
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
					if ((currentState != STATE_OPENED) && ((currentState != STATE_BLANK))) {
						// Any other timeout while opening or closing drops the connection and
						// returns to the device list, with the toolbar enabled.
						operationType = -1;
						manager.unInit();

						if(!toolbarEnabled()) {
							enableToolbar();
						}

						if(!isDeviceListVisible()) {
							showDeviceList();
						}
					}

					// Any other timeout leaves currentState blank, so the next open starts from
					// scratch.
					currentState = STATE_BLANK;
					Toast.makeText(getApplicationContext(), getString(R.string.TIMEOUT), Toast.LENGTH_SHORT).show();
					stopTimer();
				}
				break;

			case MESSAGE_REFRESH_SIGNAL:
				// the stream's quality, 0..3, as RefreshSignalTask reads it
				int[] signalIcons = { R.drawable.wifi0, R.drawable.wifi1, R.drawable.wifi2, R.drawable.wifi3 };
				// RefreshSignalTask clamps arg2 to 0..3, so it always indexes this array.
				signalView.setImageResource(signalIcons[msg.arg2]);
				break;

			// Any other code, including REFRESH_LIST_FAIL, lands here and shows the invalid name
			// or password dialog.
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

	/**
	 * Runs UI requests from worker threads such as ButtonRunnable and getAlarmConfig; arg1 picks
	 * the action.
	 */
	private Handler btnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case BUTTON_SHOW_DEVICE_LIST:
				showDeviceList();
				break;

			case BUTTON_SHOW_WAITING_DIALOG:
				displayPromptDialog();
				break;

			case BUTTON_DISMISS_WAITING_DIALOG:
				dismissPromptDialog();
				break;

			case BUTTON_TOAST:
				int strResId = msg.arg2;
				Toast.makeText(getApplicationContext(), strResId, Toast.LENGTH_SHORT).show();
				break;

			case BUTTON_RESET_UI:
				resetUI();
				break;

			case BUTTON_SET_RECORD_UI:
				setRecordVideoUI(false);

				break;

			default:
				break;
			}

		}
	};
	/**
	 * Called every 500 ms by advTimer, after a 1 s delay, while a stream is opening.
	 */
	private Handler advHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the player has decoded a frame, the animation ends for good: waiting text
			// cleared, timer stopped and toolbar shown.
			if (player_2.firstFrameDecoded()) {
				txtWaiting.setText("");
				dismissAdv();
				enableToolbar();
				waitingTextShouldHide = false;
			} else {
				if (waitingTextShouldHide) {
					txtWaiting.setText("");
				}
				// The counter runs up to 31 and restarts at 0; (advNo / 2) % 6 then gives 0..5
				// extra dots, each shown for two ticks. With advNo at 4 the step is 2 and the text
				// gets three dots.
				if (advNo > 30) {
					advNo = 0;
				}

				if (!waitingTextShouldHide) {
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
				// changes only when advNo reaches one of these exact values; 1 follows the wrap.
				if (advNo == 1)
					player_2.setBackgroundBitMap(bmpAdv1);
				else if (advNo == 10)
					player_2.setBackgroundBitMap(bmpAdv2);
				else if (advNo == 20)
					player_2.setBackgroundBitMap(bmpAdv3);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		// The activity itself listens for taps; the scale detector below gets its own anonymous
		// listener, so the activity's onScale methods are not called by it.
		detector = new GestureDetector(this);
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener(){

			@Override
			public boolean onScale(ScaleGestureDetector gesture) {
				
				// The factor multiplies into the stored rate across gestures, and the rate is kept
				// between 1 and 2. At 1.5, a factor of 1.6 gives 2.4, which is stored as 2; below
				// 1 the zoom is reset.
				scaleRate *= gesture.getScaleFactor();
				float x = gesture.getFocusX();
				float y = gesture.getFocusY();
				if(scaleRate < 1)
				{
					scaleRate = 1;
					player_2.resetScreenScale();
				}
				else if(scaleRate > 2)
				{
					scaleRate = 2;
					player_2.scaleScreen((int)x, (int)y, scaleRate);
				}
				else
				{
					player_2.scaleScreen((int)x, (int)y, scaleRate);
				}
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector gesture) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector gesture) {
			}
			
		});
		// Set only by onConfigurationChanged; in that case the full setup below is skipped.
		if(isSlip)
		{
			setContentView(viewLayout);
			isSlip = false;
		}
		else
		{
			// Screen-off ends the session through exitActivity.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenoff, filter);
			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,			
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// requestWindowFeature has to come before setContentView, and it does here.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			screenWidth = metric.widthPixels;
			screenHeight = metric.heightPixels;
			
			setContentView( R.layout.activity_videoview);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_video);
			IPCData exchangeData = (IPCData) getApplication();
			
			// The player lives in the application object and is reused by later VideoViews; one is
			// made and stored only the first time.
			player_2 = exchangeData.getCurrentPlayer();
			if(player_2 == null)
			{
				player_2 = PlayerAdapter.matchPlayer(this);
				exchangeData.setCurrentPlayer(player_2);
			}
			
			View displayView = player_2.getView();
			// the player outlives the activity: a VideoView made again takes its view from the last one
			if (displayView.getParent() != null) {
				((ViewGroup) displayView.getParent()).removeView(displayView);
			}
			
		    RelativeLayout.LayoutParams displayViewParam = new RelativeLayout.LayoutParams(
		    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);     
		    
		    ((RelativeLayout)this.findViewById(R.id.layout_display)).addView(displayView, displayViewParam);
			
		    // rightMargin is half the width left beside a 4:3 picture that fills the height;
		    // leftMargin puts the waiting text 160 px left of that bar. On 1280×720 the picture is
		    // 960 wide, rightMargin is 160 and leftMargin 960.
		    int rightMargin = (screenWidth - screenHeight*4/3 ) / 2;
		    int leftMargin = screenWidth - rightMargin - 160;
		    
			txtWaiting = (TextView)this.findViewById(R.id.txtWaiting);
			txtWaiting.setTextColor(Color.BLACK);
			txtWaiting.setTextSize(18f);
			txtWaiting.setText("");
			RelativeLayout.LayoutParams txtWaitingParam = new RelativeLayout.LayoutParams(
		    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtWaitingParam.addRule(RelativeLayout.ABOVE, R.id.layout_bottomToolbar);
			txtWaitingParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			txtWaitingParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			txtWaitingParam.setMargins(leftMargin, 0, 0, 30);
			txtWaiting.setLayoutParams(txtWaitingParam);
			
			deviceListView = (LinearLayout) this.findViewById(R.id.layout_devicelist);
			alarmSettingView = (LinearLayout) this.findViewById(R.id.layout_alramSetting);
			txtAlarmSettingName = (TextView)alarmSettingView.findViewById(R.id.txtAlarmSettingName);
			checkBoxAlarmSwitch = (CheckBox)alarmSettingView.findViewById(R.id.checkBoxAlaramSwitch);
			checkBoxPushSwitch = (CheckBox)alarmSettingView.findViewById(R.id.checkBoxPushSwitch);
			txtAlarmSensitityDisplay = (TextView)alarmSettingView.findViewById(R.id.txtAlramSensitivityDisplay);
			seekbarAlarm = (SeekBar)alarmSettingView.findViewById(R.id.seekBarAlarmSensitivity);
			// Progress runs 0..100 while sensitivity is progress / 10, so 0..10. A drag ending at
			// 47 shows 4 and snaps back to 40.
			seekbarAlarm.setMax(100);
			seekbarAlarm.setProgress(50);
			seekbarAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Snap the progress to whole sensitivity steps
					int curProgress = seekBar.getProgress();
					int sensitivity = curProgress / 10;
					txtAlarmSensitityDisplay.setText(""+sensitivity);
					seekbarAlarm.setProgress(sensitivity * 10);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					int sensitivity = progress / 10;
					txtAlarmSensitityDisplay.setText(""+sensitivity);
				}
					
			});
			
			ImageButton imgBtnAlarmSettingBack = (ImageButton)alarmSettingView.findViewById(R.id.imgBtnAlarmSettingBack);
			imgBtnAlarmSettingBack.setOnClickListener( new View.OnClickListener () {
				public void onClick(View view) {
					showDeviceList();
				}
			});
			
			ImageButton btnAlarmSettingDone = (ImageButton)alarmSettingView.findViewById(R.id.btnAlarmSettingDone);
			btnAlarmSettingDone.setOnClickListener( new View.OnClickListener () {
				public void onClick(View view) {	
					// Marks the request as an alarm save, so a timeout and onMessageSuccess take
					// their alarm branches.
					operationType = 7;
					boolean curAlarmSwitch = checkBoxAlarmSwitch.isChecked();
					int curAlarmSensitivity = seekbarAlarm.getProgress() / 10;
					boolean curPushSwitch = checkBoxPushSwitch.isChecked();
					// Counts the settings that are already applied; 2 means nothing is left to do
					alarmSetSucceeded = 0;
					// Example: only the switch changed, so the count starts at 1; the camera's
					// acknowledgement in onMessageSuccess makes it 2 and returns to the device
					// list.
					if(curAlarmSwitch == prevAlarmSwitch){
						alarmSetSucceeded++;
					}
					if(curAlarmSensitivity == prevAlarmSensitivity){
						if(curPushSwitch == prevPushSwitch)
							alarmSetSucceeded++;
					}
					
					if(alarmSetSucceeded == 2){
						showDeviceList();
					}else{
						displayPromptDialog();
						// Push is kept as a JPush tag per device number; the whole tag set is
						// replaced, and on success the choice is stored in the per-user
						// preferences that onGetAlarmConfig reads back.
						if(curPushSwitch != prevPushSwitch){
							if(curPushSwitch){
								tagSet.add(deviceNumbers[selectedIndex]);
							}else{
								tagSet.remove(deviceNumbers[selectedIndex]);
							}
							JPushInterface.setAliasAndTags(getApplicationContext(),null, tagSet, new TagAliasCallback(){
								// A code of 0 is treated as success.
								public void gotResult(int code, String msg, Set<String> tags) {
									if(code == 0){
										alarmSetSucceeded++;
										stopTimer();
										// Reaching 2 here means the camera part was unchanged or
										// already acknowledged.
										if(alarmSetSucceeded == 2){
											dismissPromptDialog();
											Message msg1 = new Message();
											msg1.arg1 = BUTTON_SHOW_DEVICE_LIST;
											btnHandler.sendMessage(msg1);
										}
										SharedPreferences JPushPref = getSharedPreferences("JPush_" + GlobalConfig.curUserName, MODE_PRIVATE); 
										SharedPreferences.Editor editor = JPushPref.edit();
										editor.putBoolean(deviceNumbers[selectedIndex], curPushSwitch);
										System.out.println(deviceNumbers[selectedIndex] + ":" + curPushSwitch);
										editor.commit();
									}else{
										dismissPromptDialog();
										stopTimer();
										Toast.makeText(VideoView.this,R.string.SET_DEVICE_SETTING_FAIL, Toast.LENGTH_SHORT).show();
										checkBoxPushSwitch.setChecked(prevPushSwitch);
									}
								}
							});
						}
						if(curAlarmSwitch != prevAlarmSwitch || curAlarmSensitivity != prevAlarmSensitivity){
							String cSwitch = null;
							if(checkBoxAlarmSwitch.isChecked())
								cSwitch = "yes";
							else
								cSwitch = "no";
							// Push content sent to the camera: on the alarm-notification model
							// with firmware 1.3.0 or later it follows the switch, on other
							// platforms it is "no", and on that model with older firmware it stays
							// null.
							String pContent = null;
							if(devicePlatforms[selectedIndex] != null && devicePlatforms[selectedIndex].compareTo("FHL3501")==0){
								String firmwareStr = deviceFirmwares[selectedIndex];
								int firmwareInt = firmwareStrToInt(firmwareStr);
								// firmwareStrToInt turns a.b.c into a*10000+b*100+c, so "1.3.0"
								// becomes 10300.
								if(firmwareInt >= firmwareStrToInt("1.3.0")){
									pContent = cSwitch;
								}
							}else{
								pContent = "no";
							}
							manager.setAlarmConfig(cSwitch, pContent, curAlarmSensitivity);
						}
						// One prompt and one watchdog cover both requests; whichever success
						// brings the count to 2 closes them.
						displayPromptDialog();
						operationType = 7;
						startTimer();
					}
				}
			});
			
			eventListView = (LinearLayout) this.findViewById(R.id.layout_alarmEvent);
			// Captured by the alarm-event button to title the panel with the device name.
			TextView txtEventName = (TextView)eventListView.findViewById(R.id.txtEventName);
			
			// Starts hidden; enableToolbar shows it only once playLive is true.
			topToolbarView = (RelativeLayout) this.findViewById(R.id.layout_topToolbar);
			topToolbarView.setVisibility(View.INVISIBLE);
			signalView = new ImageView(this);
			((RelativeLayout) topToolbarView).addView(signalView);
			bottomToolbarView = (RelativeLayout) this.findViewById(R.id.layout_bottomToolbar);
			
			recordText = (TextView)findViewById(R.id.txtRecording);
			recordImage = (ImageView)findViewById(R.id.imgRecording);
			imgPlayRecord = (ImageView)findViewById(R.id.imgPlayRecord);
			
			ImageButton btnDeviceList =  (ImageButton) bottomToolbarView.findViewById(R.id.devlst);
			// Every toolbar button uses the same pair: touching clears bottomBarShouldHide so a
			// pending auto-hide can't pull the bar away mid-press, and the click sets it again and
			// restarts the 6 s countdown. Returning false lets the click still fire.
			btnDeviceList.setOnTouchListener(new View.OnTouchListener (){

				public boolean onTouch(View v, MotionEvent event) {
					bottomBarShouldHide = false;
					return false;
				}

				
			});
			btnDeviceList.setOnClickListener(new ImageButton.OnClickListener() {	
				@Override
				public void onClick(View view) {
					bottomBarShouldHide = true;
					startHideToolbar();
					
					if(isDeviceListVisible()){
						hideDeviceList();
					}else{
						showDeviceList();
					}
				}
			});
			
			
			
			btnScreenShot = (ImageButton)bottomToolbarView.findViewById(R.id.scrshot);
			btnScreenShot.setOnTouchListener(new View.OnTouchListener (){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					bottomBarShouldHide = false;
					return false;
				}
				
			});
			btnScreenShot.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					
					bottomBarShouldHide = true;
					startHideToolbar();
					
					// Screenshots need an open stream that is actually playing.
					if(!videoIsOn)
						return ;
					// The file goes to external storage, so an unmounted card ends here with a
					// toast.
					if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(getApplicationContext(), R.string.SD_CARD_NO_READY, Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(!player_2.videoIsPlaying())
					{
						Toast.makeText(getApplicationContext(), R.string.VIDEO_NOT_READY, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Capture, encode and file writing run off the UI thread. The failure toast is
					// shown through btnHandler on the UI thread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							playScreenshotSound();
							// The player's capture is decoded to a bitmap and re-encoded as JPEG
							// at quality 100.
							byte data[] = player_2.catchBMPScreen();
							Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
							
							// Only the last folder level is created with mkdir. The name carries
							// the time to the second, so an older file of the same name is deleted
							// and replaced.
							String imageDirStr = genImageDir();
							String fileName = imageDirStr  + File.separator + genImageName();
							
							File imgDir = new File(imageDirStr);
							if(!imgDir.exists())
								imgDir.mkdir();
							
							File f = new File ( fileName );
							if ( f.exists() )
								f.delete();
							try {
								f.createNewFile();
								try (FileOutputStream fo = new FileOutputStream(f)) {
									fo.write( bytes.toByteArray() );
								}
							} catch (IOException e) {
								Message msg = new Message();
								msg.arg1 = BUTTON_TOAST;
								msg.arg2 = R.string.SCREENSHOT_FAIL;
								btnHandler.sendMessage(msg);
							}
							
							//Send broadcast to media scanner service.
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
							Uri uri = Uri.fromFile(new File(fileName)); 
							intent.setData(uri); 
							sendBroadcast(intent); 
						}
					}).start();
				}
			});
			
			btnAudioPlay = (ImageButton)bottomToolbarView.findViewById(R.id.audioplay);
			btnAudioPlay.setOnTouchListener(new View.OnTouchListener (){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					bottomBarShouldHide = false;
					return false;
				}
				
			});
			btnAudioPlay.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					
					bottomBarShouldHide = true;
					startHideToolbar();
					
					// Audio input can't be toggled during playback, without video, or while an
					// earlier request awaits its answer.
					if(	!audioMonitoringOpEnabled || !videoIsOn || playRecord)
						return ;
					
					IPCData data = (IPCData)getApplication();
					CameraSetting setting = data.getCameraSetting();
					boolean audioOn = setting.getAudioState();
					// The stored audio state is flipped before the send, and restored when the
					// send throws.
					setting.setAudioState( !audioOn );
					
					// audioOn is the state before the flip, so "0" is sent to switch input off and
					// "1" to switch it on.
					String settingStr;
					if( audioOn )
						settingStr = "0";
					else
						settingStr = "1";
					
					String msgData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<ipcam>"
							+ "<operation><method>set</method><name>audio input</name><params><value>"
							+ settingStr
							+ "</value></params></operation>"
							+ "</ipcam>";
					try {
						manager.sendMessage("text/xml", msgData);
						// Blocks further toggles until onMessageSuccess sets the flag again.
						audioMonitoringOpEnabled = false;
						
						if( audioOn )
						{
							player_2.stopPlayAudio();
							btnAudioPlay.setBackgroundResource(R.drawable.button_audioplay_off_style);
						}
						else
						{
							player_2.startPlayAudio();
							btnAudioPlay.setBackgroundResource(R.drawable.button_audioplay_on_style);
						}
						
					} catch (SipRunningException e) {
						audioMonitoringOpEnabled = true;
						setting.setAudioState( audioOn );
						Toast.makeText(getApplicationContext(), getString(R.string.SETTING_FAIL), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			btnAudioSpeak = (ImageButton)bottomToolbarView.findViewById(R.id.audiospeak);
			btnAudioSpeak.setOnTouchListener(new View.OnTouchListener (){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					bottomBarShouldHide = false;
					return false;
				}
				
			});
			btnAudioSpeak.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					bottomBarShouldHide = true;
					startHideToolbar();
					
					if(!videoIsOn || playRecord)
						return ;
					
					// Talk-back only follows the player's own transfer state; no message goes to
					// the camera.
					if( player_2.audioIsTransferring() )
					{
						btnAudioSpeak.setBackgroundResource(R.drawable.button_audio_off_style);						
						player_2.stopTransferringAudio();
					}
					else
					{
						btnAudioSpeak.setBackgroundResource(R.drawable.button_audio_on_style);
						player_2.startTransferringAudio();	
					}
				}
			});
			
			recordButton = (ImageButton)bottomToolbarView.findViewById(R.id.recordvideo);
			recordButton.setOnTouchListener(new View.OnTouchListener (){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					bottomBarShouldHide = false;
					return false;
				}
				
			});
			recordButton.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					
					bottomBarShouldHide = true;
					startHideToolbar();
					
					if(!videoIsOn)
						return ;
					
					if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
						return;
					}
					
					int codecType = player_2.getCodecType();
					
					// A second press stops the running clip.
					if( player_2.videoIsRecording())
					{
						//Unregister listener for refreshing UI
						if(refreshRecordUITimer != null)
						{
							refreshRecordUITimer.cancel();
							refreshRecordUITimer = null;
						}
						
						setRecordVideoUI(false);
						recordButton.setBackgroundResource(R.drawable.record);
						// The UI is reset before stopping, so it turns off even if the stop fails;
						// only a successful stop hands the file to the media scanner.
						if(!player_2.stopRecordingVideo())
						{
							Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
						}
						else
						{
							//Send broadcast to media scanner service.
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
							Uri uri = Uri.fromFile(new File(lastRecordName)); 
							intent.setData(uri); 
							sendBroadcast(intent); 
						}
					}
					else
					{
						// Starting: the clip gets a timestamped name under DCIM/camera, and the
						// player is set up with the stream framerate, the camera's original frame
						// size and the codec before recording starts.
						String path = genVideoPath();
						int framerate = manager.getFramerate();
						
						CameraSetting setting = manager.getCurrentSetting();
						if (!player_2.setVideoRecordingVideo(path,  
								framerate, 
								setting.getVideoOriginWidth(), 
								setting.getVideoOriginHeight(),
								codecType)) 
						{
							Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
						} 
						else 
						{
							lastRecordName = path;
							
							//Show recording signal
							setRecordVideoUI(true);
							
							recordButton.setBackgroundResource(R.drawable.recording);
							player_2.startRecordingVideo();
							
							// Ticks at once and then every second to drive the countdown in
							// uiHandler.
							refreshRecordUITimer = new Timer();
							refreshRecordUITimer.schedule(new TimerTask() {
								public void run() {
									Message msg = new Message(); 
									msg.arg1 = UI_MSG_REFRESH_RECORD_COUNT;
									uiHandler.sendMessage(msg);
								}
							}, 0, REFRESH_RECORDING_VIDEO_PERIOD);
						}
					}
				}
			});
			
			btnPresetting = (ImageButton)bottomToolbarView.findViewById(R.id.presetting);
			btnPresetting.setOnTouchListener(new View.OnTouchListener (){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					bottomBarShouldHide = false;
					return false;
				}
				
			});
			btnPresetting.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					// Nothing happens without an open stream, not even the toolbar hide.
					if(!videoIsOn)
						return ;
					
					bottomBarShouldHide = true;
					startHideToolbar();
					
					// The preset screen opens with request code 3 only for the preset model during
					// live view; onActivityResult turns its result code into a preset command.
					currentCameraIndex = manager.getActiveCameraIndex();
					if( currentCameraIndex >= 0
						&& !playRecord
						&& devicePlatforms[currentCameraIndex] != null
						&& devicePlatforms[currentCameraIndex].compareTo("FHL3501") == 0 )
					{
						Intent intent = new Intent(VideoView.this, PresettingActivity.class);
						startActivityForResult(intent, 3);
					}
				}
			});
			
			btnAlarmEvent = (ImageButton)bottomToolbarView.findViewById(R.id.alarmEvent);
			btnAlarmEvent.setOnTouchListener(new View.OnTouchListener (){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					bottomBarShouldHide = false;
					return false;
				}
				
			});
			btnAlarmEvent.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					bottomBarShouldHide = true;
					startHideToolbar();
					
					// Needs an open stream and the event support found by onCameraOpened.
					if(!videoIsOn || !sdCardPlay)
						return;
					int index = manager.getActiveCameraIndex();
					if (index >= 0){
						String deviceName = deviceNameArray[index];
						// Three cases: hide an open panel; reopen it with the kept listing once it
						// has been set up (depth above -1); otherwise set it up and request the
						// motion root from offset 0.
						if(isEventListVisible()){
							hideEventList();
						}
						else if(curDirDepth > -1){
							showEventList();
							txtEventName.setText(deviceName);
						}else{
						    curPath = MOTION_EVENT_PATH;
						    showEventList();
						    initEventList();
						    btnMotion.setBackgroundResource(R.drawable.button_motion_pressed_style);
						    btnDIDO.setBackgroundResource(R.drawable.button_dido_style);
						    txtEventName.setText(deviceName);
					  	    displayPromptDialog();
						    manager.getMediaStorageList(curPath, 0);
						}
					}
				}
			});

			
			ImageButton btnExit =  (ImageButton) bottomToolbarView.findViewById(R.id.exitvideo);
			btnExit.setOnTouchListener(new View.OnTouchListener (){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					bottomBarShouldHide = false;
					return false;
				}
				
			});
			btnExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					bottomBarShouldHide = true;
					startHideToolbar();
					
					// onStop skips exitActivity from now on.
					homeClickFlag = false;
					// No second exit while a close is already under way.
					if(currentState != STATE_IN_CLOSE){
						AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
						builder.setMessage(getString(R.string.SURE_TO_EXIT));
						builder.setPositiveButton(getString(R.string.OK), new android.content.DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								// Stops recording and every stream, then asks the camera to close
								// with operationType 1, which onCameraClosed treats as logout and
								// exit; exitTimer forces the same after 5 s if no close arrives.
								try {
									//Unregister listener for refreshing UI
									if(refreshRecordUITimer != null)
									{
										refreshRecordUITimer.cancel();
										refreshRecordUITimer = null;
									}
									
									if( player_2.videoIsRecording()) {
										if(!player_2.stopRecordingVideo() )
											Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();	
									}
									setRecordVideoUI(false);
									videoIsOn = false;
									stopRefreshSignal();
									resetUI();
									if(player_2.videoIsPlaying())
										player_2.stopPlayVideo();
									if(player_2.audioIsPlaying())
										player_2.stopPlayAudio();
									if(player_2.audioIsTransferring())
										player_2.stopTransferringAudio();
									operationType = 1;
									currentState = STATE_IN_CLOSE;
									manager.closeCurrentCamera();
									
									exitTimer = new Timer();
									exitTimer.schedule(
											new TimerTask() {
										public void run() {
											Message msg = new Message();
											byeMessagehandler.sendMessage(msg);
										}
									}, EXIT_BYE_TIMEOUT_IN_MS);
								} catch (SipRunningException e) {
									Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
									manager.unInit();
									player_2 = null;
									VideoView.this.finish();
									android.os.Process.killProcess(android.os.Process.myPid());
								} catch (SipSettingException e) {
									Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
									manager.unInit();
									player_2 = null;
									VideoView.this.finish();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}
							});
						builder.setNegativeButton(getString(R.string.CANCEL), new android.content.DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
							}
						});		
						AlertDialog alert = builder.create();
						alert.show();
					}					
				}
			});
			
			btnHd = (ImageButton)topToolbarView.findViewById(R.id.imgBtnHD);
			btnSd = (ImageButton)topToolbarView.findViewById(R.id.imgBtnSD);
			// HD and SD send the same visual-effect request with a different parameter string; on
			// a worker thread the player's cache is cleared first and the framerate is set 1 s
			// later.
			btnHd.setOnClickListener(new View.OnClickListener (){
				@Override
				public void onClick(View v) {
					
					new Thread(new Runnable()
					{
						@Override
						public void run() {
							player_2.clearVideoCache();
							manager.changeCameraParameter("set", "visual effect", "" , "R=0#Q=4#B=0");
							try {
								Thread.sleep(1000);
								manager.changeCameraParameter("set", "framerate", "" , "15");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
					btnHd.setBackgroundResource(R.drawable.hd_selected);
					btnSd.setBackgroundResource(R.drawable.sd);
				}
				
			});
			btnSd.setOnClickListener(new View.OnClickListener (){
				@Override
				public void onClick(View v) {
					new Thread(new Runnable()
					{
						@Override
						public void run() {
							player_2.clearVideoCache();
							manager.changeCameraParameter("set", "visual effect", "" , "R=1#Q=4#B=0");
							try {
								Thread.sleep(1000);
								manager.changeCameraParameter("set", "framerate", "" , "15");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
					btnHd.setBackgroundResource(R.drawable.hd);
					btnSd.setBackgroundResource(R.drawable.sd_selected);
				}
				
			});
			
			enableToolbar();
			
			// Player and manager callbacks both come back to this activity.
			player_2.setUIController(this);
			// Static size the player reads for its drawing area.
			RtpPlayer.width = screenWidth;
			RtpPlayer.height = screenHeight;
			
			manager = exchangeData.getConnectionManager();
			manager.setController(this);
			deviceNames = manager.getDeviceNames();
			deviceNumbers = manager.getDeviceNumbers();
			devicePlatforms = manager.getDevicePlatforms();
			deviceFirmwares = manager.getDeviceFirmwares();
			// Builds the device list and its listeners; nothing is open yet, so all buttons are
			// disabled after it.
			newPopDeviceList();
			disableAllButton();
			// Restores push tags from preferences before any device is opened.
			JPushInit();
			getAdvBmpCache();
			player_2.setBackgroundBitMap(bmpAdv1);
			displayAdv();
			
			// A single device is opened straight away; several devices show the list
			if(deviceNumbers.length == 0)
				;
			else if(deviceNumbers.length == 1)
			{
				if(manager.deviceIsOnline(0)){
					if(manager.deviceOEMIsOK(0)){
						try{
							// Showing then hiding leaves the panel hidden but also starts the 6 s
							// toolbar hide that hideDeviceList schedules.
							showDeviceList();
							hideDeviceList();
							playLive = true;
							playRecord = false;
							displayPromptDialog();
							startTimer();
							// selectedIndex is set before the open so later code sees the only
							// device as selected; onCameraOpened or the watchdog finishes the
							// request.
							selectedIndex = 0;
			                manager.openCamera(selectedIndex);
						}catch (SipSettingException e) {
							Toast.makeText(getApplicationContext(), getString(R.string.Open_camera_fail), Toast.LENGTH_SHORT).show();
						}catch (SipRunningException e) {
							Toast.makeText(getApplicationContext(), getString(R.string.Open_camera_fail), Toast.LENGTH_SHORT).show();
						}catch (SoapException e){
							Toast.makeText(getApplicationContext(), getString(R.string.Open_camera_fail), Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(), R.string.WRONG_OEMID, Toast.LENGTH_SHORT).show();
						// Leaves onCreate before activityCreated is set.
						return;
					}
				}
				else{
					Toast.makeText(getApplicationContext(), getString(R.string.Device_not_online), Toast.LENGTH_SHORT).show();
				}
				
			}
			else
				showDeviceList();
		
			activityCreated = true;
		}
    } 

  private static RtpPlayer player=null;

  @Override
  public boolean onPrepareOptionsMenu (Menu menu)
  {
    return true;
  }

  /**
   * Date's getters give years since 1900 and 0-based months, hence the +1900 and +1; the result
   * looks like REC-yyyyMMdd-HHmmss.mp4 under DCIM/camera on external storage.
   */
  private String genVideoPath()
  {
    Date now = new Date();
    String year = ""+(now.getYear()+1900);
    String month = String.format("%02d", (now.getMonth() + 1));
    String day = String.format("%02d", now.getDate());
    String hour = String.format("%02d", now.getHours());
    String minute = String.format("%02d", now.getMinutes());
    String second = String.format("%02d", now.getSeconds());

    String fileName =Environment.getExternalStorageDirectory()+"/DCIM/camera/" +
        "REC-" + year + month + day + "-" +
        hour + minute + second + ".mp4";
    return fileName;

  }

  private String genImageDir()
  {
    return Environment.getExternalStorageDirectory()+"/DCIM/camera/";
  }

  /**
   * Same timestamp scheme as genVideoPath, with an IMG- prefix and .jpg suffix.
   */
  private String genImageName()
  {
    Date now = new Date();
    String year = ""+(now.getYear()+1900);
    String month = String.format("%02d", (now.getMonth() + 1));
    String day = String.format("%02d", now.getDate());
    String hour = String.format("%02d", now.getHours());
    String minute = String.format("%02d", now.getMinutes());
    String second = String.format("%02d", now.getSeconds());

    String fileName = "IMG-" + year + month + day + "-" +
        hour + minute + second + ".jpg";
    return fileName;

  }

  /**
   * true starts the countdown display at 05:00 from 300 s; false hides it and restores the record
   * button. Neither stops the player's recording.
   */
  private void setRecordVideoUI(boolean startRecord)
  {
    if(startRecord)
    {
      recordVideoCount=RECORDING_VIDEO_TIMEOUT_IN_S;
      // Formats as mm:ss, so 300 s shows 05:00.
      String acTimeText =  String.format("%02d",(recordVideoCount / 60));

      acTimeText += ":";
      acTimeText += String.format("%02d",(recordVideoCount % 60));
      recordText.setText(acTimeText);
      recordImage.setVisibility(View.VISIBLE);
      recordText.setVisibility(View.VISIBLE);
    }
    else
    {
      recordImage.setVisibility(View.INVISIBLE);
      recordText.setVisibility(View.INVISIBLE);
      recordButton.setBackgroundResource(R.drawable.record);
    }
  }

  /**
   * Decrements before formatting, so the tick right after start shows 04:59; 61 becomes 60 and
   * shows 01:00.
   */
  private void updateRecordUI()
  {


    recordVideoCount--;
    String acTimeText =  String.format("%02d", (recordVideoCount / 60));
    acTimeText += ":";
    acTimeText += String.format("%02d", (recordVideoCount % 60));


    recordText.setText(acTimeText);

  }

  private void enableTimeText()
  {
  }

  private void disableTimeText()
  {
  }

  /**
   * Restarts the 6 s auto-hide; timeHandler then calls hideToolbar on the UI thread.
   */
  private void startHideToolbar()
  {
    //The current timer should be canceled first
    if(timeTimer!=null)
    {
      timeTimer.cancel();
      timeTimer=null;
    }
    timeTimer=new Timer();
    timeTimer.schedule(new TimerTask(){

      @Override
      public void run() {
        Message msg=new Message();
        timeHandler.sendMessage(msg);
      }

    }, 6000);
  }

  /**
   * Slides in the bottom bar, and the top bar too during live view, then starts the hide
   * countdown.
   */
  private void enableToolbar()
  {
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_in_from_bottom);
    bottomToolbarView.setAnimation(animation);
    bottomToolbarView.setVisibility(View.VISIBLE);
    if(playLive)
    {
      Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.fly_in_from_top);
      topToolbarView.setAnimation(animation2);
      topToolbarView.setVisibility(View.VISIBLE);
    }
    startHideToolbar();
  }
  /**
   * Cancels any pending countdown first, so hiding by tap and by timer can't overlap.
   */
  private void hideToolbar()
  {
    if(timeTimer!=null)
    {
      timeTimer.cancel();
      timeTimer=null;
    }
    // Hides only when no button is being pressed and no panel is open.
    if(bottomBarShouldHide&&!isDeviceListVisible()&&!isEventListVisible()&&!isAlarmSettingVisible())
    {

      Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_out_to_bottom);
      bottomToolbarView.setAnimation(animation);
      bottomToolbarView.setVisibility(View.INVISIBLE);


      if(playLive)
      {
        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.fly_out_to_top);
        topToolbarView.setAnimation(animation2);
        topToolbarView.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * The bottom bar's visibility stands for the whole toolbar.
   */
  private boolean toolbarEnabled()
  {
    int state = bottomToolbarView.getVisibility();
    return(state==View.VISIBLE);
  }

  private void updateDateUI()
  {

  }

  /**
   * Closes the other panels first and keeps the toolbar up while the list is open.
   */
  private void showDeviceList()
  {
    if(!isDeviceListVisible())
    {
      hideAlarmSetting();
      hideEventList();
      bottomBarShouldHide=false;
      Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_in_from_left);
      deviceListView.setAnimation(animation);
      deviceListView.setVisibility(View.VISIBLE);

    }
  }

  /**
   * Allows hiding again and starts the same 6 s countdown as startHideToolbar.
   */
  private void hideDeviceList()
  {
    if(isDeviceListVisible())
    {
      bottomBarShouldHide=true;

      Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_out_to_left);
      deviceListView.setAnimation(animation);
      deviceListView.setVisibility(View.INVISIBLE);
      if(timeTimer!=null)
      {
        timeTimer.cancel();
        timeTimer=null;
      }
      timeTimer=new Timer();
      timeTimer.schedule(new TimerTask(){

        @Override
        public void run() {
          Message msg=new Message();
          timeHandler.sendMessage(msg);
        }

      }, 6000);


    }
  }

  private boolean isDeviceListVisible()
  {
    int state = deviceListView.getVisibility();
    return (state == View.VISIBLE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {


    return true;
  }

  @Override
  public void onOptionsMenuClosed(Menu menu){
    super.onOptionsMenuClosed (menu);
  }

  //A single-finger swipe on the live picture pans the camera
  @Override
  public boolean onTouchEvent(MotionEvent event) {

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:

         startX=event.getX();
         startY=event.getY();


      break;

      case MotionEvent.ACTION_UP:

        // Pans only in live view, with no panel covering the picture.
        if(playLive&&!isDeviceListVisible()&&!isAlarmSettingVisible()&&!isEventListVisible())
        {

         endX=event.getX();
         endY=event.getY();
         int nPoints=event.getPointerCount();
         if(nPoints==1)
         {

           {
             double xOffset=endX-startX;
             double yOffset=endY-startY;
             double offset=xOffset*xOffset+yOffset*yOffset;
            // Less than 10 px of travel counts as a tap, not a swipe.
            if(Math.sqrt(offset)<10)
            {
              isMoved=false;
            }
            if(isMoved&&videoIsOn)
            {
              String command;
              String parameter;
              isMoved=false;
              // valueX and valueY are the absolute offsets.
              float offsetX=endX-startX;
              float offsetY=endY-startY;
              float valueX=offsetX;
              float valueY=offsetY;
              if(offsetX<0)
              {
                valueX=offsetX*-1;
              }
              if(offsetY<0)
              {
                valueY=offsetY*-1;
              }
              // The threshold is a fifth of the longer screen side, and the step count sent is
              // distance / threshold + 1. On 1280×720 the threshold is 256, so a 600 px horizontal
              // swipe gives 600 / 256 + 1 = 3 after truncation.
              float threshold=screenWidth>screenHeight?screenWidth:screenHeight;
              threshold=threshold/5;
              // The larger axis wins. Moving the finger left sends "right" and moving it up sends
              // "bottom", so each command names the opposite of the finger's direction.
              if(valueX>valueY)
              {
                if(offsetX<0)
                {
                  command="right";
                }
                else
                {
                  command="left";
                }
                parameter=""+(int)(valueX/threshold+1);

                }
                else
                {
                  if(offsetY<0)
                    {
                      command="bottom";
                    }
                  else
                  {
                      command="top";
                  }
                parameter=""+(int)(valueY/threshold+1);
                }
                isMoved=false;
                // The prompt and watchdog run only when the request was sent;
                // onCameraParameterChanged or onReceiveError ends them.
                boolean ret=manager.changeCameraParameter("set", "pan", command, parameter);
                if(ret)
                {
                  displayPromptDialog();
                  startTimer();
                }
              }
            }
          }

        }
        break;

      case MotionEvent.ACTION_MOVE:
        isMoved=true;
        break;

      default:
        isMoved=false;
      break;
      }

      boolean gestureResponse = detector.onTouchEvent(event);
      boolean scaleResponse=false;

      // The scale detector only sees events the gesture detector left unhandled.
      if(!gestureResponse)
      {

        scaleResponse=scaleDetector.onTouchEvent(event);

      }

      return (gestureResponse||scaleResponse);
    }

  /**
   * Dialog with audio-monitor and talk-back checkboxes, filled from the stored CameraSetting.
   */
  private void popSettingView() {
    //Pop up the settings dialog
    View view = LayoutInflater.from(this).inflate(R.layout.setting, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(view);
    //Dialog box title
    builder.setTitle(R.string.SETTING);
    builder.setPositiveButton(R.string.BACK,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
    //Initialize check boxes

    final CheckBox audioCheckBox = (CheckBox) view.findViewById(R.id.audioCheckBox);
    final CheckBox speakingBox = (CheckBox) view.findViewById(R.id.speakingBox);
    IPCData exData=(IPCData)this.getApplication();
    CameraSetting cameraSetting=exData.getCameraSetting();
    // Without a stored setting the checkbox starts from a fresh default CameraSetting.
    if(cameraSetting==null)
    {
      cameraSetting=new CameraSetting();
    }
    audioCheckBox.setChecked(cameraSetting.getAudioState());
    audioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView,
          boolean isChecked) {

          // A blocked or impossible change is undone by flipping the box back.
          if(!audioMonitoringOpEnabled)
          {
            audioCheckBox.setChecked(!isChecked);
            return;
          }
          if(!player_2.videoIsPlaying())
          {
            audioCheckBox.setChecked(!isChecked);
            return;
          }
          IPCData exData=(IPCData)(VideoView.this.getApplication());
          // This local player comes from the application object. The guard above checks the
          // activity's player_2 instead.
          RtpPlayer player=exData.getCurrentPlayer();
          CameraSetting cameraSetting=exData.getCameraSetting();
          // The audio state is stored and the player changed locally before the request to the
          // camera is sent. If sending fails, a toast is shown and audio can be toggled again, but
          // the local state is not rolled back.
          audioMonitoringOpEnabled=false;
          cameraSetting.setAudioState(isChecked);
          if(player!=null)
          {
            if(isChecked)
            {
              if(!player.audioIsPlaying())
              {
                player.startPlayAudio();
              }
            }
            else
            {
              if(player.audioIsPlaying())
              {
                player.stopPlayAudio();
              }
            }
          }



          String setValue=(isChecked)?"1":"0";
          String data="<?xml version=\"1.0\" encoding=\"utf-8\"?><ipcam><operation><method>set</method>"+
                             "<name>audio input</name><params><value>"+setValue+"</value></params></operation></ipcam>";
          try {
            manager.sendMessage("text/xml", data);
          } catch (SipRunningException e) {
              audioMonitoringOpEnabled=true;
              Toast.makeText(getApplicationContext(),getString(R.string.SETTING_FAIL), Toast.LENGTH_SHORT).show();
          }
      }
    });

    // Talk-back state comes straight from the player.
    speakingBox.setChecked(player_2.audioIsTransferring());
    speakingBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView,
          boolean isChecked) {

          IPCData exData=(IPCData)(VideoView.this.getApplication());
          RtpPlayer player=exData.getCurrentPlayer();
          // Talk-back is refused while no video plays and the box is flipped back.
          if(!player.videoIsPlaying())
          {
            speakingBox.setChecked(!isChecked);
            return;
          }
          if(isChecked)
          {

            if(!player.audioIsTransferring())
            {
              if(!player.startTransferringAudio())
              {
                Toast.makeText(getApplicationContext(), R.string.AUDIO_INIT_FAIL, Toast.LENGTH_SHORT).show();
              }
            }
          }
          else
          {
            if(player.audioIsTransferring())
            {
              player.stopTransferringAudio();
            }
          }
      }
    });



    AlertDialog dialog = builder.create();
    dialog.show();
    // Square dialog 62.5% of the screen width on each side, e.g. 800 px on a 1280-wide screen.
    dialog.getWindow().setLayout((int) (screenWidth*0.625), (int) (screenWidth*0.625));
}

  /**
   * Hides only the device list; hideDeviceList's countdown is harmless because the open panel
   * blocks hideToolbar.
   */
  private void showAlarmSetting()
  {
    if(!isAlarmSettingVisible())
    {
      hideDeviceList();
      bottomBarShouldHide=false;
      Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_in_from_right);
      alarmSettingView.setAnimation(animation);
      alarmSettingView.setVisibility(View.VISIBLE);
    }
  }

  private void hideAlarmSetting()
  {
    if(isAlarmSettingVisible())
    {
      bottomBarShouldHide=true;
      Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_out_to_right);
      alarmSettingView.setAnimation(animation);
      alarmSettingView.setVisibility(View.INVISIBLE);

    }
  }

  private boolean isAlarmSettingVisible()
  {
    int state = alarmSettingView.getVisibility();
    return (state == View.VISIBLE);
  }

  /**
   * Rebuilds the display rows from the parallel arrays, asking the manager for each device's
   * online state.
   */
  private void generateDeviceList()
  {
    deviceNameArray=new String[deviceNumbers.length];
    deviceStateArray=new String[deviceNumbers.length];
    for(int i=0;i<deviceNumbers.length;i++)
    {
      //Fall back to the device number when the device has no name

      if(deviceNames[i]==null||deviceNames[i].equals(""))
      {
        deviceNameArray[i]=deviceNumbers[i];
      }
      else
      {
        deviceNameArray[i]=deviceNames[i];
      }
      boolean deviceState=manager.deviceIsOnline(i);
      if(deviceState==false)
      {
        deviceStateArray[i]="Offline";
      }
      else
      {
        deviceStateArray[i]="Online";
      }
      // A device number waiting in GlobalConfig.JPUSH_SN selects the matching row, and the stored
      // number is then overwritten.
      if(deviceNumbers[i]!=null)
      {
        if(GlobalConfig.JPUSH_SN!=null)
        {
          if(deviceNumbers[i].compareTo(GlobalConfig.JPUSH_SN)==0)
          {
            selectedIndex=i;
            GlobalConfig.JPUSH_SN="";
          }
        }
      }
    }
  }

	/**
	 * Wires the device-list panel: data, adapter, row highlighting and the add, delete and done
	 * buttons. Only the adapter is guarded; each call installs fresh listeners.
	 */
	private void newPopDeviceList(){

		generateDeviceList();



		///////////////////////////////////////////////////////////////////////

		listViewDeviceList = (ListView)deviceListView.findViewById(R.id.listDeviceList);
		// The adapter is only attached when this activity first creates it.
		if(null == myAdapter){
			myAdapter = new MyAdapter(this);
			listViewDeviceList.setAdapter(myAdapter);
		}

		listViewDeviceList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int totalVisible, int totalDevice) {
				firstVisibleDevice = firstVisibleItem;
				totalVistibleDevice = totalVisible;
			}
		});

		listViewDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, 
					int position, long arg3) {

				selectedIndex = position;

				// getChildAt counts visible rows only, so the tapped row is child
				// position-firstVisibleDevice. Tapping position 7 while row 5 is first on screen
				// highlights child 2; rows off screen are painted later by MyAdapter from
				// selectedIndex.
				for (int i = 0; i < totalVistibleDevice; i++) {

					View wholeView = listViewDeviceList.getChildAt(i);

					if(null == wholeView)continue;

					TextView txtDeviceName = (TextView) wholeView.findViewById(R.id.txtDeviceName);
					TextView txtDeviceState = (TextView) wholeView.findViewById(R.id.txtDeviceState);

					//IF TEXT IS NULL, SHOULD NOT BE RUN
					if(null==txtDeviceName || null==txtDeviceState){
						continue;
					}
					if(i == position-firstVisibleDevice){
						wholeView.setBackgroundResource(R.drawable.blue_bar);
						txtDeviceName.setTextColor(Color.WHITE);
						txtDeviceState.setTextColor(Color.WHITE);
					}else{
						wholeView.setBackgroundResource(R.drawable.white_bar);
						txtDeviceName.setTextColor(Color.BLACK);
						txtDeviceState.setTextColor(Color.BLACK);
					}
				}
			}

		});

		final ImageButton btnAdd = (ImageButton)deviceListView.findViewById(R.id.btnAdd);

		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				View dlgView = LayoutInflater.from(VideoView.this).inflate(
						R.layout.addcameraview, null);
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(VideoView.this);
				serialNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR);
				verifyNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_VERIFY_CODE);
				dlgBuilder.setView(dlgView);
				dlgBuilder.setTitle(R.string.ENTER_VERIFY_CODE);

				// Both fields must be non-empty; the add runs on AddCameraThread, whose result
				// reaches messageHandler.
				dlgBuilder.setPositiveButton(getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();

						if (serialNo==null || serialNo.length()<1) {
							Toast.makeText(getApplicationContext(), R.string.EMPTY_DEVICE_NUMBER, Toast.LENGTH_SHORT).show();
							return;
						}
						if (verifyNo==null || verifyNo.length()<1) {
							Toast.makeText(getApplicationContext(), R.string.EMPTY_VERIFICATION_CODE, Toast.LENGTH_SHORT).show();
							return;
						}
						promptDialog = ProgressDialog.show(VideoView.this, "", getString(R.string.WAITING), true);
						(new Thread(new AddCameraThread())).start();
					}
				});
				// Typed values are saved in addCameraInfoMap, and shouldRecoverFromSleep keeps
				// onStop from exiting while the scanner, request code 2, is in front.
				dlgBuilder.setNegativeButton(R.string.SCAN_QR_CODE, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();
						shouldRecoverFromSleep = true;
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
		});

		final ImageButton btnDel = (ImageButton) deviceListView.findViewById(R.id.btnDel);

		btnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);

				builder.setMessage(getString(R.string.CONFIRM_REMOVE_CAMERA));
				builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Removal is refused with no selection, for the camera in use, or when
						// only one device is left.
						if(!(selectedIndex >= 0)){
							//PROMPT DIALOG
							Toast toast = Toast.makeText(getApplicationContext(), R.string.Select_a_device, Toast.LENGTH_SHORT);
							toast.show();

							return;
						}
						//CAN NOT REMOVE CURRENT ATTACHED DEVICE
						if (manager.getActiveCameraIndex() == selectedIndex) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_CURRENT_DEVICE, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						//CAN NOT REMOVE ONLY ONE DEVICE

						if (deviceNumbers.length == 1) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_THE_ONLY_DEVICE, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						// Removal runs on RemoveCameraThread; its finally block closes the prompt
						// and reports to messageHandler.
						promptDialog = ProgressDialog.show(VideoView.this, "", getString(R.string.WAITING), true);
						(new Thread(new RemoveCameraThread())).start();
					}
				});

				builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				AlertDialog alert = builder.create();

				alert.show();
			}
		});

		final ImageButton btnDeviceDone = (ImageButton)deviceListView.findViewById(R.id.btnDone);

		btnDeviceDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				imgPlayRecord.setVisibility(View.INVISIBLE);
				// Ignored while an open or close is pending.
				if (currentState == STATE_IN_OPEN || currentState == STATE_IN_CLOSE) {
					return;
				}

				//CHECK IF NO CAMERT IS SELECTED

				if(!(selectedIndex >= 0)){
					Toast.makeText(VideoView.this, getString(R.string.Select_a_device), Toast.LENGTH_SHORT).show();
					return;
				}

				//WHEN THE DEVICE IS NOT ONLINE

				if(!manager.deviceIsOnline(selectedIndex)){
					Toast.makeText(VideoView.this, getString(R.string.Device_not_online), Toast.LENGTH_SHORT).show();
					return;
				}

				if (!manager.deviceOEMIsOK(selectedIndex)){
					Toast.makeText(getApplicationContext(), R.string.WRONG_OEMID, Toast.LENGTH_SHORT).show();
					return;
				}

				// The panel and toolbars go away before the open or switch begins.
				hideDeviceList();

				hideToolbar();

				// ButtonRunnable makes the manager calls on a worker thread and sends UI changes
				// back through btnHandler.
				btnDoneThread = new Thread(new ButtonRunnable());
				btnDoneThread.start();


			}
		});

	}

	/**
	 * Dialog form of the device list: single-choice rows, OK to open or switch, and buttons for
	 * deleting or adding a camera. It starts with no selection even though the open camera's row
	 * is checked.
	 */
	private void popDeviceList() {

		selectedIndex = -1;

		//CONFIRM THE LIST DATA
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
		builder.setTitle(getString(R.string.DEVICE_LIST));
		// Offline devices get an "(Off)  " prefix; unnamed ones show their number.
		String[] displayArray = new String[deviceNumbers.length];
		for (int i = 0; i < deviceNumbers.length; i++) {
			if (deviceNames[i] != null && ! deviceNames[i].equals(""))
			{
				displayArray[i] = deviceNames[i];
				if (!manager.deviceIsOnline(i)){
					displayArray[i] = "(Off)  " + displayArray[i];
				}
			}
			else
				{
				displayArray[i] = deviceNumbers[i];
				if (!manager.deviceIsOnline(i)){
					displayArray[i] = "(Off)  " + displayArray[i];
				}
			}
		}

		int checkedIndex = manager.getActiveCameraIndex();

		builder.setSingleChoiceItems(displayArray, checkedIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				selectedIndex = item;
			}
		});

		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (currentState == STATE_IN_OPEN || currentState == STATE_IN_CLOSE) {
					return;
				}

				//CHECK IF NO CAMERT IS SELECTED

				if(!(selectedIndex >= 0)){
					Toast toast = Toast.makeText(VideoView.this, getString(R.string.Select_a_device), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				//WHEN THE DEVICE IS NOT ONLINE

				if(!manager.deviceIsOnline(selectedIndex)){
					Toast toast = Toast.makeText(VideoView.this, getString(R.string.Device_not_online), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				if (!manager.deviceOEMIsOK(selectedIndex)){
					Toast.makeText(getApplicationContext(), R.string.WRONG_OEMID, Toast.LENGTH_SHORT).show();
					return;
				}

				// Picking the open camera does nothing. With none open the selection opens
				// directly; otherwise the streams stop and the current camera closes with
				// operationType 2, so onCameraClosed opens nextIndex.
				int activeCamera = manager.getActiveCameraIndex();
				if (activeCamera == selectedIndex) {
					if (activeCamera < 0) {
						Toast toast = Toast.makeText(VideoView.this, getString(R.string.Select_a_device),
								Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
				} else {
					if(!(selectedIndex >= 0)){
						Toast toast = Toast.makeText(VideoView.this, getString(R.string.Select_a_device),
								Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					if (activeCamera < 0) {
						displayPromptDialog();
						currentState = STATE_IN_OPEN;
						try {
							manager.openCamera(selectedIndex);
						} catch (SipRunningException e1) {
							dismissPromptDialog();
							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
						} catch (SipSettingException e1) {
							dismissPromptDialog();
							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
						} catch (SoapException e) {
							dismissPromptDialog();
							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
						}
						// The watchdog starts even when the open threw.
						startTimer();
					} else {
						player_2.stopPlayVideo();
						player_2.stopPlayAudio();

						nextIndex = selectedIndex;
						resetUI();

						if (refreshRecordUITimer != null) {
							refreshRecordUITimer.cancel();
							refreshRecordUITimer = null;
						}

						if (player_2.videoIsRecording() && 
								!player_2.stopRecordingVideo()) {
							Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
						}
						setRecordVideoUI(false);

						operationType = 2;

						try {
							displayPromptDialog();
							currentState = STATE_IN_CLOSE;
							manager.closeCurrentCamera();

							startTimer();
						} catch (SipRunningException e) {
							currentState = STATE_IN_CLOSE;
							operationType = -1;

							stopTimer();

							startTimer();

							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
							try {
								manager.logout();
							} catch (ClientProtocolException e1) {
							} catch (IOException e1) {
							}
							manager.unInit();

						} catch (SipSettingException e2) {
							e2.printStackTrace();
							currentState = STATE_BLANK;
							operationType = -1;

							stopTimer();

							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
							manager.unInit();

						}
					}
				}

			}
		});
		// Same removal rules as the panel's delete button; cancelling clears the selection.
		builder.setNeutralButton(R.string.DELETE_CAMERA, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				//CONFIRM TO DELETE THE CAMERA

				AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);

				builder.setMessage(getString(R.string.CONFIRM_REMOVE_CAMERA));
				builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if(!(selectedIndex >= 0)){
							//PROMPT DIALOG
							Toast toast = Toast.makeText(getApplicationContext(), R.string.Select_a_device, Toast.LENGTH_SHORT);
							toast.show();

							return;
						}
						//CAN NOT REMOVE CURRENT ATTACHED DEVICE
						if (manager.getActiveCameraIndex() == selectedIndex) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_CURRENT_DEVICE, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						//CAN NOT REMOVE ONLY ONE DEVICE

						if (deviceNumbers.length == 1) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_THE_ONLY_DEVICE, Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						promptDialog = ProgressDialog.show(VideoView.this, "", getString(R.string.WAITING), true);
						(new Thread(new RemoveCameraThread())).start();
					}
				});

				builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = -1;
					}
				});

				AlertDialog alert = builder.create();

				alert.show();
			}
		});

		builder.setNegativeButton(R.string.ADD_CAMERA, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				View dlgView = LayoutInflater.from(VideoView.this).inflate(
																R.layout.addcameraview, null);
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(VideoView.this);
				serialNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR);
				verifyNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_VERIFY_CODE);
				dlgBuilder.setView(dlgView);
				dlgBuilder.setTitle(R.string.ENTER_VERIFY_CODE);

				dlgBuilder.setPositiveButton(getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();

						if (serialNo==null || serialNo.length()<1) {
							Toast.makeText(getApplicationContext(), R.string.EMPTY_DEVICE_NUMBER, Toast.LENGTH_SHORT).show();
							return;
						}
						if (verifyNo==null || verifyNo.length()<1) {
							Toast.makeText(getApplicationContext(), R.string.EMPTY_VERIFICATION_CODE, Toast.LENGTH_SHORT).show();
							return;
						}
						promptDialog = ProgressDialog.show(VideoView.this, "", getString(R.string.WAITING), true);
						(new Thread(new AddCameraThread())).start();
					}
				});
				dlgBuilder.setNegativeButton(R.string.SCAN_QR_CODE, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();
						shouldRecoverFromSleep = true;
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
		});

		AlertDialog alert = builder.create();
		alert.show();

		// Popup sized to 62.5% of the width and 90% of the height.
		alert.getWindow().setLayout((int) (screenWidth * 0.625f), (int) (screenHeight * 0.9f));	// size of popup not whole screen
	}

	/*************************verify the video password**********************/
	private void verifyVideoPassword() {
		// After the third wrong password the stream is closed instead of asking again: count 0
		// asks, each wrong answer adds one, and at 3 this branch runs.
		if (passwordFailCount >= 3) {
			passwordFailCount = 0;
			videoIsOn = false;
			try {
				stopTimer();
				Toast.makeText(this,
						getString(R.string.VIDEO_KEY_ENTER_TOO_MANY_TIMES),
						Toast.LENGTH_LONG).show();

				// The watchdog covers the close; if sending it fails, the state goes blank at
				// once.
				startTimer();
				manager.closeCurrentCamera();

			} catch (SipRunningException ex) {
				stopTimer();
				currentState = STATE_BLANK;
			} catch (SipSettingException ex) {
				stopTimer();
				currentState = STATE_BLANK;
			}

			// With operationType 0, onCameraClosed takes its last branch and releases the
			// connection.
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
			// Not cancelable, so only OK or Cancel closes it.
			dlg.setCancelable(false);
			dlg.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String videoPassword = videoPasswordEdit.getText()
									.toString();
							// A non-null result is treated as accepted and given to the player as
							// the decryption key, with the manager's encryption type.
							byte[] outPassword = manager
									.authenVideoPassword(videoPassword);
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
									// Same stream setup as onCameraOpened's unencrypted path, plus
									// the key.
									player_2.resetConnectonInfo();
									player_2.setAudioIpAndPort(rtpAudioIp,
											rtpAudioPort);
									player_2.setVideoIpAndPort(rtpVideoIp,
											rtpVideoPort);
									player_2.setLocalAudioIpAndPort(manager.getLocalIp(),
											manager.getLocalAudioPort());
									player_2.setLocalVideoIpAndPort(manager.getLocalIp(),
											manager.getLocalVideoPort());
									currentFramerate = manager.getFramerate();
									player_2.setCallId(manager.getSessionCallId());
									player_2.setVideoPassword(outPassword,
											manager.getVideoEncryptType());
									player_2.setSessionId(manager.getSessionId());
									player_2.setReTransmissionFlag(retransmissionFlag);
									player_2.setBufferPlayFlag(bufferPlay);

									// accept stream started,so we can receive
									// data
									startRefreshSignal();
									if (player_2.videoIsPlaying() != true) {
										player_2.startPlayVideo();
									}
									if (player_2.audioIsPlaying() != true) {
										player_2.startPlayAudio();
									}

								} catch (InvalidNetArgumentException | PlayerSettingException er) {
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
								// Calls itself to show a new dialog; the count check at the top
								// decides when to stop.
								passwordFailCount++;
								verifyVideoPassword();
							}
						}
					});
			dlg.setNegativeButton(R.string.CANCEL,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel blanks the opening text and marks the video off.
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
	 * Packs "a.b.c" as a*10000+b*100+c so versions compare as ints: "1.4.0" gives 10400 and
	 * "2.1.0" gives 20100. A part of 100 or more spills into the next field, and without exactly
	 * two dots substring or parseInt throws.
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
		
		return ver1 * 10000 + ver2 * 100 + ver3;
	}

	/**
	 * Success callback for an open or invite: ends the watchdog and prompt, records the camera's
	 * settings and capabilities, then either asks for the video password or sets the player's RTP
	 * endpoints and starts playback.
	 */
	@Override
	public void onCameraOpened() {

		stopTimer();
		currentState = STATE_OPENED;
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
		
		// 320-wide streams are shown at double size, so 320×240 displays as 640×480.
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
		// The preset button stays enabled only for the preset model.
		if (currentCameraIndex < 0) {
			disablePresetButton();
		} else {
			if (devicePlatforms[currentCameraIndex] == null
					|| devicePlatforms[currentCameraIndex].compareTo(MODEL_SUPPORT_PRESET) != 0) {
				disablePresetButton();
			}
		}

		// check if the device firmware support retransmission
		retransmissionFlag = 0; // 0:disable retransmission ; 1:enable
									// retransmission;
		if (currentCameraIndex >= 0 && devicePlatforms[currentCameraIndex] != null
				&& devicePlatforms[currentCameraIndex].compareTo("FHL3501") == 0) {
			String firmwareStr = deviceFirmwares[currentCameraIndex];
			int firmwareInt = firmwareStrToInt(firmwareStr);
			// Example: firmware "1.0.6" gives 10006, at least the 10005 of the minimum, so
			// retransmission is on.
			if (firmwareInt >= firmwareStrToInt(FIRMWARE_SUPPORT_RETRANSMISSION)) {
				retransmissionFlag = 1;
			}
		}

		// check if the device firmware support playback
		sdCardPlay = false;

		if (currentCameraIndex >= 0 && devicePlatforms[currentCameraIndex] != null
				&& devicePlatforms[currentCameraIndex].compareTo(MODEL_SUPPORT_SD_CARD_PLAY) == 0) {
			String firmwareStr = deviceFirmwares[currentCameraIndex];
			int firmwareInt = firmwareStrToInt(firmwareStr);
			if (firmwareInt >= firmwareStrToInt(FIRMWARE_SUPPORT_SD_CARD_PLAY)) {
				sdCardPlay = true;
			} else {
				// Too-old firmware on the event-capable model disables the event button; on other
				// models sdCardPlay stays false and the button's handler returns early.
				disableAlarmEventButton();

			}
		}

		// check if the device firmware support play with cache.
		bufferPlay = 0;

		// Checks every model/firmware pair; any matching pair with new enough firmware sets 1.
		for (int i = 0; i < MODEL_SUPPORT_BUFFER_PLAY.length; i++) {
			if (currentCameraIndex >= 0 && devicePlatforms[currentCameraIndex] != null
					&& devicePlatforms[currentCameraIndex]
							.compareTo(MODEL_SUPPORT_BUFFER_PLAY[i]) == 0) {
				String firmwareStr = deviceFirmwares[currentCameraIndex];
				int firmwareInt = firmwareStrToInt(firmwareStr);
				if (firmwareInt >= firmwareStrToInt(FIRMWARE_SUPPORT_BUFFER_PLAY[i])) {
					bufferPlay = 1;
				}
			}
		}
				

		// Width here is after doubling, so a 320-wide stream highlights SD.
		if (videoWidth == 1280) {
			
			btnHd.setBackgroundResource(R.drawable.hd_selected);
			btnSd.setBackgroundResource(R.drawable.sd);

		} else if (videoWidth == 640) {

			btnHd.setBackgroundResource(R.drawable.hd);
			btnSd.setBackgroundResource(R.drawable.sd_selected);

		}

		// Mirror settings are requested for live video only.
		if (!playRecord) {
			
				manager.getVideoMflipConfig();
		}

		// When the camera was opened for the alarm settings, they are read now.
		if (getAlarmSetting) {
			manager.getAlarmConfig();
		}

		// For playback, UI_MSG_PLAY_RECORD_END follows pTime + 3 seconds later, so a 60 s clip
		// ends after 63 s; the task also cancels the watchdog.
		int pTime = thisSetting.getPTime();
		if (playRecord && pTime > 0) {
			Timer mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				public void run() {
					mTimer.cancel();
					if (VideoView.this.timer != null) {
						VideoView.this.timer.cancel();
						VideoView.this.timer = null;
					}
					Message msg = new Message();
					msg.arg1 = UI_MSG_PLAY_RECORD_END;
					uiHandler.sendMessage(msg);
				}
			}, 1000 * (pTime + 3));

		}

		try {

			// An encrypted stream waits for verifyVideoPassword to start playback.
			if (manager.videoIsEncrypted()) {
				verifyVideoPassword();
			} else {
				player_2.disableVideoEncrypt();

				String rtpVideoIp = manager.getDstRtpVideoIp();
				int rtpVideoPort = manager.getDstRtpVideoPort();
				String rtpAudioIp = manager.getDstRtpAudioIp();
				int rtpAudioPort = manager.getDstRtpAudioPort();
				currentFramerate = manager.getFramerate();
				player_2.resetConnectonInfo();
				player_2.setAudioIpAndPort(rtpAudioIp, rtpAudioPort);
				player_2.setVideoIpAndPort(rtpVideoIp, rtpVideoPort);
				player_2.setLocalAudioIpAndPort(manager.getLocalIp(),
						manager.getLocalAudioPort());
				player_2.setLocalVideoIpAndPort(manager.getLocalIp(),
						manager.getLocalVideoPort());

				// Clears the pending operation now that the stream is set up.
				operationType = 0;
				player_2.setCallId(manager.getSessionCallId());
				player_2.setSessionId(manager.getSessionId());
				player_2.setReTransmissionFlag(retransmissionFlag);
				player_2.setBufferPlayFlag(bufferPlay);

				startRefreshSignal();

				// Live and playback both start audio and video; playback also disables talk and
				// presets, and with neither flag set all buttons are disabled.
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
			// If the player rejects the network arguments, the streams stop and the camera is
			// closed; failing to send the close shows an alert.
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
						}).show();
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

	/**
	 * Dispatches on operationType: 1 logs out and exits, 2 opens nextIndex, 5 invites the chosen
	 * event file, 6 invites live video for nextIndex, and anything else releases the connection.
	 */
	@Override
	public void onCameraClosed() {

		stopTimer();
		videoIsOn = false;
		currentState = STATE_CLOSED;
		// exitTimer is cancelled so the forced exit doesn't run a second time.
		if (operationType == 1) {
			if (exitTimer != null) {
				exitTimer.cancel();
				exitTimer = null;
			}
			try
			{
				manager.logout();
			}
			catch(Exception ex)
			{
				
			}
			manager.unInit();
			player_2 = null;
			operationType = -1;
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		} else if (operationType == 2) {

			// Reopens only when a target was recorded; the watchdog then waits for onCameraOpened.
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
				// selectedIndex follows the camera now opening, and nextIndex is cleared after use.
				startTimer();
				selectedIndex = nextIndex;
				nextIndex = -1;
			}
		} else if (operationType == 5) {


			// Playback reuses the session: the chosen file path is invited after the live stream
			// closes, and the watchdog waits for the answer.
			try {
				manager.inviteRecord(curFile);
				
				
			} catch (SipSettingException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
			} catch (SipRunningException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
			}
			startTimer();

		} else if (operationType == 6) {
			try {
				manager.inviteCamera(nextIndex);
				
			} catch (SipSettingException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
			} catch (SipRunningException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
			}
			startTimer();
		} else {
			// Closes with no follow-up end here.
			manager.unInit();
			operationType = -1;
		}
	}

	/**
	 * Acknowledges pan, preset and quality changes by ending their prompt and watchdog.
	 */
	@Override
	public void onCameraParameterChanged() {
		dismissPromptDialog();
		stopTimer();

	}

	/**
	 * Ends the pending prompt and watchdog and shows a message chosen by the error or by the
	 * pending operation.
	 */
	@Override
	public void onReceiveError(int errorType) {

		dismissPromptDialog();
		stopTimer();

		// A missing preset gets its own message; otherwise operationType 2 is a camera change, 3 a
		// registration and 4 a reconnect.
		if (errorType == ConnectionManager.ERROR_PRESET_NOT_EXIST) {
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
		// Zoom back to 1, audio toggles blocked until the next success, and every toolbar button
		// disabled.
		scaleRate = 1;
		audioMonitoringOpEnabled = false;
		player_2.resetScreenScale();
		disableAllButton();
	}

	/**
	 * Same close-and-exit as the exit dialog's OK, run without asking, from screen-off and onStop.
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
			// onCameraClosed sees 1 and logs out, releases the manager and ends the process.
			operationType = 1;
			currentState = STATE_IN_CLOSE;
			manager.closeCurrentCamera();
			// force the exit if the camera never reports it was closed
			exitTimer = new Timer();
			exitTimer.schedule(new TimerTask() {
				public void run() {
					Message msg = new Message();

					byeMessagehandler.sendMessage(msg);
				}
			}, EXIT_BYE_TIMEOUT_IN_MS);

		}

		catch (SipRunningException e) {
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

	/**
	 * Leaving the screen closes the camera and ends the process, except after the back key or exit
	 * button, before onCreate finished, or while the QR scanner is open.
	 */
	@Override
	protected void onStop() {
		if(homeClickFlag && activityCreated&&!shouldRecoverFromSleep)
		{
			exitActivity();
		}
		super.onStop();
	}

	/**
	 * Back closes one layer at a time: the event list, then alarm settings back to the device
	 * list, then the device list, and only then asks to exit.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			homeClickFlag = false;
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
										currentState = STATE_IN_CLOSE;
										manager.closeCurrentCamera();
										exitTimer = new Timer();
										exitTimer.schedule(new TimerTask() {
											public void run() {
												Message msg = new Message();

												byeMessagehandler
														.sendMessage(msg);
											}
										}, EXIT_BYE_TIMEOUT_IN_MS);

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

		// Returning false leaves the event unconsumed.
		return false;
	}

	/**
	 * Generic acknowledgement from the camera: during an alarm save it counts toward 2, otherwise
	 * it closes the prompt and allows audio toggling again.
	 */
	@Override
	public void onMessageSuccess() {
        // At 2 the save is complete: watchdog, prompt and panel are closed and the audio flag is
        // left as it was.
        if (operationType == 7) {
            alarmSetSucceeded++;
            if (alarmSetSucceeded == 2) {
                stopTimer();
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
	 * cancellation a message with arg1 = 7 goes to the handler, which dismisses the prompt.
	 */
	private void startTimer() {
		stopTimer();

		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
                Message msg = new Message();
                msg.arg1 = MESSAGE_TYPE_TIMEOUT;
                messageHandler.sendMessage(msg);
			}
		}, TIMEOUT_IN_MS);
	}

	/**
	 * Called by every callback that answers a request, so the timeout message only appears when no
	 * answer came.
	 */
	private void stopTimer() {
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Restarts the signal poll; the first reading is taken at once.
	 */
	private void startRefreshSignal() {
		stopRefreshSignal();
		refreshSignalTimer = new Timer();
		refreshSignalTimer.schedule(new RefreshSignalTask(), 0, REFRESH_SIGNAL_PERIOD_IN_MS);
	}

	private void stopRefreshSignal() {
		if (null != refreshSignalTimer) {
			refreshSignalTimer.cancel();
			refreshSignalTimer = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The watchdog and the buffer-alert timer end with the screen.
		stopTimer();
		if (null != frameAlertTimer) {
			frameAlertTimer.cancel();
			frameAlertTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * Re-enables the keyguard when this activity holds a lock.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (null != mKeyguardLock) {
			mKeyguardLock.reenableKeyguard();
		}
	}

	/**
	 * Replaces any open prompt, so repeated calls leave one dialog.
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
	 * The stream went quiet: the state returns to opening, the watchdog starts, and reconnect runs
	 * with operationType 4, so an error shows the open-camera message. Exceptions from reConnect
	 * are dropped and left to the watchdog.
	 */
	@Override
	public void onReceiveRtpTimeout() {
		startTimer();
		currentState = STATE_IN_OPEN;
		operationType = 4;
		try {
			manager.reConnect();
		} catch (SipSettingException e) {

		} catch (SipRunningException e) {

		}
	}

	/**
	 * Re-arms the overflow alert after 15 s; a new alert replaces any pending timer.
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

	/**
	 * Offers to lower the framerate after a buffer overflow, at most once per 15 s and never
	 * during playback.
	 */
	@Override
	public void onReceiveBufferOverflow() {
		if (popFrameAlertEnabled && !isFrameAlertShown && !playRecord) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.VIDEO_BUFFER_OVERFLOW);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Integer 70%: 15 becomes 10 and 10 becomes 7; at 1, 1 * 7 / 10 is 0, so
					// nothing is sent.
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
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					isFrameAlertShown = false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			// Both flags change as the dialog shows, so further overflow reports are ignored until
			// a button or the timer resets them.
			isFrameAlertShown = true;
			popFrameAlertEnabled = false;
			// suppress further buffer alerts for a while
			startFrameAlertTimer();
		}
	}

	/**
	 * Only flags isSlip; the layout isn't rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		isSlip = true;
	}

	/**
	 * Same add-camera dialog as the list's add button, reopened after a scan so the result can be
	 * written into it.
	 */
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

	private void presettingOper(int operType) {
		String actionString;
		int calcPresetName;
		// Codes 1..4 save the current position as preset n; 5..8 move to preset code-4, so 7
		// becomes GoToPreset 3.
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
		// Request 3 is the preset screen; a result code of 0 means nothing was chosen.
		if (requestCode == 3 && resultCode != 0 ) {
			presettingOper(resultCode);
		}
		// Request 2 is the QR scanner; the add dialog is shown again either way.
		if (requestCode == 2) {
			shouldRecoverFromSleep = false;
			popAddCameraView();
			// A result code of 0 with an intent is read as a scan; the text comes under "BARCODE".
			if (resultCode == 0 && null != intent) {
				String dataStr = intent.getExtras().getString("BARCODE");
				Map<String, String> readMap = new HashMap<String, String>();
				// Key=value form: pairs split on '&'. A key without a value is kept with an empty
				// value, except version, oemid and o.
				if (dataStr.indexOf("=") != -1) {
					int i;
					String[] arr1 = dataStr.split("&");
					for (i = 0; i < arr1.length; i++) {
						String[] arr2 = arr1[i].split("=");
						if (arr2.length == 2) {
							readMap.put(arr2[0], arr2[1]);
						} else if (arr2.length == 1) {
							if (!arr2[0].equals("version") && !arr2[0].equals("oemid") && !arr2[0].equals("o")) {
								readMap.put(arr2[0], "");
							}
						}
					}
					// version above 2 asks the user to update; 2 uses the short keys o, d and v,
					// and 1 uses oemid, devicenumber and verificationcode. Either needs the OEM id
					// to match this client's, or one side to be "0".
					if (readMap.containsKey("version")) {
						String s = readMap.get("version");
						int intVer = -1;
						try {
							intVer = Integer.valueOf(s);
						} catch (NumberFormatException e){

						}
						if(intVer > 2){
							Toast.makeText(getApplicationContext(), R.string.UPDATE_PROMPT, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						if (intVer == 2) {
							// Short keys are renamed as they are merged, d to devicenumber and v
							// to verificationcode; other keys keep their names.
							if(readMap.containsKey("o") && readMap.containsKey("d") && readMap.containsKey("v")
									&& (GlobalConfig.clientOEMID.equals(readMap.get("o")) || GlobalConfig.clientOEMID.equals("0") || readMap.get("o").equals("0"))){
								Set<String> keySet = readMap.keySet();
								Iterator<String> itr = keySet.iterator();
								while(itr.hasNext()){
									String key = itr.next();
									String addKey = key;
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
					// Legacy text "a&b&c&d" fills the device number with c and the code with d. A
					// missing '&' makes indexOf return -1, substring throw, and the invalid-code
					// toast appear.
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
				// No scan came back: the values typed before scanning are put back.
				serialNoEdit.setText(addCameraInfoMap.get("devicenumber"));
				verifyNoEdit.setText(addCameraInfoMap.get("verificationcode"));
			}
		}
	}

	/**
	 * Returning true marks every down as handled, so onTouchEvent does not pass it to the scale
	 * detector.
	 */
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

	/**
	 * A single tap toggles the toolbars.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (toolbarEnabled()) {
			hideToolbar();
		} else {
			enableToolbar();
		}
		return true;
	}

	/**
	 * The scale detector was built with its own listener in onCreate, so these do nothing for it.
	 */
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

	/**
	 * Resets the listing to empty at depth 0 and wires the event panel's list and buttons; the
	 * adapter is made once and reads curDirList directly.
	 */
	private void initEventList()
	{
		curDirDepth = 0;
		curDirList.fileNameList = new ArrayList<String>();
		curDirList.displayNameList = new ArrayList<String>();
		curDirList.typeList = new ArrayList<String>();
		curDirList.hasMore = false;
		
		mPullDownView = (MyPullDownListView) eventListView.findViewById(R.id.listViewEvent);
		listViewEventList = mPullDownView.mListView;
		
		if (eventListAdapter == null)
		{
			eventListAdapter = new EventListAdapter(this);
			listViewEventList.setAdapter(eventListAdapter);
		}

        // Load-more starts enabled; updateEventList turns it off when the camera reports the last
        // page.
        mPullDownView.setRefreshListioner(this);
        mPullDownView.setMore(true);
		
		listViewEventList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				firstVisibleEvent	= firstVisibleItem;
				totalVisibleEvent	= visibleItemCount;
			}
		});
		
		
		listViewEventList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				selectedEvent = position;
				
				for (int i=0; i<totalVisibleEvent; i++)
				{
					View wholeView	= listViewEventList.getChildAt(i);
					if(wholeView != null)
					{
						TextView txtFileName	= (TextView) wholeView.findViewById(R.id.txtFileName);
						ImageView imgFileIcon	= (ImageView) wholeView.findViewById(R.id.imgFileIcon);
						if (txtFileName != null && imgFileIcon != null)
						{
							// Child i is list position firstVisibleEvent+i and data index one
							// less.
							if (selectedEvent == firstVisibleEvent+i)
							{
								wholeView.setBackgroundResource(R.drawable.blue_bar);
								txtFileName.setTextColor(0xFFFFFFFF);
								if (curDirList.typeList.get(firstVisibleEvent+i-1).equals("1"))
									imgFileIcon.setImageResource(R.drawable.folder_selected);
								else
									imgFileIcon.setImageResource(R.drawable.video_selected);
							}
							else
							{
								wholeView.setBackgroundResource(R.drawable.white_bar);
								txtFileName.setTextColor(0xFF000000);
								if (curDirList.typeList.get(firstVisibleEvent+i-1).equals("1"))
									imgFileIcon.setImageResource(R.drawable.folder);
								else
									imgFileIcon.setImageResource(R.drawable.video);
							}
						} // end of if
					} // end of if
				} // end of for
			} // end of onItemClick
		});
		
		

        ImageButton		btnEventBack	= (ImageButton) eventListView.findViewById(R.id.imgBtnEventBack);

		// set up listener for back button: leave the list or go up one directory
		btnEventBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// At a root, back just closes the panel.
				if(curDirDepth == 0)
				{
					hideEventList();
				}
				else
				{
					// Drops the last folder from curPath: "/A/B/" trims to "/A/B", then to "/A/".
					curDirDepth --;
					int lastSeperator = curPath.lastIndexOf("/");
					curPath = curPath.substring(0, lastSeperator);
					lastSeperator = curPath.lastIndexOf("/");
					curPath = curPath.substring(0, lastSeperator + 1);
					
					curDirList.fileNameList.removeAll(curDirList.fileNameList);
					curDirList.displayNameList.removeAll(curDirList.displayNameList);
					curDirList.typeList.removeAll(curDirList.typeList);
					
					// Restores the saved parent listing for the current tree and pops it from the
					// stack.
					if(curDirNumber == MOTION_DIR_NUMBER)
					{
						curDirList.fileNameList.addAll(MotionDirList.get(curDirDepth).fileNameList);
						curDirList.displayNameList.addAll(MotionDirList.get(curDirDepth).displayNameList);
						curDirList.typeList.addAll(MotionDirList.get(curDirDepth).typeList);
						curDirList.hasMore = MotionDirList.get(curDirDepth).hasMore;
						MotionDirList.remove(curDirDepth);
					}
					else
					{
						curDirList.fileNameList.addAll(DIDODirList.get(curDirDepth).fileNameList);
						curDirList.displayNameList.addAll(DIDODirList.get(curDirDepth).displayNameList);
						curDirList.typeList.addAll(DIDODirList.get(curDirDepth).typeList);
						curDirList.hasMore = DIDODirList.get(curDirDepth).hasMore;
						DIDODirList.remove(curDirDepth);
					}
					
					eventListAdapter.notifyDataSetChanged();
					mPullDownView.setMore(curDirList.hasMore);
					selectedEvent = -1;
				}
			} // end of onClick
		}); // end of onClickListener for btnEventBack

        ImageButton		btnEventDone	= (ImageButton) eventListView.findViewById(R.id.btnEventDone);
        
		// set up listener for done button: open the selected directory or play the selected file
		btnEventDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Positions 1 to the list size map to data index selectedEvent-1; 0 or -1 does
				// nothing.
				if(selectedEvent > 0 && selectedEvent <= curDirList.fileNameList.size())
				{
					operationType = 8;
					// A folder: a copy of the current listing is pushed onto this tree's stack,
					// the depth goes up, and the folder's first page is requested; onGetAlarmEvent
					// fills the new lists.
					if (curDirList.typeList.get(selectedEvent-1).equals("1"))
					{
						curPath += curDirList.fileNameList.get(selectedEvent-1) + "/";
						DirListStruct tempDirList = new DirListStruct();
						tempDirList.fileNameList = new ArrayList<String>();
						tempDirList.displayNameList = new ArrayList<String>();
						tempDirList.typeList = new ArrayList<String>();
						tempDirList.fileNameList.addAll(curDirList.fileNameList);
						tempDirList.displayNameList.addAll(curDirList.displayNameList);
						tempDirList.typeList.addAll(curDirList.typeList);
						tempDirList.hasMore = curDirList.hasMore;
						if(curDirNumber == MOTION_DIR_NUMBER)
							MotionDirList.add(tempDirList);
						else
							DIDODirList.add(tempDirList);
						curDirDepth++;
						curDirList.fileNameList = new ArrayList<String>();
						curDirList.displayNameList = new ArrayList<String>();
						curDirList.typeList = new ArrayList<String>();
						manager.getMediaStorageList(curPath, 0);
						selectedEvent = -1;
						displayPromptDialog();
						startTimer();
					}
					else
					{
						// A file: everything stops and the live session closes with operationType
						// 5, so onCameraClosed invites this path for playback.
						curFile = curPath + curDirList.fileNameList.get(selectedEvent-1);
						
						try
						{
							playRecord = true;
							playLive = false;
							if (refreshRecordUITimer != null)
							{
								refreshRecordUITimer.cancel();
								refreshRecordUITimer = null;
							}
							if (player_2.videoIsRecording())
							{
								if (!player_2.stopRecordingVideo())
									Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
							}
							setRecordVideoUI(false);
		
								stopRefreshSignal();
								resetUI();
								if (player_2.videoIsPlaying())
									player_2.stopPlayVideo();
								if (player_2.audioIsPlaying())
									player_2.stopPlayAudio();
								if (player_2.audioIsTransferring())
									player_2.stopTransferringAudio();
							
							hideEventList();
							topToolbarView.setVisibility(View.INVISIBLE);
							
							operationType = 5;
							currentState = STATE_IN_CLOSE;
							waitingTextShouldHide = false;
							displayAdv();
							startTimer();
							
								manager.closeCurrentCamera();
						}
						catch (SipSettingException e2)
						{
							e2.printStackTrace();
						}
						catch (SipRunningException e2)
						{
							e2.printStackTrace();
						}
					}

				}
			}
		});


        btnMotion	= (Button) eventListView.findViewById(R.id.btnMotion);
        btnDIDO		= (Button) eventListView.findViewById(R.id.btnDIDO);

        
		// set up listener for motion button: switch to the motion event directory
		btnMotion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Switching trees pops the other tree's saved levels from curDirDepth-1 down to 0,
				// then loads the new root. At depth 2 in the DIDO tree it removes entries 1 and 0.
				if(curDirNumber != MOTION_DIR_NUMBER)
				{
					do
					{
						curDirDepth--;
						if(curDirDepth < 0)
						{
							curDirDepth = 0;
							curDirNumber = MOTION_DIR_NUMBER;
							curPath = MOTION_EVENT_PATH;
							btnMotion.setBackgroundResource(R.drawable.button_motion_pressed_style);
							btnDIDO.setBackgroundResource(R.drawable.button_dido_style);
							curDirList.fileNameList.removeAll(curDirList.fileNameList);
							curDirList.displayNameList.removeAll(curDirList.displayNameList);
							curDirList.typeList.removeAll(curDirList.typeList);
							displayPromptDialog();
							manager.getMediaStorageList(curPath, 0);
							operationType = 8;
							startTimer();

							return;
						}
						DIDODirList.remove(curDirDepth);
					} while (true);
				}
			} // end of onClick
		}); // end of onClickListener for btnMotion
		
		// set up listener for DIDO button: switch to the DIDO event directory
		btnDIDO.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Mirror of the motion button for the DIDO tree, popping MotionDirList instead.
				if(curDirNumber != DIDO_DIR_NUMBER)
				{
					do
					{
						curDirDepth--;
						if(curDirDepth < 0)
						{
							curDirDepth = 0;
							curDirNumber = DIDO_DIR_NUMBER;
							curPath = DIDO_EVENT_PATH;
							btnMotion.setBackgroundResource(R.drawable.button_motion_style);
							btnDIDO.setBackgroundResource(R.drawable.button_dido_pressed_style);
							curDirList.fileNameList.removeAll(curDirList.fileNameList);
							curDirList.displayNameList.removeAll(curDirList.displayNameList);
							curDirList.typeList.removeAll(curDirList.typeList);
							displayPromptDialog();
							manager.getMediaStorageList(curPath, 0);
							operationType = 8;
							startTimer();

							return;
						}
						MotionDirList.remove(curDirDepth);
					} while (true);
				}
			} // end of onClick
		}); // end of onClickListener for btnDIDO
	}

	/**
	 * Pull-down: after 1 s, reloads the folder with offset -1 and flags the next update as a
	 * replace.
	 */
	@Override
	public void onRefresh()
	{
		// handle event list pull down event
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{

				operationType = 8;
				eventListRefresh = true;
				manager.getMediaStorageList(curPath, -1);
			}
		}, 1000);
	}

	/**
	 * Push-up: after 1 s, asks for entries after those already shown, using the current count as
	 * offset.
	 */
	@Override
	public void onLoadMore()
	{
		// handle event list push up event
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				operationType = 8;
				manager.getMediaStorageList(curPath, curDirList.fileNameList.size());
			}

		}, 1000);
	}

	/**
	 * Closes the other panels first and keeps the toolbar up while the list is open.
	 */
	private void showEventList()
	{
		if(!isEventListVisible())
		{
			hideAlarmSetting();
			hideDeviceList();
			bottomBarShouldHide 			= false;
			Animation	animation			= AnimationUtils.loadAnimation(this, R.anim.fly_in_from_right);
			eventListView.setAnimation(animation);
			eventListView.setVisibility(View.VISIBLE);
		}
	}

	private void hideEventList()
	{
		if(isEventListVisible())
		{
			Animation	animation		= AnimationUtils.loadAnimation(this, R.anim.fly_out_to_right);
			eventListView.setAnimation(animation);
			eventListView.setVisibility(View.INVISIBLE);
			bottomBarShouldHide				= true;
		}
	}

    private boolean isEventListVisible()
    {
		return (eventListView.getVisibility() == View.VISIBLE);
    }

	/**
	 * Applies the page received in SipOperation.alarmEventList: appended, or replacing the listing
	 * after a refresh.
	 */
	private void updateEventList()
	{
		
		if(eventListRefresh)
		{
			eventListRefresh = false;
			curDirList.fileNameList.removeAll(curDirList.fileNameList);
			curDirList.displayNameList.removeAll(curDirList.displayNameList);
			curDirList.typeList.removeAll(curDirList.typeList);
		}
		
		curDirList.fileNameList.addAll(SipOperation.alarmEventList.name);
		curDirList.displayNameList.addAll(SipOperation.alarmEventList.displayName);
		curDirList.typeList.addAll(SipOperation.alarmEventList.type);
		// A flags value of "1" means this was the last page.
		if (SipOperation.alarmEventList.flags.equals("1"))
		{
			curDirList.hasMore = false;
			mPullDownView.setMore(false);
		}
		else
		{
			curDirList.hasMore = true;
			mPullDownView.setMore(true);
		}
		// An empty page shows a not-found message but still updates the list.
		if (SipOperation.alarmEventList.name.size() == 0)
		{
			Toast.makeText(this, R.string.FILE_NOT_FOUND, Toast.LENGTH_LONG).show();
		}

		eventListAdapter.notifyDataSetChanged();

		// Ends both the pull-down and push-up spinners whichever started the request.
		mPullDownView.onRefreshComplete();
		mPullDownView.onLoadMoreComplete();
		
		
	}

	/**
	 * Answer to a listing request: ends the watchdog and prompt, then applies the page.
	 */
	@Override
	public void onGetAlarmEvent()
	{
		stopTimer();
		dismissPromptDialog();
		updateEventList();
	}

	/**
	 * Runs on a worker thread from the alarm-setting arrow. For the open camera it just requests
	 * the config; otherwise the open camera (if any) closes with operationType 2 so nextIndex
	 * opens, or selectedIndex opens directly, and onCameraOpened fetches the config because
	 * getAlarmSetting is set.
	 */
	private void getAlarmConfig()
	{
		if (selectedIndex == manager.getActiveCameraIndex())
		{
			manager.getAlarmConfig();
		}
		else
		{
			// UI work is posted to btnHandler because this runs off the UI thread.
			Message msg1 = new Message();
			Message msg2 = new Message();
				
			if (refreshRecordUITimer != null)
			{
				refreshRecordUITimer.cancel();
				refreshRecordUITimer = null;
			}
			if (player_2.videoIsRecording())
			{
				if (!player_2.stopRecordingVideo())
				{
					msg1.arg1 = BUTTON_TOAST;
					msg1.arg2 = R.string.RECORD_VIDEO_FAIL;
					btnHandler.sendMessage(msg1);
				}
			}

			msg2.arg1 = BUTTON_RESET_UI;
			btnHandler.sendMessage(msg2);
			stopRefreshSignal();
			if (player_2.videoIsPlaying())
				player_2.stopPlayVideo();
			if (player_2.audioIsPlaying())
				player_2.stopPlayAudio();
			if (player_2.audioIsTransferring())
				player_2.stopTransferringAudio();
			
			// onCameraClosed opens this index when the close finishes.
			nextIndex = selectedIndex;
			startTimer();
			
			// With video off there is nothing to close, so the selected camera is opened directly.
			if (videoIsOn)
			{
				try
				{
					operationType = 2;
					currentState = STATE_IN_CLOSE;
					waitingTextShouldHide = true;
					manager.closeCurrentCamera();
				}
				catch (SipRunningException e2)
				{
					e2.printStackTrace();
				}
				catch (SipSettingException e2)
				{
					e2.printStackTrace();
				}
			}
			else
			{
				try
				{
					currentState	= STATE_IN_OPEN;
					operationType	= 0;
					manager.openCamera(selectedIndex);
				}
				catch (SipSettingException e)
				{
					e.printStackTrace();
				}
				catch (SipRunningException e)
				{
					e.printStackTrace();
				}
				catch (SoapException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows the alarm panel filled from SipOperation.alarmConfig and records the previous values
	 * the done button compares against.
	 */
	@Override
	public void onGetAlarmConfig()
	{
		String firmwareStr;
		int firmwareInt;
		boolean pushEn = false;
		if(selectedIndex >= 0)
		{
			// Push is available only for the alarm-notification model with new enough firmware.
			checkBoxPushSwitch.setEnabled(false);
			if (devicePlatforms[selectedIndex] != null && (devicePlatforms[selectedIndex].compareTo(MODEL_SUPPORT_ALARM_NOTIFICATION) == 0))
			{
				firmwareStr = deviceFirmwares[selectedIndex];
				firmwareInt = firmwareStrToInt (firmwareStr);
				if (firmwareInt >= firmwareStrToInt (FIRMWARE_SUPPORT_ALARM_NOTIFICATION))
					pushEn = true;
				if (pushEn)
					checkBoxPushSwitch.setEnabled(true);
			}
			currentState = STATE_OPENED;
			getAlarmSetting = false;
			stopTimer();
			dismissPromptDialog();
			showAlarmSetting();
			
			// The alarm counts as on only when its switch and the motion, record and overwrite
			// switches are all on.
			prevAlarmSwitch = (SipOperation.alarmConfig.alarmSwitch && SipOperation.alarmConfig.alarmMotionSwitch && SipOperation.alarmConfig.alarmRecordSwitch && SipOperation.alarmConfig.alarmOverwriteSwitch) ? true : false;
			prevAlarmSensitivity = SipOperation.alarmConfig.alarmSensitivity;
			
			checkBoxAlarmSwitch.setChecked(prevAlarmSwitch);
			txtAlarmSensitityDisplay.setText("" + prevAlarmSensitivity);
			// Sensitivity n is shown at progress n*10, so 6 sits at 60.
			seekbarAlarm.setProgress(prevAlarmSensitivity * 10);
			// Push state comes from local preferences, not from the camera.
			prevPushSwitch = getJPushState (deviceNumbers[selectedIndex]);
			checkBoxPushSwitch.setChecked(prevPushSwitch);
		}
	}
	/**
	 * Rebuilds the tag set from this user's preferences and links the app to push through the
	 * manager.
	 */
	private void JPushInit ()
	{
		SharedPreferences pref = getSharedPreferences("JPush_" + GlobalConfig.curUserName, MODE_PRIVATE);

		initJPushTag (pref);
		if (true)
		{
			manager.relateJPushApp ();
		}
	}

	private void initJPushTag (SharedPreferences pref)
	{
		SharedPreferences.Editor editor = pref.edit();
		// clear is applied before the puts at commit, so only the current devices' entries remain;
		// devices saved as true become the tag set.
		editor.clear();
		tagSet = new LinkedHashSet<String>();
		for (int i=0; i<deviceNumbers.length; i++)
		{
			String devName = deviceNumbers[i];
			boolean isSelected = pref.getBoolean(devName, false);
			editor.putBoolean(devName, isSelected);
			if (isSelected)
			{
				tagSet.add(devName);
			}
		}
		editor.commit();
		JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet, null);
	}

	/**
	 * Reads the per-user push choice for one device, false when never set.
	 */
	private boolean getJPushState (String devNo)
	{
		SharedPreferences pref = getSharedPreferences("JPush_" + GlobalConfig.curUserName, MODE_PRIVATE);
		return pref.getBoolean(devNo, false);
	}

	/**
	 * Loads the three waiting-screen bitmaps from resources into the static fields.
	 */
	private void getAdvBmpCache() {
		Resources res = getResources();
		BitmapDrawable bmpDraw = (BitmapDrawable) res.getDrawable(R.drawable.adv_1);
		bmpAdv1 = bmpDraw.getBitmap();
		BitmapDrawable bmpDraw1 = (BitmapDrawable) res.getDrawable(R.drawable.adv_2);
		bmpAdv2 = bmpDraw1.getBitmap();
		BitmapDrawable bmpDraw2 = (BitmapDrawable) res.getDrawable(R.drawable.adv_3);
		bmpAdv3 = bmpDraw2.getBitmap();
	}

	/**
	 * 1 s delay, then a tick every 500 ms, until a frame is decoded or dismissAdv is called.
	 */
	private void startAdvTimer() {
		stopAdvTimer();
		advTimer = new Timer();
		advTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				Message msg = new Message();
				advHandler.sendMessage(msg);
			}
		}, 1000, 500);
	}

	private void stopAdvTimer() {
		if (advTimer != null) {
			advTimer.cancel();
			advTimer = null;
		}
	}

	private void displayAdv() {
		startAdvTimer();
	}

	private void dismissAdv() {
		stopAdvTimer();
	}

	private void disableScreenShotButton() {
		btnScreenShot.setClickable(false);
		btnScreenShot.setBackgroundResource(R.drawable.screenshot_disabled);
	}

	private void disableRecordButton() {
		recordButton.setClickable(false);
		recordButton.setBackgroundResource(R.drawable.record_disabled);
	}

	private void disableAudioPlayButton() {
		btnAudioPlay.setClickable(false);
		btnAudioPlay.setBackgroundResource(R.drawable.audioplay_off_disabled);
	}

	private void disableAudioSpeakButton() {
		btnAudioSpeak.setClickable(false);
		btnAudioSpeak.setBackgroundResource(R.drawable.audio_off_disabled);
	}

	private void disablePresetButton() {
		btnPresetting.setClickable(false);
		btnPresetting.setBackgroundResource(R.drawable.preset_disabled);
	}

	private void disableAlarmEventButton() {
		btnAlarmEvent.setClickable(false);
		btnAlarmEvent.setBackgroundResource(R.drawable.alarm_event_disabled);
	}

	/**
	 * Each disable makes a button unclickable with a greyed background; the enable helpers restore
	 * the normal style.
	 */
	private void disableAllButton() {
		disableScreenShotButton();
		disableRecordButton();
		disableAudioPlayButton();
		disableAudioSpeakButton();
		disablePresetButton();
		disableAlarmEventButton();
	}

	/**
	 * During playback audio, talk and presets are switched off while screenshot, record and events
	 * stay as they were.
	 */
	private void disableButtonForPlayback() {
		disableAudioPlayButton();
		disableAudioSpeakButton();
		disablePresetButton();
	}

	private void enableScreenShotButton() {
		btnScreenShot.setClickable(true);
		btnScreenShot.setBackgroundResource(R.drawable.button_snapshot_style);
	}

	private void enableRecordButton() {
		recordButton.setClickable(true);
		recordButton.setBackgroundResource(R.drawable.record);
	}

	private void enableAudioPlayButton() {
		btnAudioPlay.setClickable(true);
		btnAudioPlay.setBackgroundResource(R.drawable.button_audioplay_off_style);
	}

	private void enableAudioSpeakButton() {
		btnAudioSpeak.setClickable(true);
		btnAudioSpeak.setBackgroundResource(R.drawable.button_audio_off_style);
	}

	private void enablePresetButton() {
		btnPresetting.setClickable(true);
		btnPresetting.setBackgroundResource(R.drawable.button_preset_style);
	}

	private void enableAlarmEventButton() {
		btnAlarmEvent.setClickable(true);
		btnAlarmEvent.setBackgroundResource(R.drawable.button_alarm_event_style);
	}

	private void enableAllButton() {
		enableScreenShotButton();
		enableRecordButton();
		enableAudioPlayButton();
		enableAudioSpeakButton();
		enablePresetButton();
		enableAlarmEventButton();
	}

	/**
	 * The playback set of buttons: screenshot, record and the event list.
	 */
	private void enableButtonForPlayback() {
		enableScreenShotButton();
		enableRecordButton();
		enableAlarmEventButton();
	}

	/**
	 * Worker that removes the selected device, refreshes the manager's list and swaps in the new
	 * arrays, then reports an ADD_REMOVE code to messageHandler.
	 */
	class RemoveCameraThread implements Runnable {

		@Override
		public void run() {
			String serialNo = deviceNumbers[selectedIndex];
			Message msg = new Message();
			// -1 means no code yet; the exception handlers only fill one in while it is still
			// unset.
			msg.arg1 = -1;
			try
			{
				boolean result = manager.removeDevice(serialNo);
				if (!result){
					msg.arg1 = ADD_REMOVE_RESULT_FAIL;
					// The finally block still closes the prompt and sends the message after this
					// return.
					return ;
				} else {
					try {
						manager.refreshDeviceList();
						currentCameraIndex = manager.getActiveCameraIndex();
						msg.arg1 = ADD_REMOVE_RESULT_SUCCESS;
						deviceNames = manager.getDeviceNames();
						deviceNumbers = manager.getDeviceNumbers();
						devicePlatforms = manager.getDevicePlatforms();
						deviceFirmwares = manager.getDeviceFirmwares();
					} catch (Exception e) {
						msg.arg1 = ADD_REMOVE_RESULT_REFRESH_LIST_FAIL;
					}
				}
			}  catch (ClientProtocolException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_NETWORK_BUSY;
				}
			} catch (IOException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_NETWORK_FAIL;
				}
			} catch (ParserConfigurationException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
				}
			} catch (SAXException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
				}
			} catch (SoapParseException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
				}
			} finally {
				dismissPromptDialog();
				messageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Same flow as RemoveCameraThread, adding the device from serialNo and verifyNo.
	 */
	class AddCameraThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = -1;
			try {
				// add
				boolean result = manager.addDevice(serialNo, verifyNo);
				if (!result) {
					msg.arg1 = ADD_REMOVE_RESULT_FAIL;
					return ;
				} else {
					// add success
					try {
						manager.refreshDeviceList();
						currentCameraIndex = manager.getActiveCameraIndex();
						msg.arg1 = ADD_REMOVE_RESULT_SUCCESS;
						deviceNames = manager.getDeviceNames();
						deviceNumbers = manager.getDeviceNumbers();
						devicePlatforms = manager.getDevicePlatforms();
						deviceFirmwares = manager.getDeviceFirmwares();
					} catch (Exception e) {
						msg.arg1 = ADD_REMOVE_RESULT_REFRESH_LIST_FAIL;
					}
				}
			}  catch (ClientProtocolException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_NETWORK_BUSY;
				}
			} catch (IOException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_NETWORK_FAIL;
				}
			} catch (ParserConfigurationException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
				}
			} catch (SAXException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
				}
			} catch (SoapParseException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
				}
			} finally {
				dismissPromptDialog();
				messageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Done-button logic off the UI thread. Same camera: nothing during live view, otherwise back
	 * to live by closing and reopening. Another camera: open it when none is open, else close the
	 * current one with operationType 2 so onCameraClosed opens nextIndex.
	 */
	class ButtonRunnable implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			Message msg1 = new Message();
			Message msg2 = new Message();
			Message msg3 = new Message();
			int activeCamera = manager.getActiveCameraIndex();
			// Same camera selected as is open.
			if (activeCamera == selectedIndex) {
				if (playLive) {
					if (activeCamera >= 0) {
						btnDoneThread.interrupt();
					} else {
						msg.arg1 = BUTTON_TOAST;
						msg.arg2 = R.string.Select_a_device;
						btnHandler.sendMessage(msg);
						btnDoneThread.interrupt();
					}
				} else {
					// Returning from playback to live view on the same camera.
					playLive = true;
					if (player_2.videoIsPlaying()) {
						player_2.stopPlayVideo();
					}
					if (player_2.audioIsPlaying()) {
						player_2.stopPlayAudio();
					}
					nextIndex = selectedIndex;
					msg.arg1 = BUTTON_RESET_UI;
					btnHandler.sendMessage(msg);
					if (refreshRecordUITimer != null) {
						refreshRecordUITimer.cancel();
						refreshRecordUITimer = null;
					}
					if (player_2.videoIsRecording()) {
						if (player_2.stopRecordingVideo() == false) {
							msg1.arg1 = BUTTON_TOAST;
							msg1.arg2 = R.string.RECORD_VIDEO_FAIL;
							btnHandler.sendMessage(msg1);
						}
					}
					msg2.arg1 = BUTTON_SET_RECORD_UI;
					btnHandler.sendMessage(msg2);
					operationType = 2;
					try {
						displayAdv();
						currentState = STATE_IN_CLOSE;
						manager.closeCurrentCamera();
						startTimer();
					} catch (SipRunningException e) {
						currentState = STATE_IN_CLOSE;
						operationType = -1;
						stopTimer();
						dismissAdv();
						msg3.arg1 = BUTTON_TOAST;
						msg3.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg3);
						manager.unInit();
					} catch (SipSettingException e) {
						currentState = STATE_IN_CLOSE;
						operationType = -1;
						stopTimer();
						dismissAdv();
						startTimer();
						msg3.arg1 = BUTTON_TOAST;
						msg3.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg3);
						manager.unInit();
					}
					btnDoneThread.interrupt();
				}
			} else {
				if (selectedIndex < 0) {
					msg.arg1 = BUTTON_TOAST;
					msg.arg2 = R.string.Select_a_device;
					btnHandler.sendMessage(msg);
					btnDoneThread.interrupt();
				} else if (activeCamera < 0) {
					// open selected camera
					playLive = true;
					operationType = 6;
					currentState = STATE_IN_OPEN;
					try {
						manager.openCamera(selectedIndex);
					} catch (SipSettingException e) {
						// The waiting dialog is dismissed first and the error text is shown
						// after it.
						msg.arg1 = BUTTON_DISMISS_WAITING_DIALOG;
						btnHandler.sendMessage(msg);
						msg1.arg1 = BUTTON_TOAST;
						msg1.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg1);
					} catch (SipRunningException e) {
						msg.arg1 = BUTTON_DISMISS_WAITING_DIALOG;
						btnHandler.sendMessage(msg);
						msg1.arg1 = BUTTON_TOAST;
						msg1.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg1);
					} catch (SoapException e) {
						msg.arg1 = BUTTON_DISMISS_WAITING_DIALOG;
						btnHandler.sendMessage(msg);
						msg1.arg1 = BUTTON_TOAST;
						msg1.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg1);
					}
					startTimer();
					btnDoneThread.interrupt();
				} else {
					// Switching cameras forgets the event-list setup, so the next event tap starts
					// at the motion root.
					curDirDepth = -1;
					playLive = true;
					if (player_2.videoIsPlaying()) {
						player_2.stopPlayVideo();
					}
					if (player_2.audioIsPlaying()) {
						player_2.stopPlayAudio();
					}
					nextIndex = selectedIndex;
					msg.arg1 = BUTTON_RESET_UI;
					btnHandler.sendMessage(msg);
					if (refreshRecordUITimer != null) {
						refreshRecordUITimer.cancel();
						refreshRecordUITimer = null;
					}
					if (player_2.videoIsRecording()) {
						if (player_2.stopRecordingVideo() == false) {
							msg1.arg1 = BUTTON_TOAST;
							msg1.arg2 = R.string.RECORD_VIDEO_FAIL;
							btnHandler.sendMessage(msg1);
						}
					}
					msg2.arg1 = BUTTON_SET_RECORD_UI;
					btnHandler.sendMessage(msg2);
					operationType = 2;
					try {
						displayAdv();
						currentState = STATE_IN_CLOSE;
						manager.closeCurrentCamera();
						startTimer();
					} catch (SipRunningException e) {
						currentState = STATE_IN_CLOSE;
						operationType = -1;
						stopTimer();
						dismissAdv();
						msg3.arg1 = BUTTON_TOAST;
						msg3.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg3);
						manager.unInit();
					} catch (SipSettingException e) {
						currentState = STATE_IN_CLOSE;
						operationType = -1;
						stopTimer();
						dismissAdv();
						startTimer();
						msg3.arg1 = BUTTON_TOAST;
						msg3.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg3);
						manager.unInit();
					}
					btnDoneThread.interrupt();
				}
 			}
		}
	}

	class ViewHolder 
	{
		public TextView txtDeviceName;
		public TextView txtDeviceState;
		public ImageView imgDeviceState;
		public ImageButton imgBtnAlarmSetting;
	}

	/**
	 * Rows come from deviceNameArray and deviceStateArray at call time, so generateDeviceList plus
	 * notifyDataSetChanged is enough to refresh.
	 */
	class MyAdapter extends BaseAdapter{
		
	    private LayoutInflater mInflater;
	    
	    public MyAdapter(Context context){
	        this.mInflater = LayoutInflater.from(context);
	    }
	    
	    public int getCount() {
	        return deviceNameArray.length;
	    }
	    
	    public Object getItem(int arg0) {
	        return null;
	    }
	
	    public long getItemId(int arg0) {
	        return 0;
	    }
	
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // Recycled rows keep their views in a ViewHolder tag.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.list_style_devicelist, null);
	            holder.txtDeviceName = (TextView) convertView.findViewById(R.id.txtDeviceName);
	            holder.txtDeviceState = (TextView) convertView.findViewById(R.id.txtDeviceState);
	            holder.imgDeviceState = (ImageView) convertView.findViewById(R.id.imgDeviceState);
	            holder.imgBtnAlarmSetting = (ImageButton) convertView.findViewById(R.id.imgBtnAlarmSetting);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	        holder.txtDeviceName.setText(deviceNameArray[position]);		// device name
	        holder.txtDeviceState.setText(deviceStateArray[position]);		// device state
	        // The state text decides the icons: only "Online" gets the active arrow.
	        if (deviceStateArray[position].equalsIgnoreCase("Online")) {
	        	holder.imgDeviceState.setImageResource(R.drawable.onlinepic);
	        	holder.imgBtnAlarmSetting.setImageResource(R.drawable.arrow_right);
	        } else {
	        	holder.imgDeviceState.setImageResource(R.drawable.offlinepic);
	        	holder.imgBtnAlarmSetting.setImageResource(R.drawable.arrow_right_unclickable);
	        }
	        // The highlight follows selectedIndex, so rows scrolled into view keep the selection.
	        if (position == selectedIndex) {
	        	convertView.setBackgroundResource(R.drawable.blue_bar);
	        	holder.txtDeviceName.setTextColor(Color.WHITE);
	        	holder.txtDeviceState.setTextColor(Color.WHITE);
	        } else {
	        	convertView.setBackgroundResource(R.drawable.white_bar);
	        	holder.txtDeviceName.setTextColor(Color.BLACK);
	        	holder.txtDeviceState.setTextColor(Color.BLACK);
	        }
	        final int index = position;
	        // The listener is set on every bind, so it always holds this row's index.
	        holder.imgBtnAlarmSetting.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// alarm settings only for online devices while no operation is running
					if (manager.deviceIsOnline(index)) {
						// Allowed only for an online device and when no open or close is pending.
						if (currentState == STATE_BLANK || currentState == STATE_OPENED || currentState == STATE_CLOSED) {
							String name = deviceNameArray[index];
							selectedIndex = index;
							txtAlarmSettingName.setText(name);
							// Defaults, switch off and 5, are shown until onGetAlarmConfig fills
							// in the camera's values.
							checkBoxAlarmSwitch.setChecked(false);
							txtAlarmSensitityDisplay.setText("5");
							seekbarAlarm.setProgress(50);
							getAlarmSetting = true;
							displayPromptDialog();
							new Thread(new Runnable(){
								public void run() {
									// Checked again on the worker thread; if an open began
									// meanwhile, only the prompt is dismissed.
									if (currentState != STATE_IN_OPEN) {
										getAlarmConfig();
									} else {
										Message msg = new Message();
										msg.arg1 = BUTTON_DISMISS_WAITING_DIALOG;
										btnHandler.sendMessage(msg);
									}
								}
							}).start();
						}
					}
				}
			});
	        return convertView;
	    }
	}

	class RefreshSignalTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread; messageHandler updates the icon.
			int quality = player_2.getNetworkQuality();
			// values outside 0..3 are reported as 0
			switch (quality)
			{
				case 0:
				case 1:
				case 2:
				case 3:
					break;
				default:
					quality = 0;
			}
			Message msg = new Message();
			msg.arg1 = MESSAGE_REFRESH_SIGNAL;
			msg.arg2 = quality;
			messageHandler.sendMessage(msg);
		}
	}

	class EventListViewHolder {
		public ImageView imgFileIcon;
		public TextView txtFileName;
		public View wholeView;
	}

	/**
	 * Shows curDirList; the highlight is at selectedEvent-1 because click positions run one ahead
	 * of adapter positions.
	 */
	class EventListAdapter extends BaseAdapter{
		
	    private LayoutInflater mInflater;
	    
	    public EventListAdapter(Context context){
	        this.mInflater = LayoutInflater.from(context);
	    }
	    
	    public int getCount() {
	        return curDirList.fileNameList.size();
	    }
	    
	    public Object getItem(int arg0) {
	        return null;
	    }
	
	    public long getItemId(int arg0) {
	        return 0;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) {
	        EventListViewHolder holder;
	        if (convertView == null) {
	            holder = new EventListViewHolder();
	            convertView = mInflater.inflate(R.layout.list_style_event, null);
	            holder.wholeView = convertView;
	            holder.txtFileName = (TextView) convertView.findViewById(R.id.txtFileName);
	            holder.imgFileIcon = (ImageView) convertView.findViewById(R.id.imgFileIcon);
	            convertView.setTag(holder);
	        } else {
	            holder = (EventListViewHolder)convertView.getTag();
	        }
	        holder.txtFileName.setText(curDirList.displayNameList.get(position));
	        // Type "1" gets a folder icon, anything else a video icon, each in a selected and an
	        // unselected form.
	        if (position != (selectedEvent - 1)) {
	        	holder.wholeView.setBackgroundResource(R.drawable.white_bar);
	        	holder.txtFileName.setTextColor(Color.BLACK);
	        	if (curDirList.typeList.get(position).equals("1")) {
	        		holder.imgFileIcon.setImageResource(R.drawable.folder);
	        	} else {
	        		holder.imgFileIcon.setImageResource(R.drawable.video);
	        	}
	        } else {
	        	holder.wholeView.setBackgroundResource(R.drawable.blue_bar);
	        	holder.txtFileName.setTextColor(Color.WHITE);
	        	if (curDirList.typeList.get(position).equals("1")) {
	        		holder.imgFileIcon.setImageResource(R.drawable.folder_selected);
	        	} else {
	        		holder.imgFileIcon.setImageResource(R.drawable.video_selected);
	        	}
	        }
	        return convertView;
	    }
	}
}
