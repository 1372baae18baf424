package com.zaltevel.platform.activity;

import android.app.Activity;

/**
 * Base of the SDK's own screens.
 */
public class HTPBaseActivity extends Activity {
}
