/*
 * Lets the user pick a Wi-Fi network for a device and sends the chosen settings to it. onCreate
 * reads the credentials and device number from the intent extras. It builds a back button above a
 * list, starts SearchWifiThread and shows a progress dialog. Worker threads fill shared fields
 * (essidArray, wifiSearchMap, wifiConfigMap, currentEssid) and post a Message to messageHandler,
 * with the operation in arg1 and the result in arg2. The handler rebuilds the list on the UI
 * thread. Tapping a row opens a dialog whose OK button starts SetWifiThread with a copy of
 * wifiConfigMap plus the chosen name, security option and password.
 */
package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WifiConfigActivity extends Activity 
{
	/**
	 * Result codes travel in Message.arg2; the operation types below travel in Message.arg1 and
	 * select the handle method in messageHandler.
	 */
	private static final int    OPERATION_RESULT_SUCCESS          = 0;
	private static final int    OPERATION_RESULT_NETWORK_EXCEPTION= -1;
	private static final int    OPERATION_RESULT_FAIL             = -2;
	private static final int    OPERATION_TYPE_SEARCH_WIFI        = 1;
	private static final int    OPERATION_TYPE_GET_WIFI_CONFIG    = 2;
	private static final int    OPERATION_TYPE_SET_WIFI_CONFIG    = 3;
	/**
	 * View ids used by the layout; the list is placed below the view that has BACK_BUTTON_ID.
	 */
	private static int           BACK_BUTTON_ID     = 1;
	private static int           ADD_BUTTON_ID      = 2;
	
	/**
	 * Holds at most one progress dialog; displayPromptDialog replaces it and dismissPromptDialog
	 * sets it back to null.
	 */
	private ProgressDialog       promptDialog;
	private String               username;
	private String               password;
	private String               deviceNumber;
	private ImageButton          backButton;
	private ImageButton          addButton;
	/**
	 * Name of the network the device is on, from the get-config reply or from a successful set;
	 * may stay null.
	 */
	private String               currentEssid;
	private ImageView            toolBarView;
	private ListView             wifiListView;
	/**
	 * Scanned names in the scan map's key order, cut down to the entries that parsed; list row i
	 * shows essidArray[i] for i below its length.
	 */
	private String[]             essidArray;
	/**
	 * Signal levels 0 to 4 from handleSearchWifiResult, indexed like essidArray; the get and set
	 * handlers reuse them to rebuild the list without parsing again.
	 */
	private int[]                wifiQualityArray;
	/**
	 * Raw device replies keyed by a string; for the get and set maps only the first key's bytes
	 * are parsed.
	 */
	private Map<String, byte[]>  searchResult;
	private Map<String, byte[]>  getWifiConfigResult;
	private Map<String, byte[]>  setWifiConfigResult;
	/**
	 * Parsed get-config attributes; every set request starts from a clone of this map, so this map
	 * keeps the values read from the device.
	 */
	private Map<String, String>  wifiConfigMap;
	/**
	 * Parsed scan attributes for each kept network, keyed by name; read when the user taps a
	 * scanned row to work out its security option.
	 */
	private Map<String, Map<String, String>> wifiSearchMap;
	
	
	
    /**
     * Created with the activity, so messages are handled on its thread and the handle methods may
     * touch views; the prompt dialog is dismissed for every message, even one with an unknown
     * arg1.
     */
    Handler messageHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		dismissPromptDialog();
    		switch(msg.arg1)
    		{
    			case OPERATION_TYPE_SEARCH_WIFI:
    				handleSearchWifiResult(msg.arg2);
    				break;
    				
    			case OPERATION_TYPE_GET_WIFI_CONFIG:
    				handleGetWifiResult(msg.arg2);
    				break;
    			case OPERATION_TYPE_SET_WIFI_CONFIG:
    			    handleSetWifiResult(msg.arg2);
    			    break;
    		    default:
    		    	;
    		}
    	}
    };
    

    
    /**
     * Fills the list after a scan with one row per scanned name plus a final "others" row. Every
     * code other than success shows a toast, sets result 1 and finishes the activity.
     */
    private void handleSearchWifiResult(int result)
    {
    	
    	switch(result)
    	{
    	case OPERATION_RESULT_FAIL:
    		Toast.makeText(getApplicationContext(), R.string.SEARCH_WIFI_FAIL, Toast.LENGTH_SHORT).show();
    		setResult(1, getIntent());
			finish();
    		break;
    	case OPERATION_RESULT_NETWORK_EXCEPTION:
    		Toast.makeText(getApplicationContext(), R.string.SEARCH_WIFI_FAIL, Toast.LENGTH_SHORT).show();
    		setResult(1, getIntent());
			finish();
    		break;
    	case OPERATION_RESULT_SUCCESS:   
    		WifiAdapter adapter = new WifiAdapter(this, 0);
    		// One slot longer than essidArray to hold the "others" row.
    		int[] qualityArray  = new int[essidArray.length + 1];
    		String[] displayEssidArray = new String[essidArray.length + 1];
    		for (int i = 0; i < essidArray.length; i++)
    		{
    			displayEssidArray[i] = essidArray[i];
    		}
    		displayEssidArray[displayEssidArray.length - 1] = getString(R.string.OTHERS);
    		int    currentWifiIndex = -1;
    		// Runs one step past the scanned entries only to give the "others" slot level -1, so
    		// the adapter draws no signal icon for it.
    		for (int i = 0; i < essidArray.length + 1; i++)
    		{
    			if(i == essidArray.length)
    			{
    				qualityArray[i] = -1;
    				break;
    			}
    			byte[]   data = searchResult.get(essidArray[i]);
    			try
    			{
    			    Map<String, String> resultMap = LocalSettingParser.singleParseSearchWifi(data);
    			    String  qualityStr = resultMap.get("linkQuality");
    			    int     quality    = 0;
    			    try
    			    {
    			        // A missing or non-numeric linkQuality makes valueOf throw
    			        // NumberFormatException, leaving quality at 0 and the weakest icon.
    			        quality = Integer.valueOf(qualityStr);
    			    }
    			    catch (NumberFormatException e)
    			    {
    			    	
    			    }
    			    
    			    if (currentEssid != null)
    			    {
    			    	if (currentEssid.equals(essidArray[i]))
    			    	{
    			    		currentWifiIndex = i;
    			    	}
    			    }
    			    
    			    // Integer division by 25 gives the level, e.g. 60/25 = 2 and 100/25 = 4;
    			    // values of 125 or more, or -25 or less, reach the default and show as level
    			    // 0.
    			    switch (quality/25)
    			    {
    			    case 0:
    			    case 1:
    			    case 2:
    			    case 3:
    			    case 4:
    			    	qualityArray[i] = quality/25;
    			    	break;
    			    default:
    			    	qualityArray[i] = 0;
    			    	break;
    			    }
    			}
    			catch (ParserConfigurationException e)
    			{
    				// finish() does not return from this method, so the loop goes on and the
    				// adapter below is still set.
    				Toast.makeText(getApplicationContext(), R.string.SEARCH_WIFI_FAIL, Toast.LENGTH_SHORT).show();
    				setResult(1, getIntent());
        			finish();
    			}
    			catch (SAXException e)
    			{
    				Toast.makeText(getApplicationContext(), R.string.SEARCH_WIFI_FAIL, Toast.LENGTH_SHORT).show();
    				setResult(1, getIntent());
        			finish();
    			}
    			catch (IOException e)
    			{
    				Toast.makeText(getApplicationContext(), R.string.SEARCH_WIFI_FAIL, Toast.LENGTH_SHORT).show();
    				setResult(1, getIntent());
        			finish();
    			}
    			catch (XmlParseException e)
    			{
    				Toast.makeText(getApplicationContext(), R.string.SEARCH_WIFI_FAIL, Toast.LENGTH_SHORT).show();
    				setResult(1, getIntent());
        			finish();
    			}

 
    		}
    		// currentWifiIndex stays -1 when the current network is not among the scanned names,
    		// so no row gets the check image.
    		adapter.addDisplayInfo(qualityArray, displayEssidArray, currentWifiIndex);
    		// Kept so the get and set handlers can read levels by the same indexes.
    		wifiQualityArray = qualityArray;
    		wifiListView.setAdapter(adapter);
    		break;
    	default:
    		Toast.makeText(getApplicationContext(), R.string.SEARCH_WIFI_FAIL, Toast.LENGTH_SHORT).show();
    		setResult(1, getIntent());
			finish();
    		break;
    	}
 
    }
    
    /**
     * Rebuilds the list around currentEssid without a new scan. If currentEssid matches a scanned
     * name, that row is marked and only "others" is added. Otherwise currentEssid gets its own
     * marked row before "others". Failures only show a toast and keep the activity open.
     */
    private void handleGetWifiResult(int result)
    {
    	switch(result)
    	{
    	case OPERATION_RESULT_FAIL:
    		Toast.makeText(getApplicationContext(), R.string.OPERATION_FAIL, Toast.LENGTH_SHORT).show();
    		break;
    	case OPERATION_RESULT_NETWORK_EXCEPTION:
    		Toast.makeText(getApplicationContext(), R.string.OPERATION_FAIL, Toast.LENGTH_SHORT).show();
    		break;
    	case OPERATION_RESULT_SUCCESS:
    		WifiAdapter adapter = new WifiAdapter(this, 0);
    		// Stays true when currentEssid is null or matches no scanned name, and in both cases
    		// an extra row is added for it.
    		boolean  extraEssid = true;
    		int      currentEssidIndex = -1;
    		for (int i = 0; i < essidArray.length; i++)
    		{
    			if (currentEssid != null)
    			{
    				if (essidArray[i] == null)
    				{
    					
    				}
    				else if (currentEssid.equals(essidArray[i]))
    	    		{
    					extraEssid = false;
    					currentEssidIndex = i;
    	    		}
    			}
    		}
    		if (extraEssid)
    		{
        		// Example: three scanned names with no match give five rows. The names sit at 0 to
        		// 2, currentEssid sits at 3 and is marked, and "others" sits at 4. The last two
        		// rows have level -1, so no icon is drawn.
        		int[] qualityArray  = new int[essidArray.length + 2];
        		String[] displayItemArray = new String[essidArray.length + 2];
        		for (int i = 0; i < essidArray.length; i++)
        		{
        			// Reads levels by index, so wifiQualityArray must come from a scan over this
        			// same essidArray; the scan handler makes it one longer than essidArray.
        			qualityArray[i] = wifiQualityArray[i];
        			displayItemArray[i] = essidArray[i];
        		}
        		qualityArray[qualityArray.length - 2] = -1;
        		qualityArray[qualityArray.length - 1] = -1;
        		displayItemArray[displayItemArray.length - 2] = currentEssid;
        		displayItemArray[displayItemArray.length - 1] = getString(R.string.OTHERS);
        		currentEssidIndex = displayItemArray.length - 2;
        		adapter.addDisplayInfo(qualityArray, displayItemArray, currentEssidIndex);
    		}
    		else
    		{
    			
        		int[] qualityArray  = new int[essidArray.length + 1];
        		String[] displayItemArray = new String[essidArray.length + 1];
        		for (int i = 0; i < essidArray.length; i++)
        		{
        			qualityArray[i] = wifiQualityArray[i];
        			displayItemArray[i] = essidArray[i];
        		}
        		qualityArray[qualityArray.length - 1] = -1;
        		displayItemArray[displayItemArray.length - 1] = getString(R.string.OTHERS);
        		adapter.addDisplayInfo(qualityArray, displayItemArray, currentEssidIndex);
    		}
    		wifiListView.setAdapter(adapter);
    		break;
    	default:
    		Toast.makeText(getApplicationContext(), R.string.OPERATION_FAIL, Toast.LENGTH_SHORT).show();
    		break;
    	}
    }
    
    /**
     * Runs the same rebuild as handleGetWifiResult. SetWifiThread has already stored the newly set
     * name in currentEssid, so the check image moves to that network or to an extra row for it.
     */
    private void handleSetWifiResult(int result)
    {
    	switch(result)
    	{
    	case OPERATION_RESULT_FAIL:
    		Toast.makeText(getApplicationContext(), R.string.OPERATION_FAIL, Toast.LENGTH_SHORT).show();
    		break;
    	case OPERATION_RESULT_NETWORK_EXCEPTION:
    		Toast.makeText(getApplicationContext(), R.string.OPERATION_FAIL, Toast.LENGTH_SHORT).show();
    		break;
    	case OPERATION_RESULT_SUCCESS:
    		WifiAdapter adapter = new WifiAdapter(this, 0);
    		boolean  extraEssid = true;
    		int      currentEssidIndex = -1;
    		for (int i = 0; i < essidArray.length; i++)
    		{
    			if (currentEssid != null)
    			{
    				if (essidArray[i] == null)
    				{
    					
    				}
    				else if (currentEssid.equals(essidArray[i]))
    	    		{
    					extraEssid = false;
    					currentEssidIndex = i;
    	    		}
    			}
    		}
    		if (extraEssid)
    		{
        		int[] qualityArray  = new int[essidArray.length + 2];
        		String[] displayItemArray = new String[essidArray.length + 2];
        		for (int i = 0; i < essidArray.length; i++)
        		{
        			qualityArray[i] = wifiQualityArray[i];
        			displayItemArray[i] = essidArray[i];
        		}
        		qualityArray[qualityArray.length - 2] = -1;
        		qualityArray[qualityArray.length - 1] = -1;
        		displayItemArray[displayItemArray.length - 2] = currentEssid;
        		displayItemArray[displayItemArray.length - 1] = getString(R.string.OTHERS);
        		currentEssidIndex = displayItemArray.length - 2;
        		adapter.addDisplayInfo(qualityArray, displayItemArray, currentEssidIndex);
    		}
    		else
    		{
    			
        		int[] qualityArray  = new int[essidArray.length + 1];
        		String[] displayItemArray = new String[essidArray.length + 1];
        		for (int i = 0; i < essidArray.length; i++)
        		{
        			qualityArray[i] = wifiQualityArray[i];
        			displayItemArray[i] = essidArray[i];
        		}
        		qualityArray[qualityArray.length - 1] = -1;
        		displayItemArray[displayItemArray.length - 1] = getString(R.string.OTHERS);
        		adapter.addDisplayInfo(qualityArray, displayItemArray, currentEssidIndex);
    		}
    		wifiListView.setAdapter(adapter);
    		break;
    	default:
    		Toast.makeText(getApplicationContext(), R.string.OPERATION_FAIL, Toast.LENGTH_SHORT).show();
    		break;
    	}
    }
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);  
        // Fullscreen is requested before setContentView, while the window is still being set up.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        Bundle  bl = intent.getExtras();
        // These three values are passed to every device call made by the worker threads.
        username = bl.getString("username");
        password = bl.getString("password");
        deviceNumber = bl.getString("devicenumber");
        
        
        setTitle(R.string.SELECT_A_WIFI);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        backButton = new ImageButton(this);
        backButton.setId(BACK_BUTTON_ID);
        backButton.setBackgroundResource(R.drawable.toolbar);
        RelativeLayout.LayoutParams backButtonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        backButtonParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backButtonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Replaces the toolbar background set above, so the button shows the exit image.
        backButton.setBackgroundResource(R.drawable.exit);
        relativeLayout.addView(backButton, backButtonParam);
        
        backButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) 
			{
				// Finishes without setting a result in this path.
				WifiConfigActivity.this.finish();
			}
        });
        
        wifiListView = new ListView(this);
        RelativeLayout.LayoutParams listParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Uses the id given to backButton so the list starts under it.
        listParam.addRule(RelativeLayout.BELOW, BACK_BUTTON_ID); 
        
        // Opens a dialog that depends on the tapped row. The "others" row asks for a name,
        // security type and password. It is at index essidArray.length without the extra
        // current-network row and essidArray.length+1 with it. A scanned row asks only for a
        // password and takes the security type from the scan data.
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				final int position = index;
				// The row count shows whether the extra current-network row is present:
				// essidArray.length+1 rows without it, +2 with it.
				final int listItemCount = wifiListView.getCount();
				// The last row ("others") lets the user enter a network by hand
				if (position == essidArray.length &&
						listItemCount == essidArray.length + 1)
				{
					LayoutInflater factory = LayoutInflater.from(WifiConfigActivity.this);
					View dlgView = factory.inflate(R.layout.addwifiview, null);
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(WifiConfigActivity.this);
					final EditText    essidEdit = (EditText)dlgView.findViewById(R.id.wifiEssidEdit);
					final Spinner     encryptionSpinner = (Spinner)dlgView.findViewById(R.id.encrpytionSpinner);
					final EditText    passwdEdit = (EditText)dlgView.findViewById(R.id.wifiPasswordEdit);
					final TextView    passwdText = (TextView)dlgView.findViewById(R.id.wifiPassordTitle);
					encryptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int index, long arg3) {
							// Spinner item 0 means no encryption, so the password field and its
							// title are hidden.
							if (index == 0)
							{
								passwdEdit.setVisibility(View.INVISIBLE);
								passwdText.setVisibility(View.INVISIBLE);
							}
							else
							{
								passwdEdit.setVisibility(View.VISIBLE);
								passwdText.setVisibility(View.VISIBLE);
							}
							
						}

						public void onNothingSelected(AdapterView<?> arg0) {
							
						}});
					dlgBuilder.setView(dlgView);
					dlgBuilder.setTitle(R.string.ENTER_WIFI_INFO);
					dlgBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which) 
						{
							// Edits go to a clone, so wifiConfigMap keeps the device's values for
							// later attempts; the cast needs wifiConfigMap to be a HashMap,
							// otherwise ClassCastException is thrown.
							Map<String, String> wifiConfigL = (HashMap<String, String>)(((HashMap<String, String>)wifiConfigMap).clone());
							String essidStr = essidEdit.getText().toString();
		    				// An empty name only shows a toast; the dialog still closes and no
		    				// request is sent.
		    				if (essidStr.length() < 1)
		    				{
		    					Toast.makeText(WifiConfigActivity.this, R.string.EMPTY_ESSID, Toast.LENGTH_SHORT).show();
		    				}
		    				else
		    				{
		    					wifiConfigL.put("essid", essidStr);
		    					wifiConfigL.put("sn", deviceNumber);
		    					int selectedIndex = encryptionSpinner.getSelectedItemPosition();
		    					// Spinner positions 0, 1 and 2 give NONE, WEP and WPA-PSK; any
		    					// other position gives NONE.
		    					switch(selectedIndex)
		    					{
		    					case 0:
		    						wifiConfigL.put("securityoption", 
		    								"NONE");
		    						break;
		    					case 1:
		    						wifiConfigL.put("securityoption", 
		    								"WEP");
		    						
		    						break;
		    					case 2:
		    						wifiConfigL.put("securityoption", 
		    								"WPA-PSK");
		    						break;
		    					default:
		    						wifiConfigL.put("securityoption", 
		    								"NONE");
		    						break;
		    					}
		    					// Only position 0 sends an empty password; every other position
		    					// requires a non-empty one, and the return below skips the
		    					// request.
		    					if (selectedIndex == 0)
		    					{
		    						wifiConfigL.put("password", "");
		    					}
		    					else
		    					{
		    						String  passwdStr = passwdEdit.getText().toString();
		    						if (passwdStr.length() < 1)
		    						{
		    							Toast.makeText(WifiConfigActivity.this, R.string.EMPTY_PASSWORD, Toast.LENGTH_SHORT).show();
		    							return ;
		    						}
		    						wifiConfigL.put("password", passwdStr);
		    						
		    					}
		    					SetWifiThread  threadL = new SetWifiThread();
		    					threadL.setAttrs(wifiConfigL);
		    					// The dialog is shown before the thread starts, so the thread's
		    					// reply message dismisses it.
		    					displayPromptDialog();
		    					new Thread(threadL).start();
		    					
		    				}	
						}
						
					});
					AlertDialog   alert = dlgBuilder.create();
					alert.show();
	
				}
				else if (position == essidArray.length + 1)
				{
					LayoutInflater factory = LayoutInflater.from(WifiConfigActivity.this);
		            View dlgView = factory.inflate(R.layout.addwifiview, null);
		            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(WifiConfigActivity.this);
		            final EditText    essidEdit = (EditText)dlgView.findViewById(R.id.wifiEssidEdit);
		            final Spinner     encryptionSpinner = (Spinner)dlgView.findViewById(R.id.encrpytionSpinner);
		            final EditText    passwdEdit = (EditText)dlgView.findViewById(R.id.wifiPasswordEdit);
		            final TextView    passwdText = (TextView)dlgView.findViewById(R.id.wifiPassordTitle);
		            encryptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int index, long arg3) {
							if (index == 0)
							{
								passwdEdit.setVisibility(View.INVISIBLE);
								passwdText.setVisibility(View.INVISIBLE);
							}
							else
							{
								passwdEdit.setVisibility(View.VISIBLE);
								passwdText.setVisibility(View.VISIBLE);
							}
							
						}

						public void onNothingSelected(AdapterView<?> arg0) {
							
						}});
		            dlgBuilder.setView(dlgView);
		            dlgBuilder.setTitle(R.string.ENTER_WIFI_INFO);
		            dlgBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		            {

						public void onClick(DialogInterface dialog, int which) 
						{

		    				Map<String, String> wifiConfigL = (HashMap<String, String>)(((HashMap<String, String>)wifiConfigMap).clone());
		    				String essidStr = essidEdit.getText().toString();
		    				if (essidStr.length() < 1)
		    				{
		    					Toast.makeText(WifiConfigActivity.this, R.string.EMPTY_ESSID, Toast.LENGTH_SHORT).show();
		    				}
		    				else
		    				{
		    					wifiConfigL.put("essid", essidStr);
		    					wifiConfigL.put("sn", deviceNumber);
		    					int selectedIndex = encryptionSpinner.getSelectedItemPosition();
		    					switch(selectedIndex)
		    					{
		    					case 0:
		    						wifiConfigL.put("securityoption", 
		    								"NONE");
		    						break;
		    					case 1:
		    						wifiConfigL.put("securityoption", 
		    								"WEP");
		    						
		    						break;
		    					case 2:
		    						wifiConfigL.put("securityoption", 
		    								"WPA-PSK");
		    						break;
		    					default:
		    						wifiConfigL.put("securityoption", 
		    								"NONE");
		    						break;
		    					}
		    					if (selectedIndex == 0)
		    					{
		    						wifiConfigL.put("password", "");
		    					}
		    					else
		    					{
		    						String  passwdStr = passwdEdit.getText().toString();
		    						if (passwdStr.length() < 1)
		    						{
		    							Toast.makeText(WifiConfigActivity.this, R.string.EMPTY_PASSWORD, Toast.LENGTH_SHORT).show();
		    							return;
		    						}
		    						wifiConfigL.put("password", passwdStr);
		    						
		    					}
		    					SetWifiThread  threadL = new SetWifiThread();
		    					threadL.setAttrs(wifiConfigL);
		    					displayPromptDialog();
		    					new Thread(threadL).start();
		    					
		    				}	
							
						}
					
		    		});
		            AlertDialog   alert = dlgBuilder.create();
		   	   	    alert.show();
				}
				else if (position < essidArray.length)
		        {
					if (currentEssid != null)
					{
						if (currentEssid.equals(essidArray[position]))
						{
							//do nothing
						}
						else
						{
							
						}
					}
		            LayoutInflater factory = LayoutInflater.from(WifiConfigActivity.this);
		            View dlgView = factory.inflate(R.layout.enterpasswordview, null);
		            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(WifiConfigActivity.this);
		            final EditText    edit = (EditText)dlgView.findViewById(R.id.ENTERED_PASSWORD);
		            dlgBuilder.setView(dlgView);
		            dlgBuilder.setTitle(R.string.ENTER_WIFI_PASSWORD);
		            dlgBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		            {

						public void onClick(DialogInterface dialog, int which) 
						{
		    				String wifiPassword = edit.getText().toString();
		    				// The name must have an entry in wifiSearchMap; SearchWifiThread puts
		    				// one there for every name it keeps in essidArray.
		    				Map<String, String> wifiAttr = (HashMap<String, String>)((HashMap<String, String>)wifiSearchMap.get(essidArray[position])).clone();
		    				Map<String, String> wifiConfigL = (HashMap<String, String>)(((HashMap<String, String>)wifiConfigMap).clone());
		    				// Security comes from the scan flags. With encryption off the result
		    				// is NONE. With encryption on and bWpaEnable or bWpa2Enable equal to
		    				// "1" it is WPA-PSK, otherwise WEP. Example: bEncryptionEnable=1,
		    				// bWpaEnable=0, bWpa2Enable=1 gives WPA-PSK.
		    				String encryptType = wifiAttr.get("bEncryptionEnable");
		    				if (encryptType != null && encryptType.equals("1"))
		    					
		    				{
		    					String wpa2EnableStr = wifiAttr.get("bWpa2Enable");
		    					String wpaEnableStr = wifiAttr.get("bWpaEnable");
		    					if ((wpaEnableStr != null && wpaEnableStr.equals("1")) ||
		    							(wpa2EnableStr != null && wpa2EnableStr.equals("1")))
		    					{
		    						wifiConfigL.put("securityoption", 
		    								"WPA-PSK");
		    					}
		    					else
		    					{
		    						wifiConfigL.put("securityoption", 
		    								"WEP");
		    					}
		    				}
		    				else
		    				{
		    					wifiConfigL.put("securityoption", 
		    							"NONE");
		    					
		    				}
		    				// The typed password is sent as entered, even when the security option
		    				// is NONE or the field is empty.
		    				wifiConfigL.put("password", wifiPassword);
		    				wifiConfigL.put("sn", deviceNumber);
		    				wifiConfigL.put("essid", essidArray[position]);
		    				SetWifiThread thread = new SetWifiThread();
		    				thread.setAttrs(wifiConfigL);
		    				displayPromptDialog();
		    				new Thread(thread).start();
							
						}
					
		    		});
		            AlertDialog   alert = dlgBuilder.create();
		   	   	    alert.show();

			    }
			}

        });
        

        relativeLayout.addView(wifiListView, listParam);

    	setContentView(relativeLayout);
    	// If the thread replies before the next line, the handler still runs only after onCreate
    	// returns, since it uses this same thread, so the dialog is already shown when it is
    	// dismissed.
    	Thread thread = new Thread(new SearchWifiThread());
    	thread.start();
    	
    	displayPromptDialog();
 
    }
    

    
    /**
     * Draws rows from two parallel arrays set by addDisplayInfo rather than from ArrayAdapter's
     * own item list; the row at markedIndex gets a check image.
     */
    class WifiAdapter extends ArrayAdapter
	{
    	private int[]     qualityArray;
    	private String[]  displayItems;
    	private int       markedIndex;

		public WifiAdapter(Context context, int textViewResourceId) 
		{
			super(context, textViewResourceId);
		}
		
		public void addDisplayInfo(int[] qualArray, String[] items, int mIndex)
		{
			qualityArray = qualArray;
			displayItems = items;
			markedIndex = mIndex;
		}
		
		
		/**
		 * The row count is the shorter array's length, or 0 before addDisplayInfo is called, so
		 * every position stays inside both arrays.
		 */
		public int getCount()
		{
			int result = 0;
			if (qualityArray != null && displayItems != null)
			{
				if (qualityArray.length < displayItems.length)
				{
					result = qualityArray.length;
				}
				else
				{
					result = displayItems.length;
				}
			}
			return result;
		}
		
		/**
		 * Builds a new row on each call without reusing convertView: signal icon, a spacer, the
		 * name, and a check image on the marked row.
		 */
		public View getView(int position, View convertView,ViewGroup parent)
		{
			LinearLayout  v = new LinearLayout(WifiConfigActivity.this);
		    v.setOrientation(LinearLayout.HORIZONTAL);
		    ImageView     icon = new ImageView(WifiConfigActivity.this);
		    
		    if (qualityArray != null && displayItems != null)
		    {
		    	if (qualityArray.length <= position ||
		    			displayItems.length <= position)
		    	{
		    		
		    	}
		    	else
		    	{
		    		String itemStr = displayItems[position];
		    		TextView  blankview = new TextView(getApplicationContext());
		    		blankview.setText(" ");
		    		blankview.setTextSize(20);
		    		TextView  textView = new TextView(getApplicationContext());
		    		textView.setText(itemStr);
		    		textView.setTextSize(20);
		    		// Levels 0 to 4 pick an icon; the -1 used for extra rows leaves the icon with
		    		// no background.
		    		switch(qualityArray[position])
		    		{
		    		case 0:
		    			icon.setBackgroundResource(R.drawable.wifi0);
		    			break;
		    		case 1:
		    			icon.setBackgroundResource(R.drawable.wifi1);
		    			break;
		    		case 2:
		    			icon.setBackgroundResource(R.drawable.wifi2);
		    			break;
		    		case 3:
		    			icon.setBackgroundResource(R.drawable.wifi3);
		    			break;
		    	    case 4:
		    		    icon.setBackgroundResource(R.drawable.wifi4);
		    		    break;
		    		default:
		    			break;
		    		}
		    		v.addView(icon);
		    		v.addView(blankview);
		    		v.addView(textView);
		    		// Layout params exist only once the icon has been added to the row, so its 60
		    		// by 60 size is set after addView.
		    		ViewGroup.LayoutParams  para = icon.getLayoutParams();
		    		para.height = 60; 
		    		para.width = 60;
		    		icon.setLayoutParams(para);
		    		if(markedIndex == position)
		    		{
		    			ImageView     img = new ImageView(getApplicationContext());
		    			img.setBackgroundResource(R.drawable.right);
		    			v.addView(img);
		    			ViewGroup.LayoutParams  para2 = img.getLayoutParams();
		    			para2.height = 40;
		    			para2.width = 40;
		    			img.setLayoutParams(para2);
		    		}
		    	}
		    		
		    }
		    return v;
		}

	}
    

    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        // Back sets result 0 before the default handling closes the activity; the scan failure
        // paths set result 1 instead.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	setResult(0, getIntent());
        	
        }
    	return super.onKeyUp(keyCode, event);
    }
    
	/**
	 * Closes any dialog still open before showing a new indeterminate one, so only one dialog is
	 * referenced at a time.
	 */
	private void displayPromptDialog()
	{
		if (promptDialog != null)
		{
			promptDialog.dismiss();
			promptDialog = null;
		}
		promptDialog = ProgressDialog.show(WifiConfigActivity.this, 
				"", WifiConfigActivity.this.getString(R.string.WAITING), true);
	}
	
	private void dismissPromptDialog()
	{
		if (promptDialog != null)
		{
			promptDialog.dismiss();
			promptDialog = null;
		}
	}
	
	/**
	 * Makes two device calls in order: get config, then scan. The first phase reports with arg1
	 * GET_WIFI_CONFIG and stops on any failure. If it succeeds, the same Message is reused with
	 * arg1 switched to SEARCH_WIFI. The scan's result then reaches handleSearchWifiResult.
	 */
	class SearchWifiThread implements Runnable
	{
		public void run()
		{
		    Message  msg = new Message();
		    msg.arg1 = OPERATION_TYPE_GET_WIFI_CONFIG;
			try 
			{
				getWifiConfigResult = LocalSettingOp.getWifiConfig(deviceNumber, username, password);
				Set<String>  keySet = getWifiConfigResult.keySet();
		        if (keySet.isEmpty())
		        {
		        	msg.arg2 = OPERATION_RESULT_FAIL;
		        	messageHandler.sendMessage(msg);
		        	//exit the thread
		        	return ;
		        }
		        Iterator<String> itr = keySet.iterator();
		        // Only the first key's reply is parsed; with several keys, which one that is
		        // depends on the map's iteration order.
		        String           ipStr = itr.next();
		        
		        byte[]           data = getWifiConfigResult.get(ipStr);
				Map<String, String> attrs = LocalSettingParser.parseGetWifi(data);
				// Stored before the result check, so it holds the parsed map even when the device
				// reports failure.
				wifiConfigMap = attrs;
				String        resultStr = attrs.get("result");
				// Success is only a result of "0"; a missing or different value is reported as
				// FAIL.
				if (resultStr == null || resultStr.equals("0") == false)
				{
					msg.arg2 = OPERATION_RESULT_FAIL;
		        	messageHandler.sendMessage(msg);
		        	return ;
				}
				currentEssid = attrs.get("essid");
			} 
			catch (IOException e) 
			{
				msg.arg2 = OPERATION_RESULT_NETWORK_EXCEPTION;
	        	messageHandler.sendMessage(msg);
				return ;
			} 
			catch (ParserConfigurationException e) 
			{
				msg.arg2 = OPERATION_RESULT_FAIL;
	        	messageHandler.sendMessage(msg);
	        	return ;
			} 
			catch (SAXException e) 
			{
				msg.arg2 = OPERATION_RESULT_FAIL;
	        	messageHandler.sendMessage(msg);
	        	return ;
			} 
			catch (XmlParseException e)
			{
				msg.arg2 = OPERATION_RESULT_FAIL;
	        	messageHandler.sendMessage(msg);
	        	return ;
			}
			try
			{
				msg.arg1 = OPERATION_TYPE_SEARCH_WIFI;
				searchResult = LocalSettingOp.searchWifi(deviceNumber, username, password);
				Set<String> keySet = searchResult.keySet();
				Iterator<String> itr = keySet.iterator();
				// Sized to the number of scan entries. Entries with a null name or unparsable data
				// are skipped without advancing i, and the array is cut to the entries kept.
				essidArray = new String[keySet.size()];
				wifiSearchMap = new HashMap<String,Map<String, String>>();
				int i = 0;
				
				while (itr.hasNext())
				{
					essidArray[i] = itr.next();
					byte[]     data = searchResult.get(essidArray[i]);
					// A parse exception here stops the whole scan and reports through the catches
					// below.
					Map<String, String> wifiAttr = LocalSettingParser.singleParseSearchWifi(data);
					if (essidArray[i] == null || wifiAttr == null)
					{
						continue;
					}
					wifiSearchMap.put(essidArray[i], wifiAttr);
					i++;
				}
				// Example: five keys with one skipped leave i = 4, so essidArray keeps four names.
				essidArray = Arrays.copyOf(essidArray, i);
	        	msg.arg2 = OPERATION_RESULT_SUCCESS;
	        	messageHandler.sendMessage(msg);
	        	return ;
			}
			catch (IOException e)
			{
				msg.arg2 = OPERATION_RESULT_NETWORK_EXCEPTION;
	        	messageHandler.sendMessage(msg);
				
			} 
			catch (ParserConfigurationException e) 
			{
				msg.arg2 = OPERATION_RESULT_FAIL;
	        	messageHandler.sendMessage(msg);
			} 
			catch (SAXException e) 
			{
				msg.arg2 = OPERATION_RESULT_FAIL;
	        	messageHandler.sendMessage(msg);
			} 
			catch (XmlParseException e)
			{
				msg.arg2 = OPERATION_RESULT_FAIL;
	        	messageHandler.sendMessage(msg);
			}
		}
			

	}

	/**
	 * Sends one set request built from the map given to setAttrs, which must be called before run.
	 * On result "0" it stores the sent essid in currentEssid so the success handler marks that
	 * network.
	 */
	class  SetWifiThread implements Runnable
	{
		private  Map<String, String>  attrs;
		
		public void setAttrs(Map<String, String> attrsL)
		{
			this.attrs = attrsL;
		}
		
		public void run()
		{
			Message  msg = new Message();
		    msg.arg1 = OPERATION_TYPE_SET_WIFI_CONFIG;
			try
			{
	
				// The device number is not passed here; it travels in attrs under "sn", put there
				// by the click handlers.
				setWifiConfigResult = LocalSettingOp.setWifiConfig(username, password, attrs);
				Set<String>  keySet = setWifiConfigResult.keySet();
		        if (keySet.isEmpty())
		        {
		        	msg.arg2 = OPERATION_RESULT_FAIL;
		        	messageHandler.sendMessage(msg);
		        	return ;
		        }
		        else
		        {
		        	Iterator<String> itr = keySet.iterator();
			        String           ipStr = itr.next();
			        
			        byte[]           data = setWifiConfigResult.get(ipStr);
					Map<String, String> resultAttrs = LocalSettingParser.parseSetWifi(data);
					String resultStr = resultAttrs.get("result");
					if (resultStr == null || resultStr.equals("0") == false)
					{
						msg.arg2 = OPERATION_RESULT_FAIL;
			        	messageHandler.sendMessage(msg);
			        	return ;
					}
					else
					{
						// Written on the worker thread before the message is sent, so the handler
						// reads the new name when it rebuilds the list.
						currentEssid = attrs.get("essid");
						msg.arg2 = OPERATION_RESULT_SUCCESS;
						messageHandler.sendMessage(msg);
						return ;
					}
					
		        }
			}
			catch (IOException e) 
			{
				msg.arg2 = OPERATION_RESULT_NETWORK_EXCEPTION;
	        	messageHandler.sendMessage(msg);
				return ;
			}
			catch (ParserConfigurationException e) 
			{
				msg.arg2 = OPERATION_RESULT_FAIL;
	        	messageHandler.sendMessage(msg);
	        	return ;
			} 
			catch (SAXException e) 
			{
				msg.arg2 = OPERATION_RESULT_FAIL;
	        	messageHandler.sendMessage(msg);
	        	return ;
			} 
			catch (XmlParseException e)
			{
				msg.arg2 = OPERATION_RESULT_FAIL;
	        	messageHandler.sendMessage(msg);
	        	return ;
			}
		}
		
	}

}
