package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import globalconfig.GlobalConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import player.PlayerAdapter;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;
import sIP.SipRunningException;
import sIP.SipSettingException;

import sOAP.SoapException;

/*
 * Live video screen: device list, alarm settings, screenshot, recording,
 * audio and event list controls.
 */
public class VideoView extends Activity implements UIControllerInterface, RtpPlayerControllerInterface, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, MyPullDownListView.OnRefreshListioner{

	public static VideoView instance;
	
	private String	deviceNames[];
	private int     currentCameraIndex = -1;
	Button 	btnDIDO;
	private String  deviceNameArray[];
	private String  devicePlatforms[];
	private String  deviceFirmwares[];
	private String  deviceNumbers[];
	private int		selectedIndex = -1;
	
	private int operationType;
	
	private int screenWidth, screenHeight; //For video size
	private TextView txtWaiting;
	
	private int currentState;
	boolean audioMonitoringOpEnabled;
	
	private boolean videoIsOn = false;
	
	private static Bitmap bmpAdv1;
	
	Button btnMotion;
	
	private static RtpPlayer player_2;
	private static String lastRecordName;
	public static boolean playRecord = false;
	private RelativeLayout viewLayout = null;
	private ConnectionManager manager;
	
	private View deviceListView;
	private View topToolbarView, bottomToolbarView;
	private View alarmSettingView;
	
	private int prevAlarmSensitivity;
	private boolean prevAlarmSwitch;
	private boolean prevPushSwitch;
	
	private static int alarmSetSucceeded;
	
	private Set<String> tagSet;
	
	private View eventListView;
	
	private int curDirDepth;
	private String curPath;
	private boolean sdCardPlay;
	
	private Timer refreshRecordUITimer;
	
	private boolean playLive;
	
	ImageButton btnSd;
	ImageButton btnHd;
	ImageButton btnAudioPlay;
	ImageButton btnAudioSpeak;
	ImageButton recordButton;
	ImageButton btnPresetting;
	ImageButton btnScreenShot;
	ImageButton btnAlarmEvent;
	TextView 	txtAlarmSettingName;
	CheckBox	checkBoxAlarmSwitch;
	CheckBox	checkBoxPushSwitch;
	TextView	txtAlarmSensitityDisplay;
	SeekBar 	seekbarAlarm;
	
	boolean activityCreated;
	
	private Timer exitTimer;

	private Handler byeMessagehandler;
	private Handler uiHandler;
	
	private Handler btnHandler;
	
	float scaleRate;
		
	private TextView recordText;
	private ImageView recordImage;
	private ImageView imgPlayRecord;
	
	boolean homeClickFlag;
	
	boolean isSlip = false;
	
	private GestureDetector detector;
	private ScaleGestureDetector scaleDetector;
	private boolean bottomBarShouldHide;
	
