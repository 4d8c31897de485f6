package com.dalsaria.flames.ui.base;

import android.app.Activity;

/**
 * Base of the message center's screens.
 */
public class BaseActivity extends Activity {
}
