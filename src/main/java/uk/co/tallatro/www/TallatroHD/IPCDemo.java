/*
 * Drives the login screen: it restores saved credentials into the form and, on a button press,
 * runs a login, camera registration or password fetch on a background thread. Each worker calls
 * the ConnectionManager shared through the IPCData application object, stores an outcome code in
 * Message.arg1 and posts it to messageHandler. The handler runs on the UI thread, dismisses the
 * shared progress dialog, then opens the video screen, reopens the registration dialog, or shows a
 * toast or alert. onPause saves or clears the credentials according to the checkbox, and onStop
 * ends the process once a Back key release has set the application's exit flag.
 */
package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.CaptureActivity;

import globalconfig.GlobalConfig;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

import sOAP.SoapException;
import sOAP.SoapParseException;

/**
 * Entry activity; onCreate publishes the running instance through the static instance field and
 * wires every button to either another activity or a worker thread.
 */
public class IPCDemo extends Activity {
	
	private final static String loginPref = "loginpref";
	
	/**
	 * Preference keys in this activity's private preferences; finding both keys at startup is what
	 * ticks the remember checkbox.
	 */
	private final static String KEY_USER_NAME = "CAMERA_USER_NAME";
	private final static String KEY_USER_PASSWORD = "CAMERA_USER_PASSWORD";	
	
	/**
	 * Outcome codes carried in Message.arg1. Values 0 to 19 are distinct across login, register
	 * and fetch, so one switch in messageHandler can route every worker's result.
	 */
	private final static int LOGIN_RESULT_SUCCESS = 0;
	private final static int LOGIN_RESULT_NETWORK_BUSY = 1;
	private final static int LOGIN_RESULT_NETWORK_FAIL = 2;
	private final static int LOGIN_RESULT_AUTHEN_FAIL = 3;
	private final static int LOGIN_RESULT_FAIL_INT = 4;
	private final static int LOGIN_RESULT_SOAP_FAIL = 5;
	
	private final static int REGISTER_RESULT_SUCCESS = 6;
	private final static int REGISTER_RESULT_FAIL = 7;
	private final static int REGISTER_RESULT_NETWORK_BUSY = 8;
	private final static int REGISTER_RESULT_NETWORK_FAIL = 9;
	private final static int REGISTER_RESULT_AUTHEN_FAIL = 10;
	private final static int REGISTER_RESULT_FAIL_INT = 11;
	private final static int REGISTER_RESULT_SOAP_FAIL = 12;
	
	private final static int FETCH_PASSWORD_RESULT_SUCCESS = 13;
	private final static int FETCH_PASSWORD_RESULT_EXCCEED_LIMIT = 14;
	private final static int FETCH_PASSWORD_RESULT_SEND_MAIL_FAIL = 15;
	private final static int FETCH_PASSWORD_RESULT_SYSTEM_ERROR = 16;
	private final static int FETCH_PASSWORD_RESULT_NETWORK_BUSY = 17;
	private final static int FETCH_PASSWORD_RESULT_NETWORK_FAIL = 18;
	private final static int FETCH_PASSWORD_RESULT_FAIL = 19;
	
	private Button loginButton;
	private Button registerButton;
	private ImageButton localSettingButton;
	private Button fetchPasswordButton;
	/**
	 * Set to the newest IPCDemo in onCreate, so it points at whichever instance was created last.
	 */
	public static IPCDemo instance = null;
	
	/**
	 * Single progress dialog shared by all three operations: each button sets it just before
	 * starting a thread, and the handler dismisses it when the result arrives.
	 */
	private ProgressDialog dialog;
	
	private EditText userNameText;
	private EditText passwordText;
	private CheckBox box;
	
	private ConnectionManager manager;
	
	private int loginResultCode = -1;
	
	private boolean networkChecked;
	
	private final String defaultUrl = "https://www.portal.example/pssmpadmin/login/shop";

	private String startScheme = null;
	
	/**
	 * Registration values captured by the register dialog's buttons, then read by RegisterThread
	 * and by the handler on success.
	 */
	private String registerCameraNumber;
	private String registerCameraVerfication;
	private String registerCameraUserName;
	private String registerCameraPassword;
	private String registerCameraPasswordConfirmed;
	private String registerCameraEMail;
	
