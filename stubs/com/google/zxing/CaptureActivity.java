/*
 * Stand-in for the QR scanner screen (its source is not served).
 */
package com.google.zxing;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
