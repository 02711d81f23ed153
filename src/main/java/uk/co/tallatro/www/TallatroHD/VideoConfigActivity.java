/*
 * Loads a device's video settings (RTP key and rotation) and lets the user change and submit them.
 * onCreate reads login and device fields from the intent extras, starts a background read and then
 * wires the views. The read and the write each run on a worker thread that posts one Message whose
 * arg1 holds a status code. messageHandler closes the wait dialog on the UI thread, then either
 * fills the form or shows a toast and finishes.
 */
package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

public class VideoConfigActivity extends Activity {
    
	private String username;
	private String password;
	
	/* 设备在线编号 */
	private String deviceNumber;
	/**
	 * Passed to LocalSettingOp; the rotation row stays visible only when it equals "FHL3501".
	 */
	private String devicePlatform;
	/**
	 * Copied from the key field when confirm is pressed; VideoConfigThread overwrites it with ""
	 * when encryption is unchecked.
	 */
	private String rtpKey;
	private boolean needEncrypt = false;
	private CheckBox cBoxEncrypt;
	/* 是否翻转视频 */
    private int rotateType = 0;
    private CheckBox cBoxInvert;
    
	/**
	 * Device settings keyed by name, of which only "rtp key" and "rotate" are read; stays null if
	 * the read throws.
	 */
	private Map<String, String> mapStatus;
	
	/* 请稍等提示 */
    private ProgressDialog promptDialog;
	
	/* 编辑框 传输密钥 */
	private EditText editTxtRtpKey;
	
	//视频设置状态响应
	private static final int VIDEO_CONFIG_STATUS_NONE  = 3;
	/**
	 * Codes carried in Message.arg1; VIDEO_CONFIG_STATUS_NONE falls to the default branch, so a
	 * failed read only closes the dialog.
	 */
	private static final int VIDEO_CONFIG_SUCCESS   = 0;
	private static final int VIDEO_CONFIG_FAILED    = 1;
	private static final int VIDEO_CONFIG_STATUS_VALID = 4;
			
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch views.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			/* 关闭提示框 */
			dismissPromptDialog();
			
			switch (msg.arg1)
			{
				// Success and failure both end the screen after their toast.
				case VIDEO_CONFIG_SUCCESS:
					showToast(R.string.OPERATION_SUCCESS);
					/* 设置成功返回上一界面 */
					finish();
					break;
				case VIDEO_CONFIG_FAILED:
					showToast(R.string.OPERATION_FAIL);
					/* 设置失败返回上一界面 */
					finish();
					break;
				case VIDEO_CONFIG_STATUS_VALID:
					updateLayout();
					break;
				default:
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_config);
		
		getBundle();
		
		// The read starts before initLayout, but its message is handled on the UI thread only
		// after onCreate returns, so the views exist by then.
		getStatus();
		
