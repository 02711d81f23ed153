/*
 * Settings screen with two checkboxes: audio monitoring, which starts or stops local audio
 * playback and sends an XML "audio input" set command to the camera, and speaking, which starts or
 * stops audio transfer on the current player. While in front, it installs itself as the
 * ConnectionManager controller and forwards camera events to the controller it replaced. The
 * audioMonitoringOpEnabled flag blocks a second audio toggle until onMessageSuccess reports the
 * previous command done or the send throws. The CameraSetting is written back to IPCData on pause.
 */
package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import player.RtpPlayer;

import sIP.SipRunningException;

public class SettingActivity extends Activity implements UIControllerInterface{
	private CheckBox audioCheckBox;
	private CheckBox speakingBox;

	private CameraSetting setting;
	private ConnectionManager manager;

	/**
	 * The controller that was active before this screen took over; it receives forwarded camera
	 * events and is restored in onPause.
	 */
	private UIControllerInterface originController;
	/**
	 * True when no audio command is waiting for onMessageSuccess.
	 */
	private boolean audioMonitoringOpEnabled = true;
	private boolean speakingEnabled = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.setting);

        audioCheckBox = (CheckBox)findViewById(R.id.audioCheckBox);
        speakingBox = (CheckBox)findViewById(R.id.speakingBox);

        /* Read status from application data */
        IPCData data = ((IPCData)getApplication());
        manager = data.getConnectionManager();
        setting = data.getCameraSetting();
        // Falls back to a default CameraSetting when the application holds none; onPause then
        // stores it.
        if ( setting == null ) {
        	setting = new CameraSetting();
        }

        // The current controller must be read before setController(this). Otherwise
        // originController would be this screen, and the forwarding methods would call themselves.
        originController = manager.getController();
        manager.setController(this);

        /* set audio checkbox monitoring status */
        boolean audioOpened = setting.getAudioState();
        audioCheckBox.setChecked(audioOpened);
        audioCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// If audio monitoring operation can be enabled.
				if ( audioMonitoringOpEnabled ) {
					// If sendMessage throws, the catch below sets this flag back.
					audioMonitoringOpEnabled = false;
					setting.setAudioState(isChecked);
					IPCData exData = (IPCData) getApplication();
					RtpPlayer player= exData.getCurrentPlayer();
					if ( player != null ) {
						if ( isChecked ) {
							if ( !player.audioIsPlaying() ) {
								player.startPlayAudio();
							}
						} else {
							if ( player.audioIsPlaying() ) {
								player.stopPlayAudio();
							}
						}
					}
					// Get parameter
					String audioCheckedString = "0";
					if ( isChecked ) {
						audioCheckedString = "1";
					}
					// Start send message.
					String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
									+ "<ipcam>"
									+ "<operation>"
									+ "<method>set</method>"
									+ "<name>audio input</name>"
									+ "<params>"
									+ "<value>"+audioCheckedString+"</value>"
									+ "</params>"
									+ "</operation>"
									+ "</ipcam>";
					try {
						// The flag stays false after a successful send and is cleared again only
						// by onMessageSuccess.
						manager.sendMessage("text/xml", data);
					} catch (SipRunningException e) {
						audioMonitoringOpEnabled = true;
						Toast.makeText(getApplicationContext(),
								getString(R.string.SETTING_FAIL), Toast.LENGTH_SHORT).show();
					}
				} else { // last operation still pending, revert the change.
					audioCheckBox.setChecked(!isChecked ? true : false);
				}
			}
        });

        int effect = setting.getVisualEffect(); 
        // The switch has only a default case, so every visual effect value sets up the speaking
        // checkbox the same way.
        switch(effect) {
        default:
        	// Set speaking button enabled.
        	{
	        	RtpPlayer player= data.getCurrentPlayer();
	        	// The box starts checked only when a player exists and is already transferring
	        	// audio.
	        	boolean playerIsSpeaking = false;
	        	if ( player != null ) {
	        		if ( player.audioIsTransferring() ) {
	        			playerIsSpeaking = true;
	        		}
	        	}
	        	speakingBox.setChecked(playerIsSpeaking);	        	
	        	speakingBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Looks up the player when toggled rather than reusing the one seen in
						// onCreate. With no player, the toggle changes nothing but the box.
						IPCData data = (IPCData) getApplication();
			            RtpPlayer player = data.getCurrentPlayer();
			            if ( player == null ) {
			            	return;
			            }
			            if ( isChecked ) {
			            	if ( !player.audioIsTransferring() ) {
			            		player.startTransferringAudio();
			            	}
			            } else {
			            	if ( player.audioIsTransferring() ) {
			            		player.stopTransferringAudio();
			            	}
			            }
					}
	        	});
        	}
        }
	}

	@Override
    public void onPause() {
		super.onPause();

        IPCData data = ((IPCData)getApplication());
        // Stores the possibly changed setting so the next screen that reads it from IPCData sees
        // the audio state.
        data.setCameraSetting(setting);

		// Returns event delivery to the screen that held the controller before this one.
		manager.setController(originController);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Takes the controller back from the screen onPause gave it to.
		manager.setController(this);
	}

	/**
	 * Camera events are passed through unchanged to the replaced controller.
	 */
	@Override
	public void onCameraOpened() {
		originController.onCameraOpened();
	}

	@Override
	public void onCameraClosed() {
		originController.onCameraClosed();
	}

	@Override
	public void onCameraParameterChanged() {
		originController.onCameraParameterChanged();
	}

	@Override
	public void onReceiveError(int errorCode) {
		originController.onReceiveError(errorCode);
	}

	@Override
	public void onMessageSuccess() {
		// Reopens the audio checkbox for the next change.
		audioMonitoringOpEnabled = true;
	}

	/**
	 * Alarm callbacks are ignored while this screen holds the controller.
	 */
	@Override
	public void onGetAlarmEvent() {}

	@Override
	public void onGetAlarmConfig() {}

}
