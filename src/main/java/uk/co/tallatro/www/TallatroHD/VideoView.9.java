package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;
import sIP.SipRunningException;
import sIP.SipSettingException;

import sOAP.SoapException;
import sOAP.SoapParseException;

public class VideoView extends Activity implements UIControllerInterface, RtpPlayerControllerInterface,
		GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
		MyPullDownListView.OnRefreshListioner {
	
	private Handler btnHandler;
	private Handler advHandler;
	private Handler messageHandler;
	
	public static boolean getAlarmSetting = false;
	
	ImageButton recordButton;
	ImageButton btnAudioPlay;
	ImageButton btnAudioSpeak;
	private boolean playLive;
	ImageButton btnScreenShot;
	ImageButton btnAlarmEvent;
	ImageButton btnPresetting;
	
	CheckBox checkBoxAlarmSwitch;
	SeekBar seekbarAlarm;
	TextView txtAlarmSensitityDisplay;
	TextView txtAlarmSettingName;
	
	private static RtpPlayer player_2;
	private DirListStruct curDirList;
	private int curDirDepth;
	private int selectedEvent;
	private String[] deviceNumbers;
	private String[] deviceNames;
	private String[] deviceNameArray;
	private String[] deviceStateArray;
	private int currentState;
	
	private Thread btnDoneThread;
	private int operationType;
	private ConnectionManager manager;
	
	private Timer advTimer;
	private Timer refreshRecordUITimer;
	
	private int nextIndex = -1;
	
	private static Bitmap bmpAdv1;
	private static Bitmap bmpAdv2;
	private static Bitmap bmpAdv3;
	
	private void getAdvBmpCache() {
		Resources res = getResources();
		BitmapDrawable bmpDraw = (BitmapDrawable) res.getDrawable(R.drawable.adv_1);
		bmpAdv1 = bmpDraw.getBitmap();
		BitmapDrawable bmpDraw1 = (BitmapDrawable) res.getDrawable(R.drawable.adv_2);
		bmpAdv2 = bmpDraw1.getBitmap();
		BitmapDrawable bmpDraw2 = (BitmapDrawable) res.getDrawable(R.drawable.adv_3);
		bmpAdv3 = bmpDraw2.getBitmap();
	}
	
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
	
	private void disableAllButton() {
		disableScreenShotButton();
		disableRecordButton();
		disableAudioPlayButton();
		disableAudioSpeakButton();
		disablePresetButton();
		disableAlarmEventButton();
	}
	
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
	
	private void enableButtonForPlayback() {
		enableScreenShotButton();
		enableRecordButton();
		enableAlarmEventButton();
	}
	
	private String serialNo;
	private String verifyNo;

	
	class RemoveCameraThread implements Runnable {

		@Override
		public void run() {
			// Reads the device array as it stands when the thread runs; selectedIndex must be a
			// valid index into deviceNumbers, or this throws before any message is sent.
			String serialNo = deviceNumbers[selectedIndex];
			Message msg = new Message();
			// -1 marks "no outcome yet". The catch blocks only overwrite a negative value, so a
			// code set earlier in the try survives a later exception.
			msg.arg1 = -1;
			try
			{
				boolean result = manager.removeDevice(serialNo);
				if (!result){
					msg.arg1 = 5;
					// The early return still runs the finally block, so the dialog is dismissed
					// and code 5 is delivered to messageHandler.
					return ;
				} else {
					try {
						manager.refreshDeviceList();
						currentCameraIndex = manager.getActiveCameraIndex();
						msg.arg1 = 0;
						deviceNames = manager.getDeviceNames();
						deviceNumbers = manager.getDeviceNumbers();
					} catch (Exception e) {
						msg.arg1 = 6;
					}
				}
			}  catch (ClientProtocolException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 1;
				}
			} catch (IOException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 2;
				}
			} catch (ParserConfigurationException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 3;
				}
			} catch (SAXException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 3;
				}
			} catch (SoapParseException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 3;
				}
			} finally {
				// The dialog is dismissed and the result is posted on every path, including early
				// return and exceptions. Other runtime exceptions propagate after this block still
				// sends whatever arg1 holds, possibly -1.
				dismissPromptDialog();
				messageHandler.sendMessage(msg);
			}
		}
	}
	
	private int currentCameraIndex = -1;
	
	private int selectedIndex = -1;
	
	class AddCameraThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = -1;
			try {
				// add
				boolean result = manager.addDevice(serialNo, verifyNo);
				if (!result) {
					msg.arg1 = 5;
					return ;
				} else {
					// add success
					try {
						manager.refreshDeviceList();
						currentCameraIndex = manager.getActiveCameraIndex();
						msg.arg1 = 0;
						deviceNames = manager.getDeviceNames();
						deviceNumbers = manager.getDeviceNumbers();
					} catch (Exception e) {
						msg.arg1 = 6;
					}
				}
			}  catch (ClientProtocolException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 1;
				}
			} catch (IOException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 2;
				}
			} catch (ParserConfigurationException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 3;
				}
			} catch (SAXException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 3;
				}
			} catch (SoapParseException e) {
				if (msg.arg1 < 0) {
					msg.arg1 = 3;
				}
			} finally {
				dismissPromptDialog();
				messageHandler.sendMessage(msg);
			}
		}
	}
	
	class ButtonRunnable implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			Message msg1 = new Message();
			Message msg2 = new Message();
			Message msg3 = new Message();
			// Decides among three cases: the selected camera is already active, nothing is
			// selected or open, or a different camera must replace the active one.
			int activeCamera = manager.getActiveCameraIndex();
			if (activeCamera == selectedIndex) {
				if (playLive) {
					if (activeCamera >= 0) {
						// The requested live camera is already playing, so only the waiting thread
						// is released.
						btnDoneThread.interrupt();
					} else {
						msg.arg1 = 5;
						msg.arg2 = R.string.Select_a_device;
						btnHandler.sendMessage(msg);
						btnDoneThread.interrupt();
					}
				} else {
					// The active camera is playing recorded content rather than live video.
					// Playback is torn down and the same camera is reopened live through the
					// close-then-open path.
					playLive = true;
					if (player_2.videoIsPlaying()) {
						player_2.stopPlayVideo();
					}
					if (player_2.audioIsPlaying()) {
						player_2.stopPlayAudio();
					}
					// Remembers which camera to open once closing completes; the close path is
					// expected to pick this up.
					nextIndex = selectedIndex;
					msg.arg1 = 6;
					btnHandler.sendMessage(msg);
					if (refreshRecordUITimer != null) {
						refreshRecordUITimer.cancel();
						refreshRecordUITimer = null;
					}
					if (player_2.videoIsRecording()) {
						// A recording in progress is finalised before the camera closes. A failed
						// save only shows a message and does not abort the switch.
						if (player_2.stopRecordingVideo() == false) {
							msg1.arg1 = 5;
							msg1.arg2 = R.string.RECORD_VIDEO_FAIL;
							btnHandler.sendMessage(msg1);
						}
					}
					msg2.arg1 = 7;
					btnHandler.sendMessage(msg2);
					operationType = 2;
					try {
						// The ad timer starts before closeCurrentCamera so the rotating images
						// cover the switch delay. It is stopped elsewhere through dismissAdv.
						displayAdv();
						currentState = 2;
						manager.closeCurrentCamera();
						startTimer();
					} catch (SipRunningException e) {
						currentState = 2;
						operationType = -1;
						stopTimer();
						msg3.arg1 = 5;
						msg3.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg3);
						// On either SIP failure, the connection manager is uninitialised and
						// operationType is reset to -1, so no pending switch remains.
						manager.unInit();
					} catch (SipSettingException e) {
						currentState = 2;
						operationType = -1;
						stopTimer();
						// Unlike the SipRunningException branch, the timer is restarted here.
						startTimer();
						msg3.arg1 = 5;
						msg3.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg3);
						manager.unInit();
					}
					// Every branch ends by interrupting btnDoneThread; it appears to wait for this
					// runnable to finish.
					btnDoneThread.interrupt();
				}
			} else {
				// A negative selectedIndex means no list row has been chosen.
				if (selectedIndex < 0) {
					msg.arg1 = 5;
					msg.arg2 = R.string.Select_a_device;
					btnHandler.sendMessage(msg);
					btnDoneThread.interrupt();
				} else if (activeCamera < 0) {
					// open selected camera
					playLive = true;
					operationType = 6;
					currentState = 0;
					try {
						// No camera is open, so the selected one is opened directly without the
						// close step. operationType 6 and currentState 0 mark an open in progress.
						manager.openCamera(selectedIndex);
					} catch (SipSettingException e) {
						// arg1 4 and then 5 are sent as a pair. The UI is reset first and the
						// error text is shown after it.
						msg.arg1 = 4;
						btnHandler.sendMessage(msg);
						msg1.arg1 = 5;
						msg1.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg1);
					} catch (SipRunningException e) {
						msg.arg1 = 4;
						btnHandler.sendMessage(msg);
						msg1.arg1 = 5;
						msg1.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg1);
					} catch (SoapException e) {
						msg.arg1 = 4;
						btnHandler.sendMessage(msg);
						msg1.arg1 = 5;
						msg1.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg1);
					}
					// The timer starts even after a failed open.
					startTimer();
					btnDoneThread.interrupt();
				} else {
					// Switching cameras leaves any recorded-event directory browsing; -1 resets
					// the depth.
					curDirDepth = -1;
					playLive = true;
					if (player_2.videoIsPlaying()) {
						player_2.stopPlayVideo();
					}
					if (player_2.audioIsPlaying()) {
						player_2.stopPlayAudio();
					}
					nextIndex = selectedIndex;
					msg.arg1 = 6;
					btnHandler.sendMessage(msg);
					if (refreshRecordUITimer != null) {
						refreshRecordUITimer.cancel();
						refreshRecordUITimer = null;
					}
					if (player_2.videoIsRecording()) {
						if (player_2.stopRecordingVideo() == false) {
							msg1.arg1 = 5;
							msg1.arg2 = R.string.RECORD_VIDEO_FAIL;
							btnHandler.sendMessage(msg1);
						}
					}
					msg2.arg1 = 7;
					btnHandler.sendMessage(msg2);
					operationType = 2;
					try {
						displayAdv();
						currentState = 2;
						manager.closeCurrentCamera();
						startTimer();
					} catch (SipRunningException e) {
						currentState = 2;
						operationType = -1;
						stopTimer();
						msg3.arg1 = 5;
						msg3.arg2 = R.string.Open_camera_fail;
						btnHandler.sendMessage(msg3);
						manager.unInit();
					} catch (SipSettingException e) {
						currentState = 2;
						operationType = -1;
						stopTimer();
						startTimer();
						msg3.arg1 = 5;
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
	
	class MyAdapter extends BaseAdapter{
		
	    private LayoutInflater mInflater;
	    
	    public MyAdapter(Context context){
	        this.mInflater = LayoutInflater.from(context);
	    }
	    
	    public int getCount() {
	        // The list length follows deviceNameArray. deviceStateArray must be at least as long,
	        // or getView throws.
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
	        // Only devices reported as "Online" (any letter case) get the clickable arrow. Other
	        // states show the greyed arrow, but the click handler still checks deviceIsOnline
	        // itself.
	        if (deviceStateArray[position].equalsIgnoreCase("Online")) {
	        	holder.imgDeviceState.setImageResource(R.drawable.onlinepic);
	        	holder.imgBtnAlarmSetting.setImageResource(R.drawable.arrow_right);
	        } else {
	        	holder.imgDeviceState.setImageResource(R.drawable.offlinepic);
	        	holder.imgBtnAlarmSetting.setImageResource(R.drawable.arrow_right_unclickable);
	        }
	        // Views are recycled, so both colour states must be set on every bind. Otherwise a
	        // reused row keeps the highlight of a previously selected one.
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
	        holder.imgBtnAlarmSetting.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// alarm settings only for online devices while no operation is running
					if (manager.deviceIsOnline(index)) {
						// Alarm settings open only in states -1, 1 or 3. States 0 and 2, which
						// this class assigns while opening or switching cameras, are excluded.
						if (currentState == -1 || currentState == 1 || currentState == 3) {
							String name = deviceNameArray[index];
							selectedIndex = index;
							txtAlarmSettingName.setText(name);
							checkBoxAlarmSwitch.setChecked(false);
							// The form is reset to defaults before the fetch: sensitivity "5" is
							// shown for seekbar progress 50, i.e. progress / 10.
							txtAlarmSensitityDisplay.setText("5");
							seekbarAlarm.setProgress(50);
							getAlarmSetting = true;
							displayPromptDialog();
							new Thread(new Runnable(){
								public void run() {
									// currentState is rechecked on the worker thread because it
									// may have changed to 0, which means opening, since the click.
									// In that case message 4 is posted instead of fetching.
									if (currentState != 0) {
										getAlarmConfig();
									} else {
										Message msg = new Message();
										msg.arg1 = 4;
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
			msg.arg1 = 8;
			msg.arg2 = quality;
			messageHandler.sendMessage(msg);
		}
	}

	class EventListViewHolder {
		public ImageView imgFileIcon;
		public TextView txtFileName;
		public View wholeView;
	}
	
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
	        // selectedEvent is one-based and list positions are zero-based, so selectedEvent 3
	        // highlights position 2. A value of 0 highlights nothing.
	        if (position != (selectedEvent - 1)) {
	        	holder.wholeView.setBackgroundResource(R.drawable.white_bar);
	        	holder.txtFileName.setTextColor(Color.BLACK);
	        	// typeList entry "1" marks a folder; any other value is shown as a video file.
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