		initLayout();
	}
	
	private void getStatus(){
		/* 显示提示框 */
		displayPromptDialog();
		
		/*连接获取视频配置线程*/
		new Thread(new GetVideoConfigThread()).start();
	}
	
	private void getBundle(){
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		/* 获取用户名  */
		username = bundle.getString("username");
		/* 获取密码 */
		password = bundle.getString("password");
		/* 获取设备编号*/
		deviceNumber = bundle.getString("devicenumber");
		/* 获取设备信息*/
		devicePlatform = bundle.getString("deivceplatform");		
	}

	private void initLayout(){
		
		/* 传输密钥框 */
		editTxtRtpKey = (EditText)findViewById(R.id.editTxtRtpKey);
		// Disabled until the encrypt box is checked; the listener keeps the field's enabled state
		// and needEncrypt in step.
		editTxtRtpKey.setEnabled(false);
		
		/* 视频加密 */
		cBoxEncrypt = (CheckBox)findViewById(R.id.checkVideoEncrypt);
		cBoxEncrypt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0,
					boolean isChecked) {
				if(isChecked){
					editTxtRtpKey.setEnabled(true);
					needEncrypt = true;
				}else{
					editTxtRtpKey.setEnabled(false);
					needEncrypt = false;
				}
				
			}
		});
		
		
		/* 判断是否3501 如果不是则隐藏扭转控制项*/
        if(devicePlatform.compareTo("FHL3501") != 0){
        	// For any other platform the row is hidden, but the checkbox and rotateType still
        	// exist and are still sent.
        	RelativeLayout layoutInvert = (RelativeLayout)findViewById(R.id.layoutInvert);
        	layoutInvert.setVisibility(View.GONE);	            		
        }
        
		/* 视频扭转 */
		cBoxInvert = (CheckBox)findViewById(R.id.checkInvert);
		cBoxInvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0,
					boolean isChecked) {
				/* 如果扭转*/
				if(isChecked){
					// 3 is the rotated code; updateLayout maps a device value of "3" back to
					// checked, so the two sides use the same number.
					rotateType = 3;
				}
				else{
					rotateType =0;
				}
			}
		});
		
		/* 注册设置提交按钮 */
		Button btnConfirm = (Button)findViewById(R.id.btnOk);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				/* 拿到Edit中RtpKey值 */
				rtpKey = editTxtRtpKey.getText().toString();
				/* 显示提示框 */
				displayPromptDialog();
				
				/* 设置视频配置线程 */
				new Thread(new VideoConfigThread()).start();
			}
		});
		
		/* 注册取消按钮 */
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 返回上一界面 */
				finish();
			}
		});
	
	}
	
	private void updateLayout(){
		if(mapStatus != null){
			/* 更新RTP键值 */
            String curRtpKey = mapStatus.get("rtp key");
            if(curRtpKey != null){
            	// setChecked fires the listeners above, so loaded values also set needEncrypt and
            	// rotateType.
            	cBoxEncrypt.setChecked(true);
            	editTxtRtpKey.setText(curRtpKey);
            }
                        
			/* 更新 视频扭转 */
			String curRotate = mapStatus.get("rotate");
			if(curRotate != null){
				/* 如果视频扭转*/
				if(curRotate.compareTo("3") == 0){
					cBoxInvert.setChecked(true);
				}else{
					cBoxInvert.setChecked(false);
				}
            }
			
		}
	}
	
	
    /**
     * 显示提示框
     */
    private void displayPromptDialog() {
        /* 请稍等提示框 */
        
        if(promptDialog != null){
        	// An earlier dialog is closed first, so at most one is open at a time.
        	promptDialog.dismiss();
        	promptDialog = null;
        }
        
        promptDialog = ProgressDialog.show(
        		VideoConfigActivity.this, "",
                getString(R.string.WAITING), true);
    }
    
    /**
     * 关闭提示框
     */
    private void dismissPromptDialog() {
        if(promptDialog != null){
        	promptDialog.dismiss();
        	promptDialog = null;
        }
    }
	
	private void showToast(int resId) {
		Toast.makeText(VideoConfigActivity.this, resId, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * 获取视频配置线程
	 */
	class GetVideoConfigThread implements Runnable{
		@Override
		public void run() {
			/* 设定获取视频配置状态码 */
            Message msg = new Message();
            // Preset so an IOException still sends a message, which the handler treats as nothing
            // to update.
            msg.arg1 = VIDEO_CONFIG_STATUS_NONE;
            try {

                /* 获取摄像头视频配置 */
                mapStatus = LocalSettingOp.getVideoConfig(deviceNumber,devicePlatform,username,password);
                
                /* 获取成功  */
                msg.arg1 = VIDEO_CONFIG_STATUS_VALID;               
                
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Sent in finally, so the dialog is closed after every read attempt.
                messageHandler.sendMessage(msg);
            }
		}		
	}
	
	
	/**
	 * 设置视频配置线程
	 */
	class VideoConfigThread implements Runnable{

		@Override
		public void run() {
			/* 视频设置控制 */
	        Message msg = new Message();
	        try {	                   
                /* 未加密时清空密钥，然后设置扭转和加密 */  
	        	if(!needEncrypt){
	        		// With encryption off, whatever was typed is dropped and an empty key is sent.
	        		rtpKey = "";
	        	}
                int retCode = LocalSettingOp.setVideoConfig(deviceNumber,devicePlatform,username,password,rtpKey,rotateType);
                // Only a return code of 0 counts as success; e.g. 1 or -1 gives
                // VIDEO_CONFIG_FAILED, as does an IOException.
                if(retCode == 0){
                	msg.arg1 = VIDEO_CONFIG_SUCCESS;
                }else{
                	msg.arg1 = VIDEO_CONFIG_FAILED;
                }
                
            } catch (IOException e) {
                e.printStackTrace();
                msg.arg1 = VIDEO_CONFIG_FAILED;
            } finally {
                messageHandler.sendMessage(msg);
            }	
		}		
	}
}
