/*
 * Declares an Activity subclass that adds no fields or methods of its own.
 */
package com.larvalabs.photowall;

import android.app.Activity;

public class ZongPaymentActivity extends Activity {
}
