package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import globalconfig.GlobalConfig;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;

import sIP.SipOperation;
import sIP.SipRunningException;
import sIP.SipSettingException;

import sOAP.SoapException;

public class VideoView extends Activity implements UIControllerInterface, RtpPlayerControllerInterface,
												   GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, MyPullDownListView.OnRefreshListioner
{
	public static boolean playRecord = false;

	public static boolean getAlarmSetting = false;

	private static RtpPlayer player_2;

	private volatile int firstVisibleEvent;
	private View eventListView;
	private int totalVisibleEvent;
	private static EventListAdapter eventListAdapter;
	private ListView listViewEventList;
	private MyPullDownListView mPullDownView;
	private boolean eventListRefresh;
	Button btnMotion;
	Button btnDIDO;
	CheckBox checkBoxAlarmSwitch;
	
	
	CheckBox checkBoxPushSwitch;
	TextView txtAlarmSensitityDisplay;
	SeekBar seekbarAlarm;
	private Handler mHandler;
	private Handler btnHandler;

	private ConnectionManager manager;
	private int operationType;
	private int prevAlarmSensitivity;
	private boolean prevAlarmSwitch;
	private boolean prevPushSwitch;
	private View topToolbarView;
	private int selectedIndex = -1;
	private int nextIndex = -1;
	private boolean videoIsOn = false;
	private Timer refreshRecordUITimer;
	private int currentState;
	private boolean bottomBarShouldHide;
	private boolean waitingTextShouldHide;
	private boolean playLive;

	private String[] deviceNumbers;
	private String[] deviceFirmwares;
	private String[] devicePlatforms;
	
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
					View wholeView	= (View) listViewEventList.getChildAt(i);
					if(wholeView != null)
					{
						TextView txtFileName	= (TextView) wholeView.findViewById(R.id.txtFileName);
						ImageView imgFileIcon	= (ImageView) wholeView.findViewById(R.id.imgFileIcon);
						if (txtFileName != null && imgFileIcon != null)
						{
							// firstVisibleEvent and totalVisibleEvent come from the scroll
							// listener, which keeps child index i matched to adapter position
							// firstVisibleEvent+i.
							if (selectedEvent == firstVisibleEvent+i)
							{
								wholeView.setBackgroundResource(R.drawable.blue_bar);
								txtFileName.setTextColor(0xFFFFFFFF);
								// List rows are offset by one from curDirList: position 0 is the
								// pull-down header, so row position p maps to index p-1 in the
								// lists. Rows are reached through getChildAt, so only the visible
								// children are recoloured.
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
				if(curDirDepth == 0)
				{
					hideEventList();
				}
				else
				{
					curDirDepth --;
					// curPath ends with "/", so two cuts are needed: the first drops the trailing
					// separator, the second drops the last directory name but keeps its separator.
					// Example: "/MotionFiredEvents/2014/" becomes "/MotionFiredEvents/2014" and
					// then "/MotionFiredEvents/".
					int lastSeperator = curPath.lastIndexOf("/");
					curPath = curPath.substring(0, lastSeperator);
					lastSeperator = curPath.lastIndexOf("/");
					curPath = curPath.substring(0, lastSeperator + 1);
					
					curDirList.fileNameList.removeAll(curDirList.fileNameList);
					curDirList.displayNameList.removeAll(curDirList.displayNameList);
					curDirList.typeList.removeAll(curDirList.typeList);
					
					// Each tree keeps a stack of saved parent listings, one per depth, and the
					// entry at the new curDirDepth is always the top. It is restored into
					// curDirList and then popped, so the stack size stays equal to curDirDepth.
					if(curDirNumber == 0)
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
				// A valid selection is 1..size because row 0 is the header; -1 marks no selection
				// and fails this check.
				if(selectedEvent > 0 && selectedEvent <= curDirList.fileNameList.size())
				{
					operationType = 8;
					if (curDirList.typeList.get(selectedEvent-1).equals("1"))
					{
						curPath += curDirList.fileNameList.get(selectedEvent-1) + "/";
						// The parent listing is copied, not referenced, before curDirList gets
						// fresh lists, so the pushed entry is not changed when the child listing
						// arrives. Push and depth increment go together to keep the stack size
						// equal to curDirDepth.
						DirListStruct tempDirList = new DirListStruct();
						tempDirList.fileNameList = new ArrayList<String>();
						tempDirList.displayNameList = new ArrayList<String>();
						tempDirList.typeList = new ArrayList<String>();
						tempDirList.fileNameList.addAll(curDirList.fileNameList);
						tempDirList.displayNameList.addAll(curDirList.displayNameList);
						tempDirList.typeList.addAll(curDirList.typeList);
						tempDirList.hasMore = curDirList.hasMore;
						if(curDirNumber == 0)
							MotionDirList.add(tempDirList);
						else
							DIDODirList.add(tempDirList);
						curDirDepth++;
						curDirList.fileNameList = new ArrayList<String>();
						curDirList.displayNameList = new ArrayList<String>();
						curDirList.typeList = new ArrayList<String>();
						// Offset 0 asks for the first page of the new directory; updateEventList
						// appends the reply to the emptied lists.
						manager.getMediaStorageList(curPath, 0);
						selectedEvent = -1;
						displayPromptDialog();
						startTimer();
					}
					else
					{
						curFile = curPath + curDirList.fileNameList.get(selectedEvent-1);
						
						try
						{
							playRecord = true;
							playLive = false;
							// Recording, refresh and playback are stopped before the live camera
							// is closed, so nothing keeps using the stream that closeCurrentCamera
							// ends.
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
							
							// operationType 5 and currentState 2 are set before
							// closeCurrentCamera, so the callback for the close can tell it should
							// go on to play curFile.
							operationType = 5;
							currentState = 2;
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
				if(curDirNumber != 0)
				{
					// Switching trees first unwinds the other tree's stack. The loop pops one
					// saved listing per level until the depth drops below zero, which leaves that
					// stack empty. Only then is the root of the chosen tree loaded. Example: at
					// depth 2 in DIDO, DIDODirList entries 1 and 0 are removed, then the loop
					// returns.
					do
					{
						curDirDepth--;
						if(curDirDepth < 0)
						{
							curDirDepth = 0;
							curDirNumber = 0;
							curPath = "/MotionFiredEvents/";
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
				if(curDirNumber != 1)
				{
					do
					{
						curDirDepth--;
						if(curDirDepth < 0)
						{
							curDirDepth = 0;
							curDirNumber = 1;
							curPath = "/DIDOFiredEvents/";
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

	@Override
	public void onRefresh()
	{
		// handle event list pull down event
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{

				// Offset -1 marks a refresh of the current directory. eventListRefresh makes
				// updateEventList clear the old rows before adding the reply.
				operationType = 8;
				eventListRefresh = true;
				manager.getMediaStorageList(curPath, -1);
			}
		}, 1000);
	}

	@Override
	public void onLoadMore()
	{
		// handle event list push up event
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				operationType = 8;
				// The count of rows already held is sent as the offset, so the next page starts
				// right after them.
				manager.getMediaStorageList(curPath, curDirList.fileNameList.size());
			}

		}, 1000);
	}
	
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

	
	private int selectedEvent;
	private DirListStruct curDirList;
	private List<DirListStruct> MotionDirList;
	private List<DirListStruct> DIDODirList;
	private int		curDirNumber;
	private int		curDirDepth;
	private String	curFile;
	private String	curPath;
	
    private boolean isEventListVisible()
    {
		return (eventListView.getVisibility() == View.VISIBLE);
    }
    

	
	private void updateEventList()
	{
		
		// A pull-down refresh replaces the listing, while load-more appends to it; the flag is
		// cleared here so the next reply appends unless another refresh is started.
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
		// A flags value of "1" means the server has no further entries, so load-more is turned
		// off. Any other value leaves paging on.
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
		if (SipOperation.alarmEventList.name.size() == 0)
		{
			Toast.makeText(this, R.string.FILE_NOT_FOUND, Toast.LENGTH_LONG).show();
		}

		eventListAdapter.notifyDataSetChanged();

		// Both pull states are closed, since the same reply serves a refresh and a load-more.
		mPullDownView.onRefreshComplete();
		mPullDownView.onLoadMoreComplete();
		
		
	}


	@Override
	public void onGetAlarmEvent()
	{
		stopTimer();
		dismissPromptDialog();
		updateEventList();
	}


	private void getAlarmConfig()
	{
		// Alarm settings are read from the active camera. If another device is selected, the
		// current one is shut down first and nextIndex is kept, so the open can be followed by the
		// config request.
		if (selectedIndex == manager.getActiveCameraIndex())
		{
			manager.getAlarmConfig();
		}
		else
		{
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
					// arg1 selects the action on btnHandler: 5 shows the string in arg2, and 6 is
					// always sent to reset the buttons. UI work is routed through the handler
					// instead of being done here.
					msg1.arg1 = 5;
					msg1.arg2 = R.string.RECORD_VIDEO_FAIL;
					btnHandler.sendMessage(msg1);
				}
			}

			msg2.arg1 = 6;
			btnHandler.sendMessage(msg2);
			stopRefreshSignal();
			if (player_2.videoIsPlaying())
				player_2.stopPlayVideo();
			if (player_2.audioIsPlaying())
				player_2.stopPlayAudio();
			if (player_2.audioIsTransferring())
				player_2.stopTransferringAudio();
			
			nextIndex = selectedIndex;
			startTimer();
			
			// If video is running, the camera is closed first and the switch to nextIndex goes on
			// after that; otherwise selectedIndex is opened directly.
			if (videoIsOn)
			{
				try
				{
					operationType = 2;
					currentState = 2;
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
					currentState	= 0;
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

	@Override
	public void onGetAlarmConfig()
	{
		String firmwareStr;
		int firmwareInt;
		boolean pushEn = false;
		if(selectedIndex >= 0)
		{
			checkBoxPushSwitch.setEnabled(false);
			// The push switch is enabled only for the FHL3501 platform with firmware 1.3.0 or
			// later; on any other device it stays disabled but still shows the stored state.
			if (devicePlatforms[selectedIndex] != null && (devicePlatforms[selectedIndex].compareTo("FHL3501") == 0))
			{
				firmwareStr = deviceFirmwares[selectedIndex];
				firmwareInt = firmwareStrToInt (firmwareStr);
				if (firmwareInt >= firmwareStrToInt ("1.3.0"))
					pushEn = true;
				if (pushEn)
					checkBoxPushSwitch.setEnabled(true);
			}
			currentState = 1;
			getAlarmSetting = false;
			stopTimer();
			dismissPromptDialog();
			showAlarmSetting();
			
			// The alarm box is ticked only when alarm, motion, record and overwrite are all on.
			// The prev* values keep what was loaded, so later edits can be compared with them.
			prevAlarmSwitch = (SipOperation.alarmConfig.alarmSwitch && SipOperation.alarmConfig.alarmMotionSwitch && SipOperation.alarmConfig.alarmRecordSwitch && SipOperation.alarmConfig.alarmOverwriteSwitch) ? true : false;
			prevAlarmSensitivity = SipOperation.alarmConfig.alarmSensitivity;
			
			checkBoxAlarmSwitch.setChecked(prevAlarmSwitch);
			txtAlarmSensitityDisplay.setText("" + prevAlarmSensitivity);
			// The seek bar runs at ten times the sensitivity scale; for example, sensitivity 5 is
			// shown as progress 50.
			seekbarAlarm.setProgress(prevAlarmSensitivity * 10);
			prevPushSwitch = getJPushState (deviceNumbers[selectedIndex]);
			checkBoxPushSwitch.setChecked(prevPushSwitch);
		}
	}
	
	private Set<String> tagSet;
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
		// The preferences are cleared and then written again for the current deviceNumbers only,
		// so entries for devices no longer listed are dropped. A missing entry reads as false.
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
		// The tag set holds the device numbers whose push switch is on; it is sent to JPush as a
		// whole set, and an empty set clears the tags.
		JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet, null);
	}
	
	private boolean getJPushState (String devNo)
	{
		// The file name uses the same per-user key as JPushInit, so push choices are kept
		// separately for each user.
		SharedPreferences pref = getSharedPreferences("JPush_" + GlobalConfig.curUserName, MODE_PRIVATE);
		boolean isSelected = pref.getBoolean(devNo, false);
		return isSelected;
	}

}// end of videoView class
