/*
 * Lets the user find cameras on the local Wi-Fi network and open a Wi-Fi or video configuration
 * screen for one of them. A search runs on a background thread through LocalSettingOp and stores
 * the raw reply for each device in searchResult. It then posts a message to messageHandler, which
 * dismisses the progress dialog and fills the list through IconAdapter from XML attributes parsed
 * by LocalSettingParser. Tapping a row records selectedDeviceIndex and a menu choice records
 * selectedOperationIndex; dialogVerify then reads both with deviceListArray and
 * devicePlatformListArray, so a row can only be chosen after a search has filled them. Credentials
 * returned through onActivityResult are kept in memory and in activity preferences for later use.
 */
package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class LocalSettingActivity extends Activity{

	/**
	 * Bundle keys shared with the configuration activities: dialogVerify writes them into the
	 * Intent extras, and onActivityResult reads kDeviceNumber, kUsername and kPassword back.
	 */
	public static final String kDeviceNumber = "devicenumber";
	public static final String kDevicePlatform = "deivceplatform";
	static final String kUsername = "username";
	static final String kPassword = "password";
	/**
	 * Used as view IDs so the RelativeLayout rules in onCreate can place views relative to the
	 * buttons; the two values must stay distinct.
	 */
	private static final int BACK_BUTTON_ID = 2;
	private static final int SEARCH_BUTTON_ID = 1;
	private ImageButton backButton;
	private ImageButton searchButton;
	private ListView deviceList;
	/**
	 * Parallel to devicePlatformListArray and to the adapter rows: index i holds the serial of the
	 * i-th search reply in key-set iteration order, so a list position can be used directly as an
	 * index here.
	 */
	private String[] deviceListArray;
	private String[] devicePlatformListArray;
	/**
	 * Raw reply bytes per device, written by SearchCameraThread on a worker thread and read on the
	 * UI thread after the handler message arrives.
	 */
	private Map<String, byte[]> searchResult;
	private ProgressDialog promptDialog;
	private static final int REQUEST_CODE = 0;
	private static final int REQUEST_SUCCESS_CODE = 0;
	/**
	 * Device number to a map holding kUsername and kPassword, created lazily in onActivityResult;
	 * dialogVerify skips the credential prompt when both entries are present.
	 */
	private Map<String, Map<String, String>> keyRememberMap;
	private ImageView toolBarView;
	/**
	 * Row last tapped in deviceList; dialogVerify uses it to index deviceListArray and
	 * devicePlatformListArray.
	 */
	private int selectedDeviceIndex = 0;
	//the actual operation index user selected in the menu list
	private int selectedOperationIndex = 0;
	//the operations reported to the message handler
	private static final int LOCAL_OPERATION_SEARCH_CAMERA = 0;
	private static final int LOCAL_OPERATION_SEARCH_WIFI = 1;
	private static final int LOCAL_OPERATION_SETTING_WIFI = 2;
	private static final int LOCAL_OPERATION_ROTATE = 3;
	//the result of operation
	private static final int LOCAL_OPERATION_RESULT_SUCCESS = 0;
	private static final int LOCAL_OPERATION_RESULT_NETWORK_EXCEPTION = 1;

	private static final String DEVICE_DEFAULT_USERNAME = "admin";
	private static final String DEVICE_DEFAULT_PASSWORD = "123456";
	
	private static final String kPasswordStorageKey = "passwordKey";
	private static final String  kUsernameStorageKey = "usernameKey";
	/**
	 * On success each reply is parsed into an attribute map, and "name" is shown, falling back to
	 * "sn" when the name is absent. A parse failure on any reply replaces state and displayItems
	 * with empty arrays and stops the loop. Because getCount takes the shorter length, the list
	 * then shows no rows at all. For example, with three replies where the second fails, the list
	 * is empty, not one row. Any other result code leaves the current list unchanged.
	 */
	private void handleSearchCameraResult(int result){
		switch(result){
		case LOCAL_OPERATION_RESULT_SUCCESS:
			Set<String> keySet = searchResult.keySet();
			int itemCount = keySet.size();
			boolean[] state = new boolean[itemCount];
			String[]  displayItems = new String[itemCount];
			deviceListArray = new String[itemCount];
			devicePlatformListArray = new String[itemCount];
			IconAdapter adapter = new IconAdapter(this,0);
			Iterator<String>itr = keySet.iterator();
			int i = 0;
			while(itr.hasNext()){
				String name = itr.next();
				byte[] data = searchResult.get(name);
				try {
					Map<String,String> attrMap = LocalSettingParser.parseSearchCamera(data);
					displayItems[i] = attrMap.get("name");
					deviceListArray[i] = attrMap.get("sn");
					devicePlatformListArray[i] = attrMap.get("platform");
					if(displayItems[i] == null) displayItems[i] = deviceListArray[i];
					// Every entry that parses is marked true, so IconAdapter draws it with the
					// online icon.
					state[i] = true;
				} catch (XPathExpressionException e) {
					state = new boolean[0];
					displayItems = new String[0];
					break;
				} catch (ParserConfigurationException e) {
					state = new boolean[0];
					displayItems = new String[0];
					break;
				} catch (SAXException e) {
					state = new boolean[0];
					displayItems = new String[0];
					break;
				} catch (IOException e) {
					state = new boolean[0];
					displayItems = new String[0];
					break;
				} catch (XmlParseException e) {
					state = new boolean[0];
					displayItems = new String[0];
					break;
				}
				finally{
					// a failed parse empties the list and ends the search
					if(state.length == 0) break;
				}
				i++;
			}
			adapter.addDisplayInfo(state, displayItems);
			deviceList.setAdapter(adapter);
			break;
		default:
			break;
		}
	}
	
	private void handleSearchWifiResult(int result){
		switch(result){
		case LOCAL_OPERATION_RESULT_SUCCESS:
			break;
		default:
			break;
		}
	}
	/**
	 * Returns null when devNo is null or when no entry yields a match. Unlike
	 * handleSearchCameraResult, a reply that fails to parse is skipped and the scan continues.
	 */
	private String getDeviceAttribute(String devNo,String attr){
		String result = null;
		if(devNo != null){
			Set<String> keySet = searchResult.keySet();
			int itemCount = keySet.size();
			IconAdapter adapter = new IconAdapter(this,0);
			Iterator<String>itr = keySet.iterator();
			while(itr.hasNext()){
				String name = itr.next();
				byte[] data = searchResult.get(name);
				try {
					Map<String,String> attrMap = LocalSettingParser.parseSearchCamera(data);
					String snStr = attrMap.get(devNo);
					if(snStr.equals(devNo)){
						result = attrMap.get(attr);
						break;
					}
				} catch (XPathExpressionException e) {
					continue;
				} catch (ParserConfigurationException e) {
					result = null;
					continue;
				} catch (SAXException e) {
					result = null;
					continue;
				} catch (IOException e) {
					result = null;
					continue;
				} catch (XmlParseException e) {
					result = null;
					continue;
				}
			}
		}
		return result;
	}
	
	private void handleSettingWifiResult(int result){
		switch(result){
		case LOCAL_OPERATION_RESULT_SUCCESS:
			break;
		default:
			break;
		}
	}
	/**
	 * Any dialog already showing is dismissed first, so only one indeterminate progress dialog is
	 * tracked at a time.
	 */
	private void displayPromptDialog(){
		if(promptDialog != null){
			promptDialog.dismiss();
			promptDialog = null;
		}
		promptDialog = ProgressDialog.show(this, "", getString(R.string.WAITING), true);
	}
	private void dismissPromptDialog(){
		if(promptDialog != null){
			promptDialog.dismiss();
			promptDialog = null;
		}
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so
	 * results posted from SearchCameraThread run on the UI thread. arg1 names the operation and
	 * arg2 its result. The dialog is dismissed for every message, including operations with no
	 * case here such as LOCAL_OPERATION_ROTATE.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			dismissPromptDialog();
			switch(msg.arg1){
			case LOCAL_OPERATION_SEARCH_CAMERA:
				handleSearchCameraResult(msg.arg2);
				break;
			case LOCAL_OPERATION_SEARCH_WIFI:
				handleSearchWifiResult(msg.arg2);
				break;
			case LOCAL_OPERATION_SETTING_WIFI:
				handleSettingWifiResult(msg.arg2);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Only getCount and getView are overridden; rows come from the state and displayItems arrays
	 * set by addDisplayInfo, not from ArrayAdapter's own item list.
	 */
	class IconAdapter extends ArrayAdapter{

		private String[] displayItems;
		private boolean[] state;
		public IconAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		public void addDisplayInfo(boolean[] online,String[] items){
			state = online;
			this.displayItems = items;
		}

		@Override
		public int getCount() {
			int result = 0;
			if(state != null && this.displayItems != null){
				// Takes the shorter of the two array lengths so getView never indexes past either
				// array. For example, lengths 3 and 0 give 0 rows.
				result = (state.length < this.displayItems.length)?state.length:this.displayItems.length;
			}
			return result;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is built on every call instead of reusing convertView: a status icon, a
			// spacer text and the label. The row stays empty if the position is out of range.
			LinearLayout v = new LinearLayout(LocalSettingActivity.this);
			v.setOrientation(LinearLayout.HORIZONTAL);
			if(state != null && this.displayItems != null  && state.length > position &&
					this.displayItems.length > position){
				ImageView icon = new ImageView(LocalSettingActivity.this);
				boolean online = state[position];
				String itemStr = this.displayItems[position];
				if(online){
					icon.setBackgroundResource(R.drawable.onlinepic);
				}
				else{
					icon.setBackgroundResource(R.drawable.offlinepic);
				}
				TextView blankView = new TextView(LocalSettingActivity.this);
				blankView.setText(" ");
				blankView.setTextSize(20);
				TextView textView = new TextView(LocalSettingActivity.this);
				textView.setText(itemStr);
				textView.setTextSize(20);
				v.addView(icon);
				v.addView(blankView);
				v.addView(textView);
			}
			return v;
		}
		
	}
	/**
	 * The local IP and MAC address are handed to LocalSettingOp before searchCamera is called. On
	 * IOException, searchResult keeps its previous value and arg2 reports the network failure.
	 */
	class SearchCameraThread implements Runnable{
		@Override
		public void run() {
			LocalSettingOp.setLocalIp(getLocalIpAddress());
			LocalSettingOp.setMacAddress(getLocalMacAddress());
			Message msg = new Message();
			msg.arg1 = LOCAL_OPERATION_SEARCH_CAMERA;
			try {
				searchResult = LocalSettingOp.searchCamera();
				msg.arg2 = LOCAL_OPERATION_RESULT_SUCCESS;
			} catch (IOException e) {
				msg.arg2 = LOCAL_OPERATION_RESULT_NETWORK_EXCEPTION;
				e.printStackTrace();
			}
			finally{
				// The message is sent in finally so the handler always gets to dismiss the
				// progress dialog, even when the search throws.
				messageHandler.sendMessage(msg);
			}
		}
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RelativeLayout relativeLayout = new RelativeLayout(this);
		backButton = new ImageButton(this);
		backButton.setId(BACK_BUTTON_ID);
		RelativeLayout.LayoutParams backButtonParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The search button sits at the top right with its bottom aligned to the back button, and
		// the list is placed below the search button.
		backButtonParam.addRule(RelativeLayout.ALIGN_TOP);
		backButtonParam.addRule(RelativeLayout.ALIGN_LEFT);
		backButton.setBackgroundResource(R.drawable.exit);
		relativeLayout.addView(backButton, backButtonParam);
		int width = backButton.getWidth();
		int height = backButton.getHeight();
		searchButton = new ImageButton(this);
		searchButton.setBackgroundResource(R.drawable.refresh);
		 searchButton.setScaleType(ScaleType.CENTER_INSIDE);
		searchButton.setId(SEARCH_BUTTON_ID);
		 searchButton.setMaxWidth(width);
		 searchButton.setMaxHeight(height);
		RelativeLayout.LayoutParams searchButtonParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		searchButtonParam.addRule(RelativeLayout.ALIGN_TOP);
		searchButtonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		searchButtonParam.addRule(RelativeLayout.ALIGN_BOTTOM,BACK_BUTTON_ID);
		relativeLayout.addView(searchButton, searchButtonParam);
		backButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LocalSettingActivity.this.finish();
			}
		});
		deviceList = new ListView(this);
		RelativeLayout.LayoutParams listParam = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// A row tap opens the operation menu. The chosen index is stored before dialogVerify runs,
		// because dialogVerify reads selectedOperationIndex to pick the target activity.
		deviceList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedDeviceIndex = position;
				String[] menuStrArr = getResources().getStringArray(R.array.LOCAL_SETTING_MENU);
				new AlertDialog.Builder(LocalSettingActivity.this)
				.setTitle(getString(R.string.LOCALSETTING_TITLE))
				.setItems(menuStrArr,
						new android.content.DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedOperationIndex = which;
								dialogVerify();
							}
						}).show();
			}
		});
		listParam.addRule(RelativeLayout.BELOW, SEARCH_BUTTON_ID);
		relativeLayout.addView(deviceList, listParam);
		searchButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getLocalIpAddress returns null only when Wi-Fi is disabled, so a toast is shown
				// then instead of starting a search.
				String ip = getLocalIpAddress();
				if(ip == null){
					Toast.makeText(getApplicationContext()
							, R.string.WIFI_NOT_ENABLED, Toast.LENGTH_SHORT).show();
				}
				else{
					displayPromptDialog();
					new Thread(new SearchCameraThread()).start();
				}
			}
		});
		super.setContentView(relativeLayout);
		setTitle(R.string.LOCALSETTING_TITLE);
		// A first search starts as soon as the screen is built, using the same Wi-Fi check as the
		// refresh button.
		String ip = getLocalIpAddress();
		if(ip == null){
			Toast.makeText(getApplicationContext()
					, R.string.WIFI_NOT_ENABLED, Toast.LENGTH_SHORT).show();
		}
		else{
			displayPromptDialog();
			new Thread(new SearchCameraThread()).start();
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Credentials are stored only when resultCode equals REQUEST_SUCCESS_CODE (0) and extras
		// are present; requestCode is not checked.
		if(resultCode == REQUEST_SUCCESS_CODE){
			if(data != null){
				if(keyRememberMap == null) keyRememberMap = new HashMap<String, Map<String,String>>();
				Bundle bl = data.getExtras();
				String devNo = bl.getString(kDeviceNumber);
				String username = bl.getString(kUsername);
				String password = bl.getString(kPassword);
				// All three values must be non-null. They then go both to keyRememberMap for this
				// session and to preferences for later sessions.
				if(devNo != null && username != null && password != null){
					Map<String,String> infoMap = new HashMap<String, String>();
					infoMap.put(kUsername, username);
					infoMap.put(kPassword, password);
					keyRememberMap.put(devNo, infoMap);
					rememberUsernameForDeviceNumber(devNo, username);
					rememberPasswordForDeviceNumber(devNo, password);
				}
			}
		}
		
	}
	/**
	 * Credentials are looked up in order: first keyRememberMap, where a complete pair starts the
	 * configuration activity at once with no prompt. Next come preferences keyed by device number,
	 * and finally the built-in default username and password. Operation index 0 opens
	 * WifiConfigActivity and any other index opens VideoConfigActivity.
	 */
	private void dialogVerify(){
		View dlgView = LayoutInflater.from(this).inflate(R.layout.searchwifipassword, null);
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setView(dlgView);
		dlgBuilder.setTitle(R.string.ENTER_DEVICE_AUTHEN_INFO);
		final EditText usernameEdit = (EditText)dlgView.findViewById(R.id.device_username);
		final EditText passwordEdit = (EditText)dlgView.findViewById(R.id.device_password);
		String devNo = deviceListArray[selectedDeviceIndex];
		// A null serial or platform becomes " ", so the map lookup, preference key and extras
		// always receive a non-null string.
		if(devNo == null) devNo = " ";
		String devPlatform = devicePlatformListArray[selectedDeviceIndex];
		if(devPlatform == null) devPlatform = " ";
		final String devNoFinal = devNo;
		final String devPlatformFinal = devPlatform;
		String username = null,password = null;
		if(keyRememberMap!= null){
			Map<String,String> infoMap = keyRememberMap.get(devNoFinal);
			if(infoMap != null){
				username = infoMap.get(kUsername);
				password = infoMap.get(kPassword);
				// A stored entry missing either value is treated as absent, and lookup falls
				// through to preferences.
				if(username == null || password == null){
					username = null;
					password = null;
				}
				else{
					Intent intent = new Intent();
					Bundle bl = new Bundle();
					bl.putString(kUsername, username);
					bl.putString(kPassword, password);
					bl.putString(kDeviceNumber, devNoFinal);
					bl.putString(kDevicePlatform, devPlatformFinal);
					if(selectedOperationIndex == 0)
						intent.setClass(getApplicationContext(), WifiConfigActivity.class);
					else
						intent.setClass(getApplicationContext(), VideoConfigActivity.class);
					intent.putExtras(bl);
					LocalSettingActivity.this.startActivityForResult(intent,REQUEST_CODE);
					return;
				}
			}
		}
		if(username == null || password  == null){
			username = getUsernameForDeviceNumber(devNo);
			password = getPasswordForDeviceNumber(devNo);
			if(username == null)
				username = DEVICE_DEFAULT_USERNAME;
			if(password == null)
				password = DEVICE_DEFAULT_PASSWORD;
		}
		usernameEdit.setText(username);
		passwordEdit.setText(password);
		dlgBuilder.setPositiveButton(R.string.OK,new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String usernameStr = usernameEdit.getText().toString();
				String passwordStr = passwordEdit.getText().toString();
				// An empty username or password shows a toast and starts no activity; the dialog
				// still closes, because that is what an AlertDialog button does.
				if(usernameStr.length() < 1)
					Toast.makeText(getApplicationContext(), R.string.EMPTY_USERNAME, Toast.LENGTH_SHORT).show();
				else if(passwordStr.length() < 1)
					Toast.makeText(getApplicationContext(), R.string.EMPTY_PASSWORD, Toast.LENGTH_SHORT).show();
				else{
					Bundle bl = new Bundle();
					bl.putString(kUsername, usernameStr);
					bl.putString(kPassword, passwordStr);
					bl.putString(kDeviceNumber, devNoFinal);
					bl.putString(kDevicePlatform, devPlatformFinal);
					Intent intent = new Intent();
					if(selectedOperationIndex == 0)
						intent.setClass(getApplicationContext(), WifiConfigActivity.class);
					else
						intent.setClass(getApplicationContext(), VideoConfigActivity.class);
					intent.putExtras(bl);
					LocalSettingActivity.this.startActivityForResult(intent, REQUEST_CODE);
				}
			}
		});
		AlertDialog dialog = dlgBuilder.create();
		dialog.show();
	}
	private String getUsernameForDeviceNumber(String devNo){
		// getPreferences(0) opens this activity's private preferences. Usernames are stored under
		// "DEVICE_NO_" plus the device number, so " " gives the key "DEVICE_NO_ ".
		SharedPreferences settings = getPreferences(0);
		String usernameKey = "DEVICE_NO_"+devNo;
		return settings.getString(usernameKey, null);
	}
	private String getPasswordForDeviceNumber(String devNo){
		SharedPreferences settings = getPreferences(0);
		// Passwords use a separate "DEVICE_PASSWD_" prefix, so the username and password of one
		// device never share a key.
		String passwordKey = "DEVICE_PASSWD_"+devNo;
		return settings.getString(passwordKey, null);
			
	}
	private void rememberUsernameForDeviceNumber(String devNo,String username){
		SharedPreferences settings = getPreferences(0);
		SharedPreferences.Editor editor = settings.edit();
		 String usernameKey = "DEVICE_NO_"+devNo;
		editor.putString(usernameKey, username);
		// commit writes synchronously on the calling thread, here the UI thread inside
		// onActivityResult.
		editor.commit();
	}
	private void rememberPasswordForDeviceNumber(String devNo,String password){
		SharedPreferences settings = getPreferences(0);
		SharedPreferences.Editor editor = settings.edit();
		 String passwordKey = "DEVICE_PASSWD_"+devNo;
		editor.putString(passwordKey, password);
		editor.commit();
	}
	public String getLocalMacAddress()
	{
	    WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    WifiInfo info = wifi.getConnectionInfo();
	    return info.getMacAddress();
	}
	private String getLocalIpAddress(){
		 String ip = null;  
	     WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
	     if (wifiManager.isWifiEnabled()) {  
	         WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
	         int ipAddress = wifiInfo.getIpAddress();  
	         ip = intToIp(ipAddress);  
	     }  
	     return ip; 
	}
	private String intToIp(int ipAddress) {  
        return (ipAddress & 0xFF) + "." +  
        ((ipAddress >> 8) & 0xFF) + "." +  
        ((ipAddress >> 16) & 0xFF) + "." +  
         (ipAddress >> 24 & 0xFF);  
    }
	private void dumpMap(Map<String,String> map){
		Set<String> keyset = map.keySet();
		Iterator<String> itr = keyset.iterator();
		while(itr.hasNext()){
			String key = itr.next();
			String s = map.get(key);
		}
	}
}