	BroadcastReceiver screenoff;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		detector = new GestureDetector(this);
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener(){

			@Override
			public boolean onScale(ScaleGestureDetector gesture) {
				
				// The factor of each gesture step multiplies into the running rate, so a pinch
				// adds up across events. The rate is then held between 1 and 2.
				scaleRate *= gesture.getScaleFactor();
				float x = gesture.getFocusX();
				float y = gesture.getFocusY();
				// Below 1 the view is reset rather than shrunk, so the video never shows smaller
				// than its normal size.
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
		// The branch taken when isSlip is true only sets viewLayout as the content again. It
		// registers no receiver and binds no views, and it leaves isSlip false for the next call.
		if(isSlip)
		{
			setContentView(viewLayout);
			isSlip = false;
		}
		else
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			// The receiver is registered before the window flags are set, and it gets only
			// screen-off broadcasts.
			registerReceiver(screenoff, filter);
			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,			
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// requestWindowFeature must be called before setContentView, otherwise the framework
			// throws.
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
			
			// The player is kept on the application object so it outlives this activity. A new one
			// is only matched and stored when none exists yet.
			player_2 = exchangeData.getCurrentPlayer();
			if(player_2 == null)
			{
				player_2 = PlayerAdapter.matchPlayer(this);
				exchangeData.setCurrentPlayer(player_2);
			}
			
			View displayView = player_2.getView();
			
		    RelativeLayout.LayoutParams displayViewParam = new RelativeLayout.LayoutParams(
		    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);     
		    
		    ((RelativeLayout)this.findViewById(R.id.layout_display)).addView(displayView, displayViewParam);
			
		    // Margin that centres a 4:3 picture at full screen height. Example: 1280x720 gives
		    // (1280 - 960) / 2 = 160.
		    int rightMargin = (screenWidth - screenHeight*4/3 ) / 2;
		    // Puts the waiting text 160 pixels to the left of the right edge of the 4:3 picture.
		    // With 1280x720 the right margin is 160, so the text starts at 1280 - 160 - 160 = 960.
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
			seekbarAlarm.setMax(100);
			seekbarAlarm.setProgress(50);
			seekbarAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Snap the progress to whole sensitivity steps
					int curProgress = seekBar.getProgress();
					// Progress runs from 0 to 100 and each sensitivity step is 10 units wide.
					// Progress 57 shows 5 and snaps back to 50.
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
					operationType = 7;
					boolean curAlarmSwitch = checkBoxAlarmSwitch.isChecked();
					// The same divide by 10 as the seek bar, so the sensitivity compared here is
					// the value shown on screen.
					int curAlarmSensitivity = seekbarAlarm.getProgress() / 10;
					boolean curPushSwitch = checkBoxPushSwitch.isChecked();
					// Counts the settings that are already applied; 2 means nothing is left to do
					alarmSetSucceeded = 0;
					if(curAlarmSwitch == prevAlarmSwitch){
						alarmSetSucceeded++;
					}
					if(curAlarmSensitivity == prevAlarmSensitivity){
						// The push switch only adds to the count when the sensitivity is also
						// unchanged. A push change alone is counted later, when the push callback
						// succeeds.
						if(curPushSwitch == prevPushSwitch)
							alarmSetSucceeded++;
					}
					
					if(alarmSetSucceeded == 2){
						showDeviceList();
					}else{
						displayPromptDialog();
						if(curPushSwitch != prevPushSwitch){
							if(curPushSwitch){
								// selectedIndex must point at a valid device here. Adding the
								// device number as a tag turns push on for that device, and
								// removing it turns push off.
								tagSet.add(deviceNumbers[selectedIndex]);
							}else{
								tagSet.remove(deviceNumbers[selectedIndex]);
							}
							// Push tags are sent as the whole tag set with a null alias. The
							// result may come back on another thread, and only code 0 counts as
							// success.
							JPushInterface.setAliasAndTags(getApplicationContext(),null, tagSet, new TagAliasCallback(){
								public void gotResult(int code, String msg, Set<String> tags) {
									if(code == 0){
										alarmSetSucceeded++;
										stopTimer();
										// The dialog closes, and btnHandler gets message 1, only
										// once both counted parts are done.
										if(alarmSetSucceeded == 2){
											dismissPromptDialog();
											Message msg1 = new Message();
											msg1.arg1 = 1;
											btnHandler.sendMessage(msg1);
										}
										// The push choice is stored per user, keyed by the device
										// number. It is written only after the push service
										// accepts it.
										SharedPreferences JPushPref = getSharedPreferences("JPush_" + GlobalConfig.curUserName, MODE_PRIVATE); 
										SharedPreferences.Editor editor = JPushPref.edit();
										editor.putBoolean(deviceNumbers[selectedIndex], curPushSwitch);
										System.out.println(deviceNumbers[selectedIndex] + ":" + curPushSwitch);
										editor.commit();
									}else{
										dismissPromptDialog();
										stopTimer();
										Toast.makeText(VideoView.this,R.string.SET_DEVICE_SETTING_FAIL, Toast.LENGTH_SHORT).show();
										// When the push service rejects the change, the box goes
										// back to its earlier state so the screen matches what the
										// service holds.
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
							String pContent = null;
							// The second alarm value depends on the device. Non-FHL3501 devices
							// always send "no". FHL3501 devices mirror the switch only from
							// firmware 1.3.0 up. Below 1.3.0 it stays null.
							if(devicePlatforms[selectedIndex] != null && devicePlatforms[selectedIndex].compareTo("FHL3501")==0){
								String firmwareStr = deviceFirmwares[selectedIndex];
								int firmwareInt = firmwareStrToInt(firmwareStr);
								if(firmwareInt >= firmwareStrToInt("1.3.0")){
									pContent = cSwitch;
								}
							}else{
								pContent = "no";
							}
							manager.setAlarmConfig(cSwitch, pContent, curAlarmSensitivity);
						}
						// The prompt and timer start no matter which changes are pending. The
						// timer goes with operationType 7, which is set again just before it.
						displayPromptDialog();
						operationType = 7;
						startTimer();
					}
				}
			});
			
			eventListView = (LinearLayout) this.findViewById(R.id.layout_alarmEvent);
			TextView txtEventName = (TextView)eventListView.findViewById(R.id.txtEventName);
			
			topToolbarView = (RelativeLayout) this.findViewById(R.id.layout_topToolbar);
			topToolbarView.setVisibility(View.INVISIBLE);
			bottomToolbarView = (RelativeLayout) this.findViewById(R.id.layout_bottomToolbar);
			
			recordText = (TextView)findViewById(R.id.txtRecording);
			recordImage = (ImageView)findViewById(R.id.imgRecording);
			imgPlayRecord = (ImageView)findViewById(R.id.imgPlayRecord);
			
			ImageButton btnDeviceList =  (ImageButton) bottomToolbarView.findViewById(R.id.devlst);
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
					
					// Screenshots need live video, mounted external storage and a playing stream.
					// Each check returns early without doing anything.
					if(!videoIsOn)
						return ;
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
					// also raised from this worker thread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							playScreenshotSound();
							byte data[] = player_2.catchBMPScreen();
							Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							// The captured frame is decoded and then encoded again as JPEG at
							// quality 100 before it is written.
							bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
							
							String imageDirStr = genImageDir();
							String fileName = imageDirStr  + File.separator + genImageName();
							
							File imgDir = new File(imageDirStr);
							if(!imgDir.exists())
								imgDir.mkdir();
							
							File f = new File ( fileName );
							// A file with the same name is replaced, not added to.
							if ( f.exists() )
								f.delete();
							try {
								f.createNewFile();
								FileOutputStream fo = new FileOutputStream(f);
								fo.write( bytes.toByteArray() );
								fo.close();
							} catch (IOException e) {
								Toast.makeText(getApplicationContext(), R.string.SCREENSHOT_FAIL, Toast.LENGTH_SHORT).show();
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
					
					// Audio can only be toggled once per pending request. audioMonitoringOpEnabled
					// is cleared after sending and set back only here when the send fails.
					if(	!audioMonitoringOpEnabled || !videoIsOn || playRecord)
						return ;
					
					IPCData data = (IPCData)getApplication();
					CameraSetting setting = data.getCameraSetting();
					boolean audioOn = setting.getAudioState();
					// The stored audio state is flipped before the send, and it is not restored
					// when the send throws.
					setting.setAudioState( !audioOn );
					
					String settingStr;
					// The value sent is the new state: "1" turns audio input on, "0" turns it off.
					if( audioOn )
						settingStr = "0";
					else
						settingStr = "1";
					
					String msgData = "<?xml version=\"1.0\" encoding=\" utf-8\"?>"
							+ "<ipcam>"
							+ "<operation><method>set</method><name>audio input</name><params><value>"
							+ settingStr
							+ "</value></params></operation>"
							+ "</ipcam>";
					try {
						manager.sendMessage("text/xml", msgData);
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
					
					// One button both starts and stops recording. The player's recording state
					// decides which one happens.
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
						if(!player_2.stopRecordingVideo())
						{
							Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
						}
						else
						{
							//Send broadcast to media scanner service.
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
							// lastRecordName holds the path from the last successful start, and it
							// is static so it lasts across instances.
							Uri uri = Uri.fromFile(new File(lastRecordName)); 
							intent.setData(uri); 
							sendBroadcast(intent); 
						}
					}
					else
					{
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
							// The path is only remembered once recording was set up, so a failed
							// set-up leaves the previous name in place.
							lastRecordName = path;
							
							//Show recording signal
							setRecordVideoUI(true);
							
							recordButton.setBackgroundResource(R.drawable.recording);
							player_2.startRecordingVideo();
							
							// Ticks every second, with no first delay. uiHandler gets message 0
							// each time to refresh the recording display.
							refreshRecordUITimer = new Timer();
							refreshRecordUITimer.schedule(new TimerTask() {
								public void run() {
									Message msg = new Message(); 
									msg.arg1 = 0;
									uiHandler.sendMessage(msg);
								}
							}, 0, 1000);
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
					if(!videoIsOn)
						return ;
					
					bottomBarShouldHide = true;
					startHideToolbar();
					
					currentCameraIndex = manager.getActiveCameraIndex();
					// Presets open only for live video on an FHL3501 device.
					// startActivityForResult uses request code 3.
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
					
					if(!videoIsOn || !sdCardPlay)
						return;
					int index = manager.getActiveCameraIndex();
					if (index >= 0){
						String deviceName = deviceNameArray[index];
						if(isEventListVisible()){
							hideEventList();
						}
						else if(curDirDepth > -1){
							showEventList();
							txtEventName.setText(deviceName);
						}else{
						    curPath = "/MotionFiredEvents/";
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
					
					homeClickFlag = false;
					// State 2 is the state set when closing, so the exit dialog is not offered
					// again while a close is under way.
					if(currentState != 2){
						AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
						builder.setMessage(getString(R.string.SURE_TO_EXIT));
						builder.setPositiveButton(getString(R.string.OK), new android.content.DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								try {
									//Unregister listener for refreshing UI
									if(refreshRecordUITimer != null)
									{
										refreshRecordUITimer.cancel();
										refreshRecordUITimer = null;
									}
									
									// Any recording is stopped before the camera is closed, so its
									// file can be finished.
									if( player_2.videoIsRecording()) {
										if(!player_2.stopRecordingVideo() )
											Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();	
									}
									setRecordVideoUI(false);
									videoIsOn = false;
									stopRefreshSignal();
									resetUI();
									if(!player_2.videoIsPlaying())
										player_2.stopPlayVideo();
									if(!player_2.audioIsPlaying())
										player_2.stopPlayAudio();
									if(player_2.audioIsTransferring())
										player_2.stopTransferringAudio();
									// Marks the pending operation as close (1) and the state as
									// closing (2) before the close request is sent.
									operationType = 1;
									currentState = 2;
									manager.closeCurrentCamera();
									
									// byeMessagehandler gets a message after 5 seconds to finish
									// the exit.
									exitTimer = new Timer();
									exitTimer.schedule(
											new TimerTask() {
										public void run() {
											Message msg = new Message();
											byeMessagehandler.sendMessage(msg);
										}
									}, 5*1000);
								} catch (SipRunningException e) {
									Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
									manager.unInit();
									player_2 = null;
									VideoView.this.finish();
									// When closing the camera fails, the whole process is ended
									// instead of leaving the session half open.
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
			btnHd.setOnClickListener(new View.OnClickListener (){
				@Override
				public void onClick(View v) {
					
					// Parameter changes run on a worker thread because they sleep. The framerate
					// is sent 1 second after the visual effect.
					new Thread(new Runnable()
					{
						@Override
						public void run() {
							player_2.clearVideoCache();
							// HD and SD send the same request and differ only in R (0 for HD, 1
							// for SD).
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
			
			player_2.setUIController(this);
			// The player reads the screen size from static fields, so the last activity to set
			// them decides the size.
			RtpPlayer.width = screenWidth;
			RtpPlayer.height = screenHeight;
			
			manager = exchangeData.getConnectionManager();
			manager.setController(this);
			deviceNames = manager.getDeviceNames();
			deviceNumbers = manager.getDeviceNumbers();
			devicePlatforms = manager.getDevicePlatforms();
			deviceFirmwares = manager.getDeviceFirmwares();
			// The device arrays must be loaded before the list is built and before the
			// device-count check below.
			newPopDeviceList();
			disableAllButton();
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
							// The list is shown and hidden at once so it gets set up even when it
							// is never displayed.
							showDeviceList();
							hideDeviceList();
							playLive = true;
							playRecord = false;
							displayPromptDialog();
							startTimer();
							selectedIndex = 0;
			                // selectedIndex is set before openCamera, so callbacks find the right
			                // device. Exceptions only show a toast and leave the prompt and timer
			                // running.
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
						// Returns before activityCreated is set, so a device with a wrong OEM id
						// leaves the activity marked as not created.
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
	
}
