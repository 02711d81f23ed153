/*
 * Registers a camera to a new account from a form that the user fills in by hand or from a scanned
 * QR code. The scan button starts CaptureActivity, and onActivityResult parses the returned string
 * into the device number and verification fields, plus user name, password and email for version 1
 * codes. The Done button validates the fields, copies them into the registerCamera* fields, shows
 * a progress dialog and starts RegisterThread. RegisterThread calls
 * ConnectionManager.registerCamera off the UI thread and posts a result code to messageHandler.
 * The handler dismisses the dialog, shows a toast for the outcome, and closes the screen only on
 * success.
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
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.CaptureActivity;

import globalconfig.GlobalConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

import sOAP.SoapParseException;

public class RegisterActivity extends Activity {
	/**
	 * Result codes carried in Message.arg1 from RegisterThread to messageHandler. Any other value,
	 * including the 0 of a fresh Message, falls to the handler's default branch.
	 */
	private static final int REGISTER_RESULT_SUCCESS = 6;
	private static final int REGISTER_RESULT_FAIL = 7;
	private static final int REGISTER_RESULT_NETWORK_BUSY = 8;
	private static final int REGISTER_RESULT_NETWORK_FAIL = 9;
	private static final int REGISTER_RESULT_AUTHEN_FAIL = 10;
	private static final int REGISTER_RESULT_FAIL_INT = 11;
	private static final int REGISTER_RESULT_SOAP_FAIL = 12;

	/**
	 * Created when a valid Done click starts registration, then dismissed by messageHandler when
	 * the result arrives.
	 */
	private ProgressDialog dialog;
	private EditText deviceNumberEdit;
	private EditText deviceVerificationEdit;
	private EditText registerUserNameEdit;
	private EditText registerPasswordEdit;
	private EditText registerPassowrdConfirmedEdit;
	private EditText registerEMailEdit;

	/**
	 * Values copied from the form on a valid Done click and read by RegisterThread. Thread.start
	 * happens-before run, so the thread sees these values.
	 */
	private String registerCameraNumber;
	private String registerCameraVerfication;
	private String registerCameraUserName;
	private String registerCameraPassword;
	private String registerCameraPasswordConfirmed;
	private String registerCameraEMail;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initLayout();
    }

	/**
	 * Reads the scanner's reply only for request code 2, which is the code the scan button uses,
	 * with result code 0 and non-null data. Strings containing '=' are parsed as key=value pairs.
	 * Other strings with at least four '&'-separated fields are read in the old positional format,
	 * and anything else gets an invalid-barcode toast.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent) {
		// 二维码返回
		if (requestCode == 2 && resultCode == 0 && intent != null ) {
			// 获取二维码字符串
			String dataStr = intent.getExtras().getString("BARCODE");
			/*	二维码格式示例：
			 *    version=2&o=0&d=10000000001&v=11
			 */
			if ( dataStr.indexOf("=") != -1 ) {
				// A token with one '=' becomes a pair, while a token like "a=b=c" splits into
				// three parts and is dropped. A bare key is kept with an empty value unless it is
				// version, oemid or o, so "d&o&v=3" yields d="" and v="3", with no o entry.
				Map<String,String> readMap = new HashMap<String,String>();
				String[] arr1 = dataStr.split("&");
				for(int i = 0 ; i < arr1.length ; i ++ ){
					String[] arr2 = arr1[i].split("=");
					if ( arr2.length == 2 )
						readMap.put(arr2[0], arr2[1]);
					else if ( ( arr2.length == 1 )  && !arr2[0].equals("version") 
								&& ! arr2[0].equals("oemid") && ! arr2[0].equals("o") ){
						// 兼容格式如： ”d&o&v=3“
						readMap.put(arr2[0], "");
					}
				}

				// A version that is not a number leaves intVer at -1, which falls to the
				// invalid-barcode branch. Versions above 2 only prompt for an update.
				if ( readMap.containsKey("version") ) {
					String s = readMap.get("version");
					int intVer = -1;
					try {
						intVer = Integer.valueOf(s);
					} catch (NumberFormatException e) {
					}
				
					if ( intVer > 2 ) {
						// 应该提示用户更新版本
						Toast.makeText(getApplicationContext(), R.string.UPDATE_PROMPT, Toast.LENGTH_SHORT).show();
					} else if ( intVer == 2 ) {
						// The OEM check passes on an exact match or when either side is "0". For
						// example, o=0 is accepted by any client, and a client OEMID of "0"
						// accepts any o.
						if ( readMap.containsKey("o")  
									&& readMap.containsKey("d") 
									&& readMap.containsKey("v")
									&& ( readMap.get("o").equals(GlobalConfig.clientOEMID)
												|| GlobalConfig.clientOEMID.equals("0")
												|| readMap.get("o").equals("0") ) ) {
							// 二维码全部复制到相应textView
							Set<String> keySet = readMap.keySet();
							// Only d and v are copied to the form; other keys in the code are
							// ignored.
							Iterator<String> itr = keySet.iterator();
							while (itr.hasNext()) {
								String key = itr.next();						
								if (  key.equals("d") ) {
									deviceNumberEdit.setText( readMap.get(key) );
							    } else if ( key.equals("v") ) {
									deviceVerificationEdit.setText( readMap.get(key) );
							    }
							}
						} else {
							Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
						}
					} else if( intVer == 1 ) {
						Map<String,String> registerInfoMap = new HashMap<String,String>();

						if ( readMap.containsKey("oemid") 
									&& readMap.containsKey("devicenumber") 
									&& readMap.containsKey("verificationcode") 
									&& ( readMap.get("oemid").equals(GlobalConfig.clientOEMID)
											|| GlobalConfig.clientOEMID.equals("0")
											|| readMap.get("oemid").equals("0") ) ) {
							// Builds a second map from the raw tokens, keeping only key=value
							// pairs. USERNAME, PASSWORD and EMAIL are optional here, and get
							// returns null for any that are absent.
							for(int i = 0 ; i < arr1.length ; i ++ ){
								String[] arr2 = arr1[i].split("=");
								if ( arr2.length == 2 )
									registerInfoMap.put(arr2[0], arr2[1]);
							}
	
							// 二维码全部复制到相应textView
							deviceNumberEdit.setText( registerInfoMap.get("devicenumber") );
							deviceVerificationEdit.setText( registerInfoMap.get("verificationcode") );
							registerUserNameEdit.setText(registerInfoMap.get("USERNAME"));
							registerPasswordEdit.setText(registerInfoMap.get("PASSWORD"));
							// The same password goes into both fields, so the Done button's
							// equality check passes for scanned codes.
							registerPassowrdConfirmedEdit.setText(registerInfoMap.get("PASSWORD"));
							registerEMailEdit.setText(registerInfoMap.get("EMAIL"));
						} else {
							Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
						}
					} else { // intVer < 1 , 版本无效
						Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
				}


			} else if ( dataStr.split("&", -1).length < 4 ) {
				Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
			} else {
				/* 兼容旧格式： title&D&deviceNumber&verificationCode */
				int chStart = 0;
				int chEnd;
				// Get title
				chEnd = dataStr.indexOf("&");
				dataStr.substring(chStart, chEnd);
				// Get D
				chStart = chEnd + 1;
				chEnd = dataStr.indexOf("&",chStart);
				dataStr.substring(chStart, chEnd);
				// Get DeviceNumber
				chStart = chEnd + 1;
				chEnd = dataStr.indexOf("&",chStart);
				String deviceNumber = dataStr.substring(chStart, chEnd);
				// Get verification code
				chStart = chEnd + 1;
				String verificationCode = dataStr.substring(chStart);
				// display
				deviceNumberEdit.setText(deviceNumber);
				deviceVerificationEdit.setText(verificationCode);
			}
		}
	}	

	/**
	 * Must run after setContentView, because every field here comes from findViewById on that
	 * layout.
	 */
	private void initLayout() {
		deviceNumberEdit = (EditText) findViewById(R.id.REGISTER_DEVICE_NUMBER_EDIT);
		deviceVerificationEdit = (EditText) findViewById(R.id.REGISTER_DEVICE_VERIFICATION_CODE_EDIT);
		registerUserNameEdit = (EditText) findViewById(R.id.REGISGER_USER_NAME_EDIT);
		registerPasswordEdit = (EditText) findViewById(R.id.REGISTER_PASSWORD_EDIT);
		registerPassowrdConfirmedEdit = (EditText) findViewById(R.id.REGISTER_PASSWORD_CONFIRMED_EDIT);
		registerEMailEdit = (EditText) findViewById(R.id.REGISTER_EMAIL_EDIT);

		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerCameraNumber = deviceNumberEdit.getText().toString();
				registerCameraVerfication = deviceVerificationEdit.getText().toString();
				registerCameraUserName = registerUserNameEdit.getText().toString();
				registerCameraPassword = registerPasswordEdit.getText().toString();
				registerCameraPasswordConfirmed = registerPassowrdConfirmedEdit.getText().toString();
				registerCameraEMail =  registerEMailEdit.getText().toString();

				// Checks run in order and stop at the first failure with one toast. The email only
				// has to contain an '@'.
				if ( registerCameraNumber.length() < 1 ) {
					Toast.makeText(getApplicationContext(), getString(R.string.DEVICE_NUMBER_EMPTY), Toast.LENGTH_SHORT).show();
				} else if ( registerCameraVerfication.length() < 1 ) {
					Toast.makeText(getApplicationContext(), getString(R.string.VERIFICATION_CODE_EMPTY), Toast.LENGTH_SHORT).show();
				} else if( registerCameraUserName.length() < 1 ) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.USER_NAME_EMPTY), Toast.LENGTH_SHORT).show();
				} else if ( registerCameraPassword.length() < 1 || registerCameraPasswordConfirmed.length() < 1) {
					Toast.makeText(getApplicationContext(), getString(R.string.PASSWORD_EMPTY), Toast.LENGTH_SHORT).show();
				} else if ( !registerCameraPassword.equals(registerCameraPasswordConfirmed)) {
					Toast.makeText(getApplicationContext(), getString(R.string.DIFFERENT_PASSWORD), Toast.LENGTH_SHORT).show();
				} else if ( registerCameraEMail.length() < 1 ) {
					Toast.makeText(getApplicationContext(), R.string.REGISTER_CAMERA_EMPTY_EMAIL, Toast.LENGTH_SHORT).show();
				} else if ( registerCameraEMail.indexOf("@") < 0 ) {
					Toast.makeText(getApplicationContext(), R.string.REGISTER_CAMERA_INVALID_EMAIL, Toast.LENGTH_SHORT).show();
				} else {
					// The dialog is shown before the thread starts, so messageHandler always has
					// one to dismiss for this request.
					dialog = ProgressDialog.show(RegisterActivity.this,
							getString(R.string.WAITING), 
							getString(R.string.LOGIN_IN_PROCESS), 
							true);
	
					new Thread(new RegisterThread()).start();
				}
			}
		});

		Button btnScanQR = (Button) findViewById(R.id.btnScanQR);
		btnScanQR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent();
			    intent.setClass(getApplicationContext(),CaptureActivity.class);
			    // The request code 2 is the value onActivityResult tests for.
			    startActivityForResult(intent, 2);
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Created in a field initializer on the UI thread, so handleMessage runs there and may touch
	 * the dialog and show toasts. Every branch dismisses the dialog, and only success calls
	 * finish.
	 */
	private Handler messageHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			switch(msg.arg1) {
			case REGISTER_RESULT_SUCCESS:
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				Toast.makeText(getApplicationContext(), 
						R.string.REGISTER_CAMERA_SUCCESS, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case REGISTER_RESULT_FAIL:
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				Toast.makeText(getApplicationContext(), 
						R.string.REGISTER_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
				break;
			case REGISTER_RESULT_NETWORK_BUSY:
				if ( dialog != null ) {
					dialog.dismiss();
				}
				dialog = null;
				Toast.makeText(getApplicationContext(), 
						R.string.ERROR_NETWORK_BUSY, Toast.LENGTH_SHORT).show();
				break;
			case REGISTER_RESULT_NETWORK_FAIL:			
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				Toast.makeText(getApplicationContext(), 
						R.string.REGISTER_CAMERA_NETWORK_FAIL, Toast.LENGTH_SHORT).show();
				break;
			case REGISTER_RESULT_AUTHEN_FAIL:
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				Toast.makeText(getApplicationContext(), 
						R.string.REGISTER_CAMERA_AUTHEN_FAIL, Toast.LENGTH_SHORT).show();
				break;
			case REGISTER_RESULT_FAIL_INT:
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				Toast.makeText(getApplicationContext(), 
						R.string.REGISTER_CAMERA_NETWORK_FAIL, Toast.LENGTH_SHORT).show();
				break;
			case REGISTER_RESULT_SOAP_FAIL:
				if ( dialog != null ) {
					dialog.dismiss();
					dialog = null;
				}
				Toast.makeText(getApplicationContext(), 
						R.string.PLATFORM_ERROR, Toast.LENGTH_SHORT).show();
				break;
			// Reached when RegisterThread ends without setting arg1, such as after an unchecked
			// exception.
			default:
				if ( dialog != null ) {
					dialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), 
						R.string.ERROR_INVALID_NAME_OR_PASSWORD, Toast.LENGTH_SHORT).show();
				break;
			}
			return ;
		}
	};

	/**
	 * Runs registerCamera on a background thread and reports exactly one result code through
	 * messageHandler.
	 */
	class RegisterThread implements Runnable {
		@Override
		public void run() {
			boolean success;

			Message msg = new Message();

			try {
				ConnectionManager manager = 
					((IPCData)getApplication()).getConnectionManager();

				success = manager.registerCamera(
								registerCameraNumber,
								registerCameraVerfication,
								registerCameraUserName, 
								registerCameraPassword, 
								registerCameraEMail);
				if( success ) {
					msg.arg1 = REGISTER_RESULT_SUCCESS;
				} else {
					msg.arg1 = REGISTER_RESULT_FAIL;
				}
			} catch (ClientProtocolException e) {
				// ClientProtocolException is a subclass of IOException, so its catch must come
				// before the IOException one to be reached. Each return still runs the finally
				// block, so the code set here is sent.
				msg.arg1 = REGISTER_RESULT_NETWORK_BUSY;
				return;
			} catch (IOException e) {
				msg.arg1 = REGISTER_RESULT_NETWORK_FAIL;
				return;
			} catch (SAXException e) {
				// A SAXException from the reply is shown as an authentication failure.
				msg.arg1 = REGISTER_RESULT_AUTHEN_FAIL;
				return;
			} catch (ParserConfigurationException e) {
				msg.arg1 = REGISTER_RESULT_SOAP_FAIL;
				return;
			} catch (SoapParseException e) {
				msg.arg1 = REGISTER_RESULT_SOAP_FAIL;
				return;
			} finally {
				// Sends the message on every exit path; an exception not caught above leaves arg1
				// at 0.
				messageHandler.sendMessage(msg);
			}
		}
	};
}