	/**
	 * Holds what was typed into the register dialog under the keys devicenumber, verificationcode,
	 * USERNAME, PASSWORD and EMAIL, so popRegisterView can refill a freshly inflated dialog.
	 */
	private Map<String, String> registerInfoMap;
	
	private EditText deviceNumberEdit;
	private EditText deviceVerificationEdit;
	private EditText registerUserNameEdit;
	private EditText registerPasswordEdit;
	private EditText registerPassowrdConfirmedEdit;
	private EditText registerEMailEdit;
	
	/**
	 * CBC with NoPadding means input handed to the cipher must be a whole number of 8-byte
	 * Blowfish blocks, otherwise doFinal throws.
	 */
	public final static String TRANSFORMATION = "Blowfish/CBC/NoPadding"; //$NON-NLS-1$
	public final static String BLOWFISH = "Blowfish"; //$NON-NLS-1$
	
	private final static String nonceAttr = "nonce";
	private final static String protocolAttr = "protocolversion";
	
	private int resumeCount = 0;
	
	/**
	 * Encrypts text with Blowfish-CBC under the raw key bytes and the given 8-byte IV; with no
	 * padding the ciphertext length equals the input length, which must be a multiple of 8.
	 */
	public static byte[] encrypt(byte[] key, byte[] text, 
			final byte[] initializationVector) throws Exception {

		final SecretKeySpec sksSpec = new SecretKeySpec(key, BLOWFISH);

		final AlgorithmParameterSpec iv = new IvParameterSpec(initializationVector);

		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);

		cipher.init(Cipher.ENCRYPT_MODE, sksSpec, iv);

		final byte[] encrypted = cipher.doFinal(text);

