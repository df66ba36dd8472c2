/*
 * Plain Activity subclass with no members of its own, usable wherever this type is required.
 */
package com.sylaza.mobile.ui.actionbarsherlock.app;

import android.app.Activity;

public class SherlockFragmentActivity extends Activity {
}
