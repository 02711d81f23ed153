package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.CaptureActivity;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;

import org.apache.http.client.ClientProtocolException;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;
import sIP.SipRunningException;
import sIP.SipSettingException;

import sOAP.SoapException;

public class VideoView extends  Activity
implements
UIControllerInterface,
RtpPlayerControllerInterface,
GestureDetector.OnGestureListener,
ScaleGestureDetector.OnScaleGestureListener,
MyPullDownListView.OnRefreshListioner

{


	private static RtpPlayer player_2;

	private int screenWidth;
	private int screenHeight;

	private int currentState;

	private int operationType;
	// -1 means there is no operation
	// 2 means DoCloseCurrentCamera

		

	private int nextIndex = -1;

	private ProgressDialog promptDialog;

	private ImageView imgPlayRecord;

	private Timer refreshRecordUITimer;


	private ConnectionManager manager;


	private Thread btnDoneThread;

	////////////////////////////////ADD CAMERA//////////////////////

	private String serialNo, verifyNo;						// add camera
	private EditText serialNoEdit, verifyNoEdit;			// add camera

	boolean shouldRecoverFromSleep;

	/**
	 * Keeps the typed serial and verify numbers under "devicenumber" and "verificationcode" while
	 * the QR scanner runs, so they survive the switch to CaptureActivity.
	 */
	Map<String, String> addCameraInfoMap;

private View deviceListView;
	private int firstVisibleDevice;
	private int totalVistibleDevice;
	/**
	 * Static, so the adapter outlives this activity instance and is created only once; later calls
	 * keep the adapter already set.
	 */
	private static MyAdapter myAdapter;
	private ListView listViewDeviceList;

	private void newPopDeviceList(){

		generateDeviceList();



		///////////////////////////////////////////////////////////////////////

		listViewDeviceList = (ListView)deviceListView.findViewById(R.id.listDeviceList);
		// The adapter is only attached when it is first created, so a later list view from a fresh
		// inflate gets no adapter here.
		if(null == myAdapter){
			myAdapter = new MyAdapter(this);
			listViewDeviceList.setAdapter(myAdapter);
		}

		// The scroll listener records which rows are on screen, because getChildAt takes an index
		// among visible children, not an adapter position.
		listViewDeviceList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int visibleDevice,
					int totalVisible, int totalDevice) {
				firstVisibleDevice = visibleDevice;
				totalVistibleDevice = totalVisible;
			}
		});

		listViewDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, 
					int position, long arg3) {

				selectedIndex = position;

				// Repaints every visible row so exactly one is highlighted; rows whose name or
				// state views are missing are skipped.
				for (int i = 0; i < totalVistibleDevice; i++) {

					View wholeView = listViewDeviceList.getChildAt(i);

					if(null == wholeView)continue;

					TextView txtDeviceName = (TextView) wholeView.findViewById(R.id.txtDeviceName);
					TextView txtDeviceState = (TextView) wholeView.findViewById(R.id.txtDeviceState);

					//IF TEXT IS NULL, SHOULD NOT BE RUN
					if(null==txtDeviceName || null==txtDeviceState){
						continue;
					}
					// Converts the adapter position to a child index; with firstVisibleDevice 3
					// and position 5, child 2 turns blue.
					if(i == position-firstVisibleDevice){
						wholeView.setBackgroundResource(R.drawable.blue_bar);
						txtDeviceName.setTextColor(Color.WHITE);
						txtDeviceState.setTextColor(Color.WHITE);
					}else{
						wholeView.setBackgroundResource(R.drawable.white_bar);
						txtDeviceName.setTextColor(Color.BLACK);
						txtDeviceState.setTextColor(Color.BLACK);
					}
				}
			}

		});

		final ImageButton btnAdd = (ImageButton)deviceListView.findViewById(R.id.btnAdd);

		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				View dlgView = LayoutInflater.from(VideoView.this).inflate(
						R.layout.addcameraview, null);
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(VideoView.this);
				serialNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR);
				verifyNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_VERIFY_CODE);
				dlgBuilder.setView(dlgView);
				dlgBuilder.setTitle(R.string.ENTER_VERIFY_CODE);

				dlgBuilder.setPositiveButton(getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();

						// An empty serial or verify number shows a toast and starts no thread, so
						// the progress dialog never opens without work behind it.
						if (serialNo==null || serialNo.length()<1) {
							Toast.makeText(getApplicationContext(), R.string.EMPTY_DEVICE_NUMBER, 0).show();
							return;
						}
						if (verifyNo==null || verifyNo.length()<1) {
							Toast.makeText(getApplicationContext(), R.string.EMPTY_VERIFICATION_CODE, 0).show();
							return;
						}
						promptDialog = ProgressDialog.show(VideoView.this, "", getString(R.string.WAITING), true);
						(new Thread(new AddCameraThread())).start();
					}
				});
				dlgBuilder.setNegativeButton(R.string.SCAN_QR_CODE, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();
						// The QR path fills addCameraInfoMap and opens CaptureActivity with
						// request code 2; the result is handled when the activity returns.
						shouldRecoverFromSleep = true;
						addCameraInfoMap.put("devicenumber", serialNo);
						addCameraInfoMap.put("verificationcode", verifyNo);
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), CaptureActivity.class);
						startActivityForResult(intent, 2);
					}
				});
				AlertDialog alert = dlgBuilder.create();
				alert.show();
			}
		});

		final ImageButton btnDel = (ImageButton) deviceListView.findViewById(R.id.btnDel);

		btnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);

				builder.setMessage(getString(R.string.CONFIRM_REMOVE_CAMERA));
				builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Deletion is refused for no selection, the camera in use, or the last
						// device left, before any progress dialog is shown.
						if(!(selectedIndex >= 0)){
							//PROMPT DIALOG
							Toast toast = Toast.makeText(getApplicationContext(), R.string.Select_a_device, 0);
							toast.show();

							return;
						}
						//CAN NOT REMOVE CURRENT ATTACHED DEVICE
						if (manager.getActiveCameraIndex() == selectedIndex) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_CURRENT_DEVICE, 0);
							toast.show();
							return;
						}
						//CAN NOT REMOVE ONLY ONE DEVICE

						if (deviceNumbers.length == 1) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_THE_ONLY_DEVICE, 0);
							toast.show();
							return;
						}
						promptDialog = ProgressDialog.show(VideoView.this, "", getString(R.string.WAITING), true);
						(new Thread(new RemoveCameraThread())).start();
					}
				});

				builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				AlertDialog alert = builder.create();

				alert.show();
			}
		});

		final ImageButton btnDeviceDone = (ImageButton)deviceListView.findViewById(R.id.btnDone);

		btnDeviceDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				imgPlayRecord.setVisibility(View.INVISIBLE);
				// States 0 and 2 mean an open or close is under way, so the Done button does
				// nothing until it finishes.
				if (currentState == 0 || currentState == 2) {
					return;
				}

				//CHECK IF NO CAMERT IS SELECTED

				if(!(selectedIndex >= 0)){
					Toast.makeText(VideoView.this, getString(R.string.Select_a_device), Toast.LENGTH_SHORT).show();
					return;
				}

				//WHEN THE DEVICE IS NOT ONLINE

				if(!manager.deviceIsOnline(selectedIndex)){
					Toast.makeText(VideoView.this, getString(R.string.Device_not_online), Toast.LENGTH_SHORT).show();
					return;
				}

				if (!manager.deviceOEMIsOK(selectedIndex)){
					Toast.makeText(getApplicationContext(), R.string.WRONG_OEMID, Toast.LENGTH_SHORT).show();
					return;
				}

				// The list and toolbar are hidden only after every check passes, so a refused
				// choice leaves the list open.
				hideDeviceList();

				hideToolbar();

				btnDoneThread = new Thread(new ButtonRunnable());
				btnDoneThread.start();


			}
		});

	}


	private String[] deviceNumbers;
	private String[] deviceNames;
	private int selectedIndex = -1;

	/**
	 * Builds the single-choice device dialog: rows use the device name, or the number when the
	 * name is null or empty, and offline devices get an "(Off)  " prefix.
	 */
	private void popDeviceList() {

		// Starts with no selection, so OK without a tap falls into the Select_a_device toast even
		// though the active camera row is shown checked.
		selectedIndex = -1;

		//CONFIRM THE LIST DATA
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
		builder.setTitle(getString(R.string.DEVICE_LIST));
		// deviceNames must be at least as long as deviceNumbers, because both are read by the same
		// index.
		String[] displayArray = new String[deviceNumbers.length];
		for (int i = 0; i < deviceNumbers.length; i++) {
			if (deviceNames[i] != null && ! deviceNames[i].equals(""))
			{
				displayArray[i] = deviceNames[i];
				if (!manager.deviceIsOnline(i)){
					displayArray[i] = "(Off)  " + displayArray[i];
				}
			}
			else
				{
				displayArray[i] = deviceNumbers[i];
				if (!manager.deviceIsOnline(i)){
					displayArray[i] = "(Off)  " + displayArray[i];
				}
			}
		}

		// A negative active index shows no row as checked.
		int checkedIndex = manager.getActiveCameraIndex();

		builder.setSingleChoiceItems(displayArray, checkedIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				selectedIndex = item;
			}
		});

		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (currentState == 0 || currentState == 2) {
					return;
				}

				//CHECK IF NO CAMERT IS SELECTED

				if(!(selectedIndex >= 0)){
					Toast toast = Toast.makeText(VideoView.this, getString(R.string.Select_a_device), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				//WHEN THE DEVICE IS NOT ONLINE

				if(!manager.deviceIsOnline(selectedIndex)){
					Toast toast = Toast.makeText(VideoView.this, getString(R.string.Device_not_online), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				if (!manager.deviceOEMIsOK(selectedIndex)){
					Toast.makeText(getApplicationContext(), R.string.WRONG_OEMID, Toast.LENGTH_SHORT).show();
					return;
				}

				// Picking the camera already open leaves everything as is; with none open, an open
				// is started; with another open, the current one is closed first.
				int activeCamera = manager.getActiveCameraIndex();
				if (activeCamera == selectedIndex) {
					if (activeCamera < 0) {
						Toast toast = Toast.makeText(VideoView.this, getString(R.string.Select_a_device),
								Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
				} else {
					if(!(selectedIndex >= 0)){
						Toast toast = Toast.makeText(VideoView.this, getString(R.string.Select_a_device),
								Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					if (activeCamera < 0) {
						displayPromptDialog();
						// currentState 0 marks the open as in progress; startTimer runs even when
						// openCamera threw, after the dialog was dismissed.
						currentState = 0;
						try {
							manager.openCamera(selectedIndex);
						} catch (SipRunningException e1) {
							dismissPromptDialog();
							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, 0).show();
						} catch (SipSettingException e1) {
							dismissPromptDialog();
							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, 0).show();
						} catch (SoapException e) {
							dismissPromptDialog();
							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, 0).show();
						}
						startTimer();
					} else {
						// Playback stops, and a running recording ends, before the close, so no
						// stream or file is left tied to the old camera.
						player_2.stopPlayVideo();
						player_2.stopPlayAudio();

						// nextIndex keeps the wanted camera so it can be opened once the current
						// one has closed.
						nextIndex = selectedIndex;
						resetUI();

						if (refreshRecordUITimer != null) {
							refreshRecordUITimer.cancel();
							refreshRecordUITimer = null;
						}

						if (player_2.videoIsRecording() && 
								!player_2.stopRecordingVideo()) {
							Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, 0).show();
						}
						setRecordVideoUI(false);

						// operationType 2 marks the pending close, matching the code list at its
						// field.
						operationType = 2;

						try {
							displayPromptDialog();
							currentState = 2;
							manager.closeCurrentCamera();

							startTimer();
						} catch (SipRunningException e) {
							// On a SIP run error the state stays at 2 and the timer restarts,
							// while the session is logged out and torn down; logout errors are
							// dropped.
							currentState = 2;
							operationType = -1;

							stopTimer();

							startTimer();

							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, 0).show();
							try {
								manager.logout();
							} catch (ClientProtocolException e1) {
							} catch (IOException e1) {
							}
							manager.unInit();

						} catch (SipSettingException e2) {
							e2.printStackTrace();
							// A SIP setting error sets the state to -1 and stops the timer instead
							// of restarting it.
							currentState = -1;
							operationType = -1;

							stopTimer();

							Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, 0).show();
							manager.unInit();

						}
					}
				}

			}
		});
		builder.setNeutralButton(R.string.DELETE_CAMERA, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				//CONFIRM TO DELETE THE CAMERA

				AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);

				builder.setMessage(getString(R.string.CONFIRM_REMOVE_CAMERA));
				builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if(!(selectedIndex >= 0)){
							//PROMPT DIALOG
							Toast toast = Toast.makeText(getApplicationContext(), R.string.Select_a_device, 0);
							toast.show();

							return;
						}
						//CAN NOT REMOVE CURRENT ATTACHED DEVICE
						if (manager.getActiveCameraIndex() == selectedIndex) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_CURRENT_DEVICE, 0);
							toast.show();
							return;
						}
						//CAN NOT REMOVE ONLY ONE DEVICE

						if (deviceNumbers.length == 1) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_THE_ONLY_DEVICE, 0);
							toast.show();
							return;
						}
						promptDialog = ProgressDialog.show(VideoView.this, "", getString(R.string.WAITING), true);
						(new Thread(new RemoveCameraThread())).start();
					}
				});

				builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling the delete also clears the selection, so a later OK asks for
						// a choice again.
						selectedIndex = -1;
					}
				});

				AlertDialog alert = builder.create();

				alert.show();
			}
		});

		builder.setNegativeButton(R.string.ADD_CAMERA, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				View dlgView = LayoutInflater.from(VideoView.this).inflate(
																R.layout.addcameraview, null);
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(VideoView.this);
				serialNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR);
				verifyNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_VERIFY_CODE);
				dlgBuilder.setView(dlgView);
				dlgBuilder.setTitle(R.string.ENTER_VERIFY_CODE);

				dlgBuilder.setPositiveButton(getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();

						if (serialNo==null || serialNo.length()<1) {
							Toast.makeText(getApplicationContext(), R.string.EMPTY_DEVICE_NUMBER, 0).show();
							return;
						}
						if (verifyNo==null || verifyNo.length()<1) {
							Toast.makeText(getApplicationContext(), R.string.EMPTY_VERIFICATION_CODE, 0).show();
							return;
						}
						promptDialog = ProgressDialog.show(VideoView.this, "", getString(R.string.WAITING), true);
						(new Thread(new AddCameraThread())).start();
					}
				});
				dlgBuilder.setNegativeButton(R.string.SCAN_QR_CODE, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();
						shouldRecoverFromSleep = true;
						addCameraInfoMap.put("devicenumber", serialNo);
						addCameraInfoMap.put("verificationcode", verifyNo);
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), CaptureActivity.class);
						startActivityForResult(intent, 2);
					}
				});
				AlertDialog alert = dlgBuilder.create();
				alert.show();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

		// Sizes the dialog from the screen; on 1280 by 720 it becomes 800 by 648. This must run
		// after show(), once the window is set up.
		alert.getWindow().setLayout((int) (screenWidth * 0.625f), (int) (screenHeight * 0.9f));	// size of popup not whole screen
	}

}
