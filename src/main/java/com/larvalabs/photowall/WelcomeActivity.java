/*
 * Shows a welcome dialog when the activity is created and closes the activity once the user
 * answers. Yes first tries the live wallpaper chooser intent. If that fails, it falls back to an
 * explicit component in the live picker package. If both fail to start, a second error dialog
 * appears, and the activity finishes when that dialog's OK is pressed. No and cancel just finish.
 */
package com.larvalabs.photowall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.larvalabs.Util;

/**
 * A simple welcome dialog offering to open the live wallpaper picker.
 */
public class WelcomeActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_welcome).setIcon(R.drawable.icon)
                .setMessage(R.string.dialog_message_welcome).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // If startActivity throws here, for example when no activity matches the
                    // action, control drops into the explicit-component fallback below; finish
                    // runs only after a successful start.
                    Intent setWallpaperIntent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                    startActivity(setWallpaperIntent);
                    finish();
                } catch (Exception ex) {
                    Util.debug("Failed to start standard live wallpaper activity, trying OS 3.0.");
                    try {
                        Intent setWallpaperIntent = new Intent("android.intent.action.SET_WALLPAPER");
                        // The picker activity is named by package and class, so this start works
                        // only if that exact component exists on the device.
                        setWallpaperIntent.setComponent(new ComponentName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperActivity"));
                        startActivity(setWallpaperIntent);
                        finish();
                    } catch (Exception e) {
                        Util.debug("Failed to start standard live wallpaper activity, trying OS 3.0.");
                        // Neither picker could be started, we need to tell the user.
                        final AlertDialog alert2 =
                                new AlertDialog.Builder(WelcomeActivity.this).setTitle(R.string.dialog_title_welcome_error).setIcon(R.drawable.icon).setMessage(R.string.dialog_message_welcome_error)
                                        .setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finish();
                                            }
                                        }).create();
                        alert2.show();
                    }
                }
            }
        }).setNegativeButton(R.string.dialog_nothanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Without this, backing out of the dialog would leave the activity open with nothing
            // shown.
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        }).create();
        alert.show();
    }
}