		return encrypted;
	}
	
	/**
	 * Reverses encrypt with the same key and IV and turns the plaintext bytes into a String using
	 * the platform default charset; any cipher failure is thrown to the caller.
	 */
	public static String decrypt(byte[] key, byte [] encrypted, 
			final byte[] initializationVector) throws Exception {

		final SecretKeySpec skeSpect = new SecretKeySpec(key, BLOWFISH);

		final AlgorithmParameterSpec iv = new IvParameterSpec(initializationVector);

		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);

		cipher.init(Cipher.DECRYPT_MODE, skeSpect, iv);

		final byte[] decrypted = cipher.doFinal(encrypted);

		return new String(decrypted);
	}
	
	
	
	/**
	 * Returns true only when the intent's data URI carries a query of exactly three '&'-separated
	 * parts, protocolversion:1, nonce:<Base64> and a Base64 ciphertext, and that ciphertext
	 * decrypts to a non-empty string. Key and IV both come from the MD5 of the decoded nonce.
	 * Every mismatch or caught failure leaves the result false.
	 */
	boolean checkIntent(Intent intent) {
		
		boolean result = false;
		
		String scheme = intent.getScheme();
		
		if (scheme != null) {
			String urlString = intent.getDataString();
			
			int startIndex = urlString.indexOf("?");
			
			// Requires at least one character after '?'; for "x?" the index equals length-1, so
			// the URI is rejected.
			if (startIndex >= 0 && startIndex < urlString.length() - 1) {
				String queryString = urlString.substring(startIndex + 1);
				
				String []attrArray = queryString.split("&");
				
				// A fourth '&' part, or a missing one, rejects the query outright.
				if (attrArray.length == 3) {
					String []protocolArr = attrArray[0].split(":");
					
					// The first part must split on ':' into exactly the name protocolversion and
					// the value 1.
					if (protocolArr.length == 2 && protocolArr[0].equals(protocolAttr) 
							&& protocolArr[1].equals("1")) {
						String []nonceArr = attrArray[1].split(":");
						
						if (nonceArr.length == 2 && nonceArr[0].equals(nonceAttr)) {
							// A value that is not valid Base64 makes Base64.decode throw
							// IllegalArgumentException, which is not caught here.
							byte []nonceBytes = Base64.decode(nonceArr[1], Base64.DEFAULT);
							
							byte []md5Bytes = null;
							
							try {
								// MD5 yields 16 bytes, exactly enough for the 8-byte key plus
								// 8-byte IV split below.
								MessageDigest md = MessageDigest.getInstance("MD5");
								md5Bytes = md.digest(nonceBytes);
							} catch (NoSuchAlgorithmException ex) {
								return result;
							}
							

							String encryptedSid = attrArray[2];
							
							// Because the cipher uses NoPadding, this decoded ciphertext must be a
							// multiple of 8 bytes; otherwise decrypt throws and the empty catch
							// leaves result false.
							byte []encryptedBytes = Base64.decode(encryptedSid, Base64.DEFAULT);
							
							
							// first half of the MD5 digest is the key, second half the IV
							byte []key = new byte[8];
							byte []ivc = new byte[8];
							
							System.arraycopy(md5Bytes, 0, key, 0, 8);
							System.arraycopy(md5Bytes, 8, ivc, 0, 8);
							
							try {
								// Any non-empty plaintext counts as success; its content is not
								// checked.
								result = decrypt(key, encryptedBytes, ivc).length() > 0;
							} catch (Exception e) {

							}
						} 
					} 
				}
			}	
		}
		
		return result;		
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published before any other setup, so code reading IPCDemo.instance sees this activity
        // even if a later step fails.
        instance = this;       
        
        JPushInterface.setDebugMode(true); // 设置开启日志,发布时请关闭日志
        JPushInterface.init(getApplicationContext()); // 初始化 JPush
        
        // The date format is static, so it is built only by the first onCreate in the process and
        // then reused.
        if (GlobalConfig.dateFormat == null) {
	        GlobalConfig.dateFormat = android.text.format.DateFormat.getDateFormat(this);
        }
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        setContentView(R.layout.main);
        setTitle(R.string.app_name);
          
        // Requires the application class to be IPCData; the cast fails otherwise.
        IPCData exchangeData = (IPCData)getApplication();

        // The manager lives on the application object, so a recreated activity reuses the existing
        // connection instead of creating a second one.
        manager = exchangeData.getConnectionManager();
        if (manager == null) {
        	manager = new ConnectionManager();	        	 
        	 exchangeData.setConnectionManager(manager);
        }
        
        loginButton = (Button)findViewById(R.id.login_button);
        registerButton = (Button)findViewById(R.id.register_button);
        
        userNameText = (EditText)findViewById(R.id.user_name_view);
        passwordText = (EditText)findViewById(R.id.password_view);
        box = (CheckBox)findViewById(R.id.checkbox);
        
        localSettingButton = (ImageButton)findViewById(R.id.local_setting_button);
        
        fetchPasswordButton = (Button)findViewById(R.id.fetch_password_button);
        
        registerInfoMap = new HashMap<String, String>();
        
        // Mode 0 is private, and getPreferences keys the file to this activity class, matching the
        // editor used in onPause.
        SharedPreferences settings = getPreferences(0);
        
        String userName = settings.getString(KEY_USER_NAME, null);
        String password = settings.getString(KEY_USER_PASSWORD, null);
        
        GlobalConfig.clientOEMID = getString(R.string.CLIENT_OEMID);
        
        // Both values must be present to restore them; if either is missing, both fields start
        // empty and the checkbox is cleared.
        if (userName != null && password != null ) {        	
        	box.setChecked(true);
        } else {
        	userName = "";
        	password = "";
        	box.setChecked(false);
        }

        userNameText.setText(userName);        
        passwordText.setText(password);
        
        // Validates the user name first and then the password. Only when both are non-empty does
        // it show the progress dialog and start LoginThread, whose result comes back through
        // messageHandler.
        loginButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String usernameStr = userNameText.getText().toString();
				String passwordStr = passwordText.getText().toString();
				
				if (usernameStr == null || usernameStr.length() < 1) {
					Toast.makeText(getApplicationContext(), R.string.USER_NAME_EMPTY, Toast.LENGTH_SHORT).show();
				} else {
					if (passwordStr == null || passwordStr.length() < 1) {
						Toast.makeText(getApplicationContext(), R.string.PASSWORD_EMPTY, Toast.LENGTH_SHORT).show();
					} else {
						dialog = ProgressDialog.show(IPCDemo.this, 
								getString(R.string.WAITING), 
								getString(R.string.LOGIN_IN_PROCESS), true);
						new Thread(new LoginThread()).start();
					}
				}
				
				// Cleared on every press, including presses that fail validation, so a later
				// onCreate will not log in automatically.
				GlobalConfig.JPUSH_START_ACTIVITY = false;	
			}
		});
        
        localSettingButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(IPCDemo.this, LocalSettingActivity.class);
				startActivity(intent);
			}
		});
        
        // Password fetch needs only the user name; FetchPasswordThread reads it straight from the
        // field.
        fetchPasswordButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String fetchUsername = userNameText.getText().toString();
				if (fetchUsername == null || fetchUsername.length() < 1) {
					Toast.makeText(getApplicationContext(), getString(R.string.USER_NAME_EMPTY), Toast.LENGTH_SHORT).show();
				} else {
					dialog = ProgressDialog.show(IPCDemo.this, 
											getString(R.string.WAITING), 
											getString(R.string.OPERATION_IN_PROGRESS), true);
					new Thread(new FetchPasswordThread()).start();
				}
			}
		});
        
        registerButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IPCDemo.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

	// started from a push notification: log in right away with the saved credentials
	if (GlobalConfig.JPUSH_START_ACTIVITY) {
		// The fields were just filled from preferences, so the automatic login proceeds only when
		// credentials had been remembered.
		String usernameStr = userNameText.getText().toString();
		String passwordStr = passwordText.getText().toString();
		if (usernameStr == null || usernameStr.length() < 1) {
			Toast.makeText(getApplicationContext(), R.string.USER_NAME_EMPTY, Toast.LENGTH_SHORT).show();
		} else {
			if (passwordStr == null || passwordStr.length() < 1) {
				Toast.makeText(getApplicationContext(), R.string.PASSWORD_EMPTY, Toast.LENGTH_SHORT).show();
			} else {
				dialog = ProgressDialog.show(IPCDemo.this, 
						getString(R.string.WAITING), 
						getString(R.string.LOGIN_IN_PROCESS), true);
				new Thread(new LoginThread()).start();
			}
		}

		// Reset so that recreating the activity does not trigger a second automatic login.
		GlobalConfig.JPUSH_START_ACTIVITY = false;
	}
        
    }
    
    
    /**
     * Shows no dialog when Wi-Fi is connected, a warning when only mobile data is connected, and a
     * no-network warning otherwise; both OK buttons simply close the dialog.
     */
    private void checkNetworkInfo() {

        ConnectivityManager conMan = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);

        //wifi
        State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

        if (wifi.compareTo(State.CONNECTED) == 0) {
        	return;
        }

        //mobile
        State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

        if(mobile.compareTo(State.CONNECTED) == 0){

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.MOBILE_NETOWRK_WARNING));
			builder.setPositiveButton(getString(R.string.OK),  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
        }
        
        else{
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.NO_NETWORK_WARNING));
			builder.setPositiveButton(getString(R.string.OK),  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
        }

    }
    

    
    /**
     * Runs on every pause. With the box checked it stores the current field contents; unchecked,
     * it deletes both keys, so unticking erases saved credentials the next time the screen is
     * left.
     */
    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences settings = getPreferences(0);
        Editor editor = settings.edit();
        
        if (box.isChecked()) {
        	String userName = userNameText.getText().toString();
        	String password = passwordText.getText().toString();
        	
        	editor.putString(KEY_USER_PASSWORD, password);
        	editor.putString(KEY_USER_NAME, userName);        	
        } else {
        	editor.remove(KEY_USER_PASSWORD);
        	editor.remove(KEY_USER_NAME);
        }
        
        // commit writes synchronously, so the values are stored before the activity can be stopped
        // or the process killed.
        editor.commit();
    } 
    
	/**
	 * Releasing Back marks the application for exit; super still handles the key, and onStop then
	 * acts on the flag.
	 */
	@Override    
	public boolean onKeyUp(int keyCode, KeyEvent event) {      
		switch (keyCode) {        
			case KeyEvent.KEYCODE_BACK:
			    ((IPCData)getApplication()).setExit(true);
			    break;
			default:
			    break;
		}
	        
		return super.onKeyUp(keyCode, event); 
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	

    }
    
   /**
    * When the exit flag is set, the connection manager is shut down first and then the whole
    * process is killed, ending every activity in it.
    */
   @Override
    protected void onStop() {
    	super.onStop();
    	IPCData data = (IPCData)getApplication();
    	
    	if (data.isExit()) {
	    	if (manager != null) {
	    		manager.unInit();    		
	    	}
	    	Process.killProcess(Process.myPid());
    	}	    	
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
	
    
    /**
     * Runs ConnectionManager.login off the UI thread and reports exactly one outcome code to
     * messageHandler.
     */
    class LoginThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			// Preset to SOAP_FAIL so an exception not caught below still sends this code from the
			// finally block.
			msg.arg1 = LOGIN_RESULT_SOAP_FAIL;
			try {        			
				String username = userNameText.getText().toString();
				String password = passwordText.getText().toString();
				manager.login(username, password);
				// Reached only if login returns without throwing.
				msg.arg1 = LOGIN_RESULT_SUCCESS;
			} catch(ClientProtocolException e) {
				// ClientProtocolException is caught before IOException because it is a subclass;
				// swapping the order would not compile.
				msg.arg1 = LOGIN_RESULT_NETWORK_BUSY;
			} catch(IOException e) {
				msg.arg1 = LOGIN_RESULT_NETWORK_FAIL;
			} catch (InterruptedException e) {
    				msg.arg1 = LOGIN_RESULT_FAIL_INT;
    			}  catch (SAXException e) {
    				msg.arg1 = LOGIN_RESULT_AUTHEN_FAIL;
    			}  catch (ParserConfigurationException e) {
    				msg.arg1 = LOGIN_RESULT_SOAP_FAIL;
    			} catch (SoapException e) {
				msg.arg1 = LOGIN_RESULT_SOAP_FAIL;
			} finally {
				messageHandler.sendMessage(msg);

    			}
    			
    		}
    		
    }
    
    /**
     * Inflates a new register dialog on every call, rebinds the six edit fields to it and
     * pre-fills them from registerInfoMap, so a dialog reopened after a failed check keeps what
     * was typed.
     */
    private void popRegisterView() {
    	
		View dlgView = LayoutInflater.from(this).inflate(R.layout.registercameraview, null);
    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
    	
    	deviceNumberEdit = (EditText)dlgView.findViewById(R.id.REGISTER_DEVICE_NUMBER_EDIT);
    	deviceVerificationEdit = (EditText)dlgView.findViewById(R.id.REGISTER_DEVICE_VERIFICATION_CODE_EDIT);
	registerUserNameEdit = (EditText)dlgView.findViewById(R.id.REGISGER_USER_NAME_EDIT);
	registerPasswordEdit = (EditText)dlgView.findViewById(R.id.REGISTER_PASSWORD_EDIT);
	registerPassowrdConfirmedEdit = (EditText)dlgView.findViewById(R.id.REGISTER_PASSWORD_CONFIRMED_EDIT);
	registerEMailEdit = (EditText)dlgView.findViewById(R.id.REGISTER_EMAIL_EDIT);

	deviceNumberEdit.setText(registerInfoMap.get("devicenumber"));
       	deviceVerificationEdit.setText(registerInfoMap.get("verificationcode"));
	registerUserNameEdit.setText(registerInfoMap.get("USERNAME"));
       	registerPasswordEdit.setText(registerInfoMap.get("PASSWORD"));
	// The map stores only one password, so the confirmation field is pre-filled with the same
	// value.
	registerPassowrdConfirmedEdit.setText(registerInfoMap.get("PASSWORD"));
	registerEMailEdit.setText(registerInfoMap.get("EMAIL"));

	dlgBuilder.setView(dlgView);
	dlgBuilder.setTitle(getString(R.string.REGISTER_CAMERA_TITLE));
	// Captures all fields into the map, then checks them in order: device number, verification
	// code, user name, both passwords, password match, email present, email containing '@'. The
	// first failure reopens the dialog with a toast. For example, passwords "a" and "b" reach the
	// mismatch branch. Only when all checks pass does RegisterThread start.
	dlgBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dlg, int which) {
				registerCameraNumber = deviceNumberEdit.getText().toString();
				registerCameraVerfication = deviceVerificationEdit.getText().toString();
				registerCameraUserName = registerUserNameEdit.getText().toString();
				registerCameraPassword = registerPasswordEdit.getText().toString();
				registerCameraPasswordConfirmed = registerPassowrdConfirmedEdit.getText().toString();
				registerCameraEMail = registerEMailEdit.getText().toString();

				// Clearing before the puts removes keys that earlier calls may have stored.
				registerInfoMap.clear();

	        	registerInfoMap.put("devicenumber", registerCameraNumber);
	        	registerInfoMap.put("verificationcode", registerCameraVerfication);
	        	registerInfoMap.put("EMAIL", registerCameraEMail);
	        	registerInfoMap.put("USERNAME", registerCameraUserName);
	        	registerInfoMap.put("PASSWORD", registerCameraPassword);

					if (registerCameraNumber.length() < 1) {
						popRegisterView();
						Toast.makeText(getApplicationContext(), getString(R.string.DEVICE_NUMBER_EMPTY), Toast.LENGTH_SHORT).show();
					} else if (registerCameraVerfication.length() < 1) {
						popRegisterView();
						Toast.makeText(getApplicationContext(), getString(R.string.VERIFICATION_CODE_EMPTY), Toast.LENGTH_SHORT).show();
					} else if (registerCameraUserName.length() < 1) {
						popRegisterView();
						Toast.makeText(getApplicationContext(), getString(R.string.USER_NAME_EMPTY), Toast.LENGTH_SHORT).show();
					} else if (registerCameraPassword.length() < 1 || registerCameraPasswordConfirmed.length() < 1){
						popRegisterView();
						Toast.makeText(getApplicationContext(), getString(R.string.PASSWORD_EMPTY), Toast.LENGTH_SHORT).show();
					} else if (!registerCameraPassword.equals(registerCameraPasswordConfirmed)) {
						popRegisterView();
						Toast.makeText(getApplicationContext(), getString(R.string.DIFFERENT_PASSWORD), Toast.LENGTH_SHORT).show();						
    				} else if (registerCameraEMail.length() < 1) {
    					popRegisterView();
						Toast.makeText(getApplicationContext(), R.string.REGISTER_CAMERA_EMPTY_EMAIL, Toast.LENGTH_SHORT).show();
					} else if (registerCameraEMail.indexOf("@") < 0) {
    					popRegisterView();
						Toast.makeText(getApplicationContext(), R.string.REGISTER_CAMERA_INVALID_EMAIL, Toast.LENGTH_SHORT).show();
					} else {
						dialog = ProgressDialog.show(IPCDemo.this, 
	    						getString(R.string.WAITING), 
	    						getString(R.string.LOGIN_IN_PROCESS), true);
	    				new Thread(new RegisterThread()).start();
					}
			}
		});
		// Saves only email, user name and password before opening the QR scanner with request code
		// 2, so the next popRegisterView shows empty device number and verification fields.
		dlgBuilder.setNegativeButton(R.string.SCAN_QR_CODE, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dlg, int which) {
				registerCameraNumber = deviceNumberEdit.getText().toString();
				registerCameraVerfication = deviceVerificationEdit.getText().toString();
				registerCameraUserName = registerUserNameEdit.getText().toString();
				registerCameraPassword = registerPasswordEdit.getText().toString();
				registerCameraPasswordConfirmed = registerPassowrdConfirmedEdit.getText().toString();
				registerCameraEMail = registerEMailEdit.getText().toString();

				registerInfoMap.clear();

				registerInfoMap.put("EMAIL", registerCameraEMail);
				registerInfoMap.put("USERNAME", registerCameraUserName);
				registerInfoMap.put("PASSWORD", registerCameraPassword);

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), CaptureActivity.class);
				startActivityForResult(intent, 2);
			}

		});
		
		AlertDialog alert = dlgBuilder.create();
		alert.show();
		
     }

	/**
	 * Calls registerCamera with the captured fields and maps its boolean result or exception to a
	 * REGISTER_RESULT code, always posting the message from finally.
	 */
	class RegisterThread implements Runnable {
		
		@Override
		public void run() {
			Message msg = new Message();
			try {
				boolean result = manager.registerCamera(registerCameraNumber, registerCameraVerfication, registerCameraUserName, registerCameraPassword, registerCameraEMail);
				if (result) {
					msg.arg1 = REGISTER_RESULT_SUCCESS;
				} else {
					msg.arg1 = REGISTER_RESULT_FAIL;
				}
			} catch(ClientProtocolException e) {
				msg.arg1 = REGISTER_RESULT_NETWORK_BUSY;
			} catch(IOException e) {
				msg.arg1 = REGISTER_RESULT_NETWORK_FAIL;
			} catch (SAXException e) {
				msg.arg1 = REGISTER_RESULT_AUTHEN_FAIL;
			} catch (ParserConfigurationException e) {
				msg.arg1 = REGISTER_RESULT_SOAP_FAIL;
			} catch (SoapParseException e) {
				msg.arg1 = REGISTER_RESULT_SOAP_FAIL;
			} finally {
				messageHandler.sendMessage(msg);
			}
			
		}
		
	}

	
	/**
	 * SOAP errors are caught inside, so they leave result false and report
	 * FETCH_PASSWORD_RESULT_FAIL; network and parser exceptions reach the outer catches and select
	 * their own codes.
	 */
	class FetchPasswordThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			boolean result = false;
			
			try {
				try {
					result = manager.fetchCameraPassword(userNameText.getText().toString());
				} catch (SoapException e) {

				} catch (SoapParseException e) {

				}
				
				if (result) {
					msg.arg1 = FETCH_PASSWORD_RESULT_SUCCESS;
				} else {
					msg.arg1 = FETCH_PASSWORD_RESULT_FAIL;
				}	
			} catch (ClientProtocolException e) {
				msg.arg1 = FETCH_PASSWORD_RESULT_NETWORK_BUSY;
			} catch (IOException e) {
				msg.arg1 = FETCH_PASSWORD_RESULT_NETWORK_FAIL;
			} catch (SAXException e) {
				msg.arg1 = FETCH_PASSWORD_RESULT_FAIL;
			} catch (ParserConfigurationException e) {
				msg.arg1 = FETCH_PASSWORD_RESULT_FAIL;
			} finally {
				messageHandler.sendMessage(msg);
			}
			
		}		
	}
	
	/**
	 * Created on the main thread when the activity is built, so handleMessage runs on the UI
	 * thread and can touch views. Most cases dismiss the shared progress dialog before giving
	 * feedback.
	 */
	private Handler messageHandler = new Handler() {

    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.arg1) {
    			// A successful login closes the progress dialog and starts the VideoView activity.
    			case LOGIN_RESULT_SUCCESS:
    				if (dialog != null) {
    					dialog.dismiss();
    				}
    				dialog = null;
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), VideoView.class);

				startActivity(intent);      				

    				break;
    				
    			case LOGIN_RESULT_NETWORK_BUSY:
    				if (dialog != null) {
    					dialog.dismiss();
    				}
    				dialog = null;
    				Toast.makeText(getApplicationContext(), R.string.ERROR_NETWORK_BUSY, Toast.LENGTH_SHORT).show();
    				break;
    				
    			case LOGIN_RESULT_NETWORK_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    				}
    				dialog = null;
    				Toast.makeText(getApplicationContext(), R.string.ERROR_NETWORK_FAIL, Toast.LENGTH_SHORT).show();
    				break;
    				
    			case LOGIN_RESULT_AUTHEN_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    				}
    				
    				dialog = null;
    				Toast.makeText(getApplicationContext(), R.string.ERROR_INVALID_NAME_OR_PASSWORD, Toast.LENGTH_SHORT).show();
    				break;
    			// An interrupted login shows the same invalid-name-or-password message as an
    			// authentication failure.
    			case LOGIN_RESULT_FAIL_INT:
    				if (dialog != null) {
    					dialog.dismiss();
    				}
    				
    				dialog = null;
    				Toast.makeText(getApplicationContext(), R.string.ERROR_INVALID_NAME_OR_PASSWORD, Toast.LENGTH_SHORT).show();
    				break;
    				
    			case LOGIN_RESULT_SOAP_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
       				Toast.makeText(getApplicationContext(), R.string.PLATFORM_ERROR, Toast.LENGTH_SHORT).show();
						
    				break;
    				
    			case REGISTER_RESULT_SUCCESS:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}

			    // Copies the new account into the login form, so the next login uses it and
			    // onPause can remember it.
			    userNameText.setText(registerCameraUserName);
			    passwordText.setText(registerCameraPassword);
    				
    				Toast.makeText(getApplicationContext(), R.string.REGISTER_CAMERA_SUCCESS, Toast.LENGTH_SHORT).show();
    				
    				break;
    			
    			case REGISTER_RESULT_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.REGISTER_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
    				
    				break;

    			// Writes the map back into the edit fields bound by the last popRegisterView, so
    			// that method must have run before; the dialog is then reopened, and it refills
    			// from the map again.
    			case REGISTER_RESULT_NETWORK_BUSY:
    				if (dialog != null) {
    					dialog.dismiss();
    				}
    				dialog = null;

    				deviceNumberEdit.setText(registerInfoMap.get("devicenumber"));
					deviceVerificationEdit.setText(registerInfoMap.get("verificationcode"));
					registerUserNameEdit.setText(registerInfoMap.get("USERNAME"));
					registerPasswordEdit.setText(registerInfoMap.get("PASSWORD"));
					registerPassowrdConfirmedEdit.setText(registerInfoMap.get("PASSWORD"));
					registerEMailEdit.setText(registerInfoMap.get("EMAIL"));

					popRegisterView();

    				Toast.makeText(getApplicationContext(), R.string.ERROR_NETWORK_BUSY, Toast.LENGTH_SHORT).show();
    				break;
    				
    			case REGISTER_RESULT_NETWORK_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;		
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.REGISTER_CAMERA_NETWORK_FAIL, Toast.LENGTH_SHORT).show();
    				
    				break;
    			
    			case REGISTER_RESULT_AUTHEN_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.REGISTER_CAMERA_AUTHEN_FAIL, Toast.LENGTH_SHORT).show();
    				
    				break;				

    			case REGISTER_RESULT_FAIL_INT:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.REGISTER_CAMERA_NETWORK_FAIL, Toast.LENGTH_SHORT).show();
    				break;				

    			case REGISTER_RESULT_SOAP_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.PLATFORM_ERROR, Toast.LENGTH_SHORT).show();
    				break;				

    			// The handler's dialog parameter shadows the field; the OK button only closes the
    			// alert.
    			case FETCH_PASSWORD_RESULT_SUCCESS:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				String message = getString(R.string.FETCH_PASSWORD_SUCCESS_TITLE);
    				
    				AlertDialog.Builder builder = new AlertDialog.Builder(IPCDemo.this);
    				builder.setMessage(message);
    				builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						
    					}
    				});
    				
    				AlertDialog alert = builder.create();
    				alert.show();
    				
    				break;
    				
    			case FETCH_PASSWORD_RESULT_EXCCEED_LIMIT:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.FETCH_PASSWORD_LIMIT_EXCCEED, Toast.LENGTH_SHORT).show();
    				break;
    				
    			case FETCH_PASSWORD_RESULT_SEND_MAIL_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.FETCH_PASSWORD_SEND_MAIL_FAIL, Toast.LENGTH_SHORT).show();
    				break;
    				
    			case FETCH_PASSWORD_RESULT_SYSTEM_ERROR:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.FETCH_PASSWORD_SYSTEM_ERROR, Toast.LENGTH_SHORT).show();
    				break;    				
    			case FETCH_PASSWORD_RESULT_NETWORK_BUSY:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.NETWORK_BUSY, Toast.LENGTH_SHORT).show();
    				break;
    			case FETCH_PASSWORD_RESULT_NETWORK_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
    				break;
    			case FETCH_PASSWORD_RESULT_FAIL:
    				if (dialog != null) {
    					dialog.dismiss();
    					dialog = null;
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.OPERATION_FAIL, Toast.LENGTH_SHORT).show();
    				break;    				
    			// Unknown codes dismiss the dialog but leave the field set, then show the
    			// invalid-name-or-password message.
    			default:
    				if (dialog != null) {
    					dialog.dismiss();
    				}
    				
    				Toast.makeText(getApplicationContext(), R.string.ERROR_INVALID_NAME_OR_PASSWORD, Toast.LENGTH_SHORT).show();
    				return;
    			}
    		}
    	};


    
}
