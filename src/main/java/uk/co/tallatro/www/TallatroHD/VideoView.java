package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;

/*
 * Activity showing the camera view, the toolbars, the device and event lists,
 * the alarm settings, and the timers and handlers that drive them.
 */
public class VideoView extends Activity implements UIControllerInterface,
        RtpPlayerControllerInterface, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, MyPullDownListView.OnRefreshListioner {

    private ProgressDialog promptDialog;
    // the camera/device currently in front of the user
    private int currentCameraIndex = -1;
    /**
     * Both start at -1, meaning no selection.
     */
    private int selectedIndex = -1;
    private int nextIndex = -1;
    private boolean videoIsOn = false;
    private float startX = 0.0F;
    private float startY = 0.0F;
    private float endX = 0.0F;
    private float endY = 0.0F;
    private boolean isMoved = false;
    private int passwordFailCount = 0;
    private ImageView imgPlayRecord;

    private EditText serialNoEdit;
    private EditText verifyNoEdit;
    private EditText videoPasswordEdit;

    private RelativeLayout.LayoutParams recordImageParam = null;
    private RelativeLayout.LayoutParams recordTextParam = null;
    private ImageView signalView = null;

    // record button
    ImageButton recordButton;
    // corresponding texts
    private TextView recordText;
    // corresponding blinking icon
    private ImageView recordImage;
    private int recordVideoCount;
    /**
     * Distinct ids for the record icon and text views inside the same RelativeLayout, so layout
     * rules can refer to each one.
     */
    private static final int RECORD_IMAGE_ID = 1;
    private static final int RECORD_TEXT_ID = 2;

    private int prevAlarmSensitivity;
    private boolean prevAlarmSwitch;
    private boolean prevPushSwitch;
    CheckBox checkBoxAlarmSwitch;
    CheckBox checkBoxPushSwitch;
    TextView txtAlarmSettingName;
    SeekBar seekbarAlarm;
    TextView txtAlarmSensitityDisplay;

    private Timer openTimer;
    /**
     * Opening, closing and exit-bye waits use separate limits; the close wait (50000 ms) is five
     * times the open wait (10000 ms).
     */
    private static final int OPEN_TIMEOUT_IN_MS = 10000;
    /**
     * Message codes for a handler; values must stay distinct within the same handler.
     */
    private static final int BUTTON_SHOW_DEVICE_LIST = 1;
    private static final int BUTTON_ALARM_SETTING = 2;
    private static final int BUTTON_SHOW_WAITING_DIALOG = 3;
    private static final int BUTTON_DISMISS_WAITING_DIALOG = 4;
    private static final int BUTTON_TOAST = 5;
    private static final int BUTTON_RESET_UI = 6;
    private static final int BUTTON_SET_RECORD_UI = 7;

    Timer frameAlertTimer;

    /**
     * Static, so these are shared across all VideoView instances and outlive a single activity.
     */
    private static EventListAdapter eventListAdapter;

    ImageButton btnScreenShot;
    ImageButton btnHd;
    ImageButton btnSd;
    ImageButton btnPresetting;
    ImageButton btnAudioPlay;
    ImageButton btnAudioSpeak;
    ImageButton btnAlarmEvent;

    Button btnMotion;
    Button btnDIDO;
    private Thread btnDoneThread;

    boolean popFrameAlertEnabled;
    boolean isFrameAlertShown;
    /**
     * Static reference to the running activity, set so other classes can reach it.
     */
    public static VideoView instance;

    private CameraSetting thisSetting = null;
    private String serialNo;
    private static String lastRecordName;
    private int currentState;
    /**
     * Lifecycle of the connection to the current camera; STATE_BLANK (-1) sits below the others,
     * so currentState starts at 0, which is STATE_IN_OPEN, unless set explicitly.
     */
    private static final int STATE_BLANK = -1;
    private static final int STATE_IN_OPEN = 0;
    private static final int STATE_OPENED = 1;
    private static final int STATE_IN_CLOSE = 2;
    private static final int STATE_CLOSED = 3;

    private int operationType;
    /**
     * Kind of operation in progress; OPERATION_TYPE_NONE is 0, which is also the field's default
     * value.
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

    private KeyguardManager.KeyguardLock mKeyguardLock;

    /**
     * Static, so these bitmaps stay in memory after the activity is destroyed.
     */
    private static Bitmap bmpAdv1 = null;
    private static Bitmap bmpAdv2 = null;
    private static Bitmap bmpAdv3 = null;

    Map<String, String> addCameraInfoMap;
    private String curPath;
    private String curFile;
    private boolean sdCardPlay;
    private String verifyNo;
    /**
     * length (seconds) of each recording video
     */
    private static final int RECORDING_VIDEO_TIMEOUT_IN_S = 5 * 60;
    /**
     * Each recording segment lasts RECORDING_VIDEO_TIMEOUT_IN_S seconds, expressed in milliseconds
     * for Timer use: 5 * 60 * 1000 = 300000 ms.
     */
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
    private int currentFramerate;

    private static final int CLOSE_TIMEOUT_IN_MS = 50000;
    private static final int EXIT_BYE_TIMEOUT_IN_MS = 5000;

    /**
     * Same 10 s value as OPEN_TIMEOUT_IN_MS and TIMEOUT_IN_MS; changing one does not change the
     * others.
     */
    private static final int timeoutOfCameraInMSeconds = 10000;
    /**
     * 10s timeout for one normal operation
     */
    private static final int TIMEOUT_IN_MS = 10000;

    private Timer timeTimer;
    private Timer refreshRecordUITimer;

    private Timer recordingTimer;
    private Timer exitTimer;

    /**
     * Signal strength is refreshed every 2000 ms, twice the recording refresh period.
     */
    private static final int REFRESH_SIGNAL_PERIOD_IN_MS = 2000;
    /**
     * Timer used to refresh signal strength
     */
    private Timer refreshSignalTimer = null;
    private final String defaultUrl;

    // Connection Manager
    private ConnectionManager manager;

    private RelativeLayout viewLayout = null;
    private Timer timer = null;

    /**
     * Parallel array with FIRMWARE_SUPPORT_BUFFER_PLAY: the model at index i pairs with the
     * firmware at the same index, so both arrays must keep the same length and order.
     */
    private final static String[] MODEL_SUPPORT_BUFFER_PLAY = {"FHL3301", "FHL3302", "FHL3501"};
    /**
     * Entry i is the firmware paired with MODEL_SUPPORT_BUFFER_PLAY[i]; reordering one array
     * without the other breaks the pairing.
     */
    private final static String[] FIRMWARE_SUPPORT_BUFFER_PLAY = {"1.4.0", "2.1.0", "0.0.0"};
    private final static String MODEL_SUPPORT_SD_CARD_PLAY = "FHL3501";
    private final static String FIRMWARE_SUPPORT_SD_CARD_PLAY = "1.2.0";
    private final static String MODEL_SUPPORT_ALARM_NOTIFICATION = "FHL3501";
    private final static String FIRMWARE_SUPPORT_ALARM_NOTIFICATION = "1.3.0";
    private final static String FIRMWARE_SUPPORT_RETRANSMISSION = "1.0.5";

    private static RtpPlayer player_2;
    public static boolean playRecord = false;
    public static boolean getAlarmSetting = false;
    private final static String MODEL_SUPPORT_PRESET = "FHL3501";
    boolean audioMonitoringOpEnabled;

    // preset locations
    public static final int SET_AS_LOCATION_1 = 1;
    public static final int SET_AS_LOCATION_2 = 2;
    public static final int SET_AS_LOCATION_3 = 3;
    public static final int SET_AS_LOCATION_4 = 4;
    public static final int MOVE_TO_LOCATION_1 = 5;
    public static final int MOVE_TO_LOCATION_2 = 6;
    public static final int MOVE_TO_LOCATION_3 = 7;
    public static final int MOVE_TO_LOCATION_4 = 8;

    private GestureDetector detector;
    private ScaleGestureDetector scaleDetector;
    boolean homeClickFlag;
    boolean activityCreated;
    float scaleRate;
    private static final boolean NEW_UI = true;
    private static final int DEVICE_LIST_INDEX = 0;
    private static final int SCREENSHOT_INDEX = 1;
    private static final int RESET_PTZ_INDEX = 2;
    private static final int RECORD_VIDEO_INDEX = 3;
    private static final int SETTING_INDEX = 4;
    /**
     * Item ids do not follow the same order as the _INDEX constants above: setting is id 3 but
     * index 4, record video is id 4 but index 3, so ids and positions cannot be swapped for each
     * other.
     */
    private static final int ITEM_ID_DEVICE_LIST = 0;
    private static final int ITEM_ID_SCREENSHOT = 1;
    private static final int ITEM_ID_RESET_PTZ = 2;
    private static final int ITEM_ID_SETTING = 3;
    private static final int ITEM_ID_RECORD_VIDEO = 4;

    private int screenHeight;
    private int screenWidth;
    private static final int UPTOOLBAR_ID = 3;

    private View topToolbarView;
    private View bottomToolbarView;
    private View alarmSettingView;
    private View eventListView;
    private View deviceListView;
    boolean isSlip;

    private int firstVisibleDevice;
    private int totalVistibleDevice;
    private static MyAdapter myAdapter;
    private ListView listViewDeviceList;
    private String[] deviceNames;
    private String[] deviceFirmwares;
    private String[] devicePlatforms;
    private String[] deviceNameArray;
    private String[] deviceStateArray;
    private String[] deviceNumbers;

    private static final String MOTION_EVENT_PATH = "/MotionFiredEvents/";
    private static final String DIDO_EVENT_PATH = "/DIDOFiredEvents/";
    /**
     * Index of each event directory type, matching MOTION_EVENT_PATH and DIDO_EVENT_PATH.
     */
    private static final int MOTION_DIR_NUMBER = 0;
    private static final int DIDO_DIR_NUMBER = 1;
    private DirListStruct curDirList;
    private List<DirListStruct> MotionDirList;
    private List<DirListStruct> DIDODirList;
    private int curDirNumber;
    private int curDirDepth;

    private int selectedEvent;
    /**
     * Volatile so that a write on one thread is visible when another thread reads it.
     */
    private volatile int firstVisibleEvent;
    private int totalVisibleEvent;
    private MyPullDownListView mPullDownView;
    private ListView listViewEventList;

    private Handler mHandler;
    private boolean bottomBarShouldHide;
    private boolean eventListRefresh;
    private boolean waitingTextShouldHide;
    private Timer advTimer;
    private int advNo;
    boolean shouldRecoverFromSleep;

    /**
     * Result codes for adding or removing a camera; 0 is success and every other value is a
     * failure kind.
     */
    private static final int ADD_REMOVE_RESULT_SUCCESS = 0;
    private static final int ADD_REMOVE_RESULT_NETWORK_BUSY = 1;
    private static final int ADD_REMOVE_RESULT_NETWORK_FAIL = 2;
    private static final int ADD_REMOVE_RESULT_AUTHEN_FAIL = 3;
    private static final int ADD_REMOVE_RESULT_FAIL_INT = 4;
    private static final int ADD_REMOVE_RESULT_FAIL = 5;
    private static final int ADD_REMOVE_RESULT_REFRESH_LIST_FAIL = 6;

    private boolean playLive;
    private static int alarmSetSucceeded;
    BroadcastReceiver screenoff;

    private TextView txtWaiting;
    private Handler uiHandler;
    private Handler messageHandler;
    private Handler btnHandler;
    private Handler timeHandler;
    private Handler byeMessagehandler;
    private Handler advHandler;

    /**
     * Message codes for the UI handler; these overlap numerically with the BUTTON_ codes, so each
     * set must go only to its own handler.
     */
    private static final int UI_MSG_REFRESH_RECORD_COUNT = 0;
    private static final int UI_MSG_END_RECORDING = 1;
    private static final int UI_MSG_PLAY_RECORD_END = 2;

    /**
     * Values start at 7; they share the int space with other message codes and must stay unique
     * per receiving handler.
     */
    private static final int MESSAGE_TYPE_TIMEOUT = 7;
    private static final int MESSAGE_REFRESH_SIGNAL = 8;
    private static final int MESSAGE_CLOSE_TIMEOUT = 9;

    private final String JPUSH_FIRST_STARTUP;
    private Set<String> tagSet;
}
