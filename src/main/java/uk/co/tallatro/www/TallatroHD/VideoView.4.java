package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import globalconfig.GlobalConfig;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;
import sIP.SipRunningException;

public class VideoView extends Activity implements UIControllerInterface, RtpPlayerControllerInterface,GestureDetector.OnGestureListener,
    ScaleGestureDetector.OnScaleGestureListener,MyPullDownListView.OnRefreshListioner{

  private Handler timeHandler=null;
  private ConnectionManager manager=null;
  private static RtpPlayer player=null;
  private boolean playLive;
  private View topToolbarView=null;
  private View bottomToolbarView=null;
  private View alarmSettingView=null;
  private View deviceListView=null;
  private GestureDetector detector=null;
  private ScaleGestureDetector scaleDetector=null;
  private int screenWidth;
  private int screenHeight;
  private String deviceNumbers[]=null;
  private String deviceNames[]=null;
  private String deviceNameArray[]=null;
  private String deviceStateArray[]=null;
  private int selectedIndex=-1;

  private boolean videoIsOn=false;
  private float startX=0;
  private float startY=0;
  private float endX=0;
  private float endY=0;
  private boolean isMoved=false;
  private Timer timeTimer=null;
  private TextView recordText;
  private int recordVideoCount;
  private ImageView recordImage;
  ImageButton recordButton;

  boolean audioMonitoringOpEnabled=false;

  @Override
  public boolean onPrepareOptionsMenu (Menu menu)
  {
    return true;
  }

  private String genVideoPath()
  {
    Date now = new Date();
    // Date's year counts from 1900 and its month is zero-based, so both are adjusted. A time of
    // 2:05:09 in March gives "03" and "020509".
    String year = ""+(now.getYear()+1900);
    String month = String.format("%02d", (now.getMonth() + 1));
    String day = String.format("%02d", now.getDate());
    String hour = String.format("%02d", now.getHours());
    String minute = String.format("%02d", now.getMinutes());
    String second = String.format("%02d", now.getSeconds());

    // Names have one-second resolution, so two recordings started within the same second get the
    // same path.
    String fileName =Environment.getExternalStorageDirectory()+"/DCIM/camera/" +
        "REC-" + year + month + day + "-" +
        hour + minute + second + ".mp4";
    return fileName;

  }

  private String genImageDir()
  {
    String fileName =Environment.getExternalStorageDirectory()+"/DCIM/camera/" ;

    return fileName;
  }

  private String genImageName()
  {
    Date now = new Date();
    String year = ""+(now.getYear()+1900);
    String month = String.format("%02d", (now.getMonth() + 1));
    String day = String.format("%02d", now.getDate());
    String hour = String.format("%02d", now.getHours());
    String minute = String.format("%02d", now.getMinutes());
    String second = String.format("%02d", now.getSeconds());

    // The image name uses the same timestamp format as the video path, without the directory.
    // genImageDir supplies the directory.
    String fileName = "IMG-" + year + month + day + "-" +
        hour + minute + second + ".jpg";
    return fileName;

  }



  private void setRecordVideoUI(boolean startRecord)
  {
    if(startRecord)
    {
      // A recording runs as a five-minute countdown: 300 seconds, shown first as "05:00".
      recordVideoCount=60*5;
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

  private void updateRecordUI()
  {


    // This is called once per tick, so 300 ticks bring the display to "00:00". No lower bound is
    // checked here.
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
   * Each call restarts the 6-second auto-hide, so only the latest interaction's timer fires. The
   * TimerTask runs on the timer thread, which is why it posts to timeHandler rather than touching
   * views.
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
        // This is an empty message, so the handler has to act on the message itself, not on its
        // contents.
        Message msg=new Message();
        timeHandler.sendMessage(msg);
      }

    }, 6000);
  }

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

  private boolean bottomBarShouldHide;
  private void hideToolbar()
  {
    if(timeTimer!=null)
    {
      timeTimer.cancel();
      timeTimer=null;
    }
    // The bars stay up while any side panel is open. Those panels set bottomBarShouldHide to false
    // when they open and back to true when they close.
    if(bottomBarShouldHide&&!isDeviceListVisible()&&!isEventListVisible()&&!isAlarmSettingVisible())
    {

      Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_out_to_bottom);
      bottomToolbarView.setAnimation(animation);
      bottomToolbarView.setVisibility(View.INVISIBLE);


      // The top bar is used only during live play, so it is animated only then. This matches
      // enableToolbar.
      if(playLive)
      {
        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.fly_out_to_top);
        topToolbarView.setAnimation(animation2);
        topToolbarView.setVisibility(View.INVISIBLE);
      }
    }
  }

  private boolean toolbarEnabled()
  {
    int state = bottomToolbarView.getVisibility();
    return(state==View.VISIBLE);
  }

  private void updateDateUI()
  {

  }

  private void showDeviceList()
  {
    // Opening one side panel closes the others first, so at most one panel shows at a time.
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

  private void hideDeviceList()
  {
    if(isDeviceListVisible())
    {
      bottomBarShouldHide=true;

      Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_out_to_left);
      deviceListView.setAnimation(animation);
      deviceListView.setVisibility(View.INVISIBLE);
      // Closing the device list restarts the 6-second hide timer, because hideToolbar skipped
      // hiding while the panel was open.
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
            // A release within 10 px of the touch-down point counts as a tap, even if move events
            // arrived in between, so tiny jitter never turns into a pan command.
            if(Math.sqrt(offset)<10)
            {
              isMoved=false;
            }
            // isMoved is set only by ACTION_MOVE and cleared by any action other than down, up and
            // move. A pan needs a drag that ends in a plain single-pointer up while video is on.
            if(isMoved&&videoIsOn)
            {
              String command;
              String parameter;
              isMoved=false;
              float offsetX=endX-startX;
              float offsetY=endY-startY;
              float valueX=offsetX;
              float valueY=offsetY;
              // The absolute values pick the dominant axis, while the signed offsets still choose
              // the direction.
              if(offsetX<0)
              {
                valueX=offsetX*-1;
              }
              if(offsetY<0)
              {
                valueY=offsetY*-1;
              }
              // The threshold uses the longer side, so the steps are the same size in either
              // orientation.
              float threshold=screenWidth>screenHeight?screenWidth:screenHeight;
              threshold=threshold/5;
              if(valueX>valueY)
              {
                // A leftward swipe sends "right" and a rightward swipe sends "left", so the view
                // moves with the finger. The vertical case below is inverted the same way.
                if(offsetX<0)
                {
                  command="right";
                }
                else
                {
                  command="left";
                }
                // Swipe length is scaled into steps of one fifth of the longer screen side, plus
                // one, so any counted swipe sends at least 1. On a 1920x1080 screen the threshold
                // is 384, so a 500 px swipe sends "2".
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

      // The scale detector only sees the event when the gesture detector does not consume it.
      boolean gestureResponse = detector.onTouchEvent(event);
      boolean scaleResponse=false;

      if(!gestureResponse)
      {

        scaleResponse=scaleDetector.onTouchEvent(event);

      }

      return (gestureResponse||scaleResponse);
    }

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
    if(cameraSetting==null)
    {
      cameraSetting=new CameraSetting();
    }
    audioCheckBox.setChecked(cameraSetting.getAudioState());
    audioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView,
          boolean isChecked) {

          // Both guards undo the user's toggle by setting the box back. audioMonitoringOpEnabled
          // is cleared once a change goes through, so each enabling allows a single audio change.
          if(!audioMonitoringOpEnabled)
          {
            audioCheckBox.setChecked(!isChecked);
            return;
          }
          if(!player.videoIsPlaying())
          {
            audioCheckBox.setChecked(!isChecked);
            return;
          }
          IPCData exData=(IPCData)(VideoView.this.getApplication());
          // This local player comes from the application object and shadows the static field. The
          // guard above checks the static field instead.
          RtpPlayer player=exData.getCurrentPlayer();
          CameraSetting cameraSetting=exData.getCameraSetting();
          // The audio state is stored and the player changed locally before the request to the
          // camera is sent. If sending fails, only a toast is shown and the local state is not
          // rolled back.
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
          String data="<?xml version=\"1.0\" encoding=\" utf-8\"?><ipcam><operation><method>set</method>"+
                             "<name>audio input</name><params><value>"+setValue+"</value></params></operation></ipcam>";
          try {
            manager.sendMessage("text/xml", data);
          } catch (SipRunningException e) {
              Toast.makeText(getApplicationContext(),getString(R.string.SETTING_FAIL), Toast.LENGTH_SHORT).show();
          }
      }
    });

    speakingBox.setChecked(player.audioIsTransferring());
    speakingBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView,
          boolean isChecked) {

          IPCData exData=(IPCData)(VideoView.this.getApplication());
          RtpPlayer player=exData.getCurrentPlayer();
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
    // Both width and height come from screenWidth, so the dialog is square at 62.5% of the width.
    dialog.getWindow().setLayout((int) (screenWidth*0.625), (int) (screenWidth*0.625));
}

  private void showAlarmSetting()
  {
    if(!isAlarmSettingVisible())
    {
      // Only the device list is closed here. The event list is left as it is.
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
      // Online state is read by list index, so the order of deviceNumbers must match the order the
      // connection manager uses.
      boolean deviceState=manager.deviceIsOnline(i);
      if(deviceState==false)
      {
        deviceStateArray[i]="Offline";
      }
      else
      {
        deviceStateArray[i]="Online";
      }
      if(deviceNumbers[i]!=null)
      {
        if(GlobalConfig.JPUSH_SN!=null)
        {
          if(deviceNumbers[i].compareTo(GlobalConfig.JPUSH_SN)==0)
          {
            // When a pushed serial number matches a device, that device becomes the selection. The
            // serial is then set to empty so a later rebuild of the list does not select it again.
            selectedIndex=i;
            GlobalConfig.JPUSH_SN="";
          }
        }
      }
    }
  }

}
