package uk.co.tallatro.www.TallatroHD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import globalconfig.GlobalConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the app when the user taps an alarm notification. The push carries the camera's serial
 * as {"sn":"..."} in its extra; IPCDemo then logs in with the saved credentials and VideoView
 * selects that camera in the device list.
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// An extra that isn't JSON, or has no sn, leaves JPUSH_SN null; the flag is still set
			// and the app still opens.
			GlobalConfig.JPUSH_SN = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA)).getString("sn");
		} catch (JSONException e) {
			GlobalConfig.JPUSH_SN = null;
		}
		GlobalConfig.JPUSH_START_ACTIVITY = true;

		Intent start = new Intent(context, IPCDemo.class);
		// A receiver has no task of its own, so starting an activity from here needs
		// FLAG_ACTIVITY_NEW_TASK.
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start);
	}
}
