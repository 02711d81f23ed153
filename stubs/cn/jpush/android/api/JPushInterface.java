/*
 * Stand-in for the push service SDK (not served): keeps the tags it is given and
 * answers the callback off the calling thread, code 0 once they are set, as the SDK does. As with
 * the SDK's round trip to its server, the answer never comes before the caller's work on the main
 * thread is done. No push server is reached. openNotification sends the broadcast the SDK sends
 * when the user opens a notification: the push's extras (JSON) in EXTRA_EXTRA.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
	// the broadcast the SDK sends when the user opens a notification, and its extra
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static Set<String> tags = Collections.emptySet();

	// no push server here: nothing to log or to connect to
	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Does nothing in this stub, unlike the SDK, whose init starts its push service.
	 */
	public static void init(Context context) {
	}

	public static void setAliasAndTags(Context context, final String newAlias, Set<String> newTags,
			final TagAliasCallback callback) {
		final Set<String> kept = newTags == null ? null : new LinkedHashSet<String>(newTags);
		final Thread answer = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (JPushInterface.class) {
					if (kept != null) {
						tags = Collections.unmodifiableSet(kept);
					}
				}
				if (callback != null) {
					callback.gotResult(0, newAlias, kept);
				}
			}
		});
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				answer.start();
			}
		});
	}

	public static void openNotification(Context context, String extras) {
		Intent intent = new Intent(ACTION_NOTIFICATION_OPENED);
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_EXTRA, extras);
		context.sendBroadcast(intent);
	}

	public static synchronized Set<String> getTags() {
		return tags;
	}
}
