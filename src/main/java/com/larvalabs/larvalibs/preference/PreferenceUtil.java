/*
 * Builds a plain preference whose click opens a chooser for sharing a fixed text message.
 */
package com.larvalabs.larvalibs.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

public class PreferenceUtil {

    /**
     * A preference that, when clicked, shares the message as text (with dialogTitle as its
     * subject) through a chooser titled chooserTitle.
     */
    public static Preference getShareAppPreference(final Context context, String title, String summary,
            final String dialogTitle, final String message, final String chooserTitle) {
        Preference preference = new Preference(context);
        preference.setTitle(title);
        preference.setSummary(summary);
        // The strings and context are captured as finals, so each click sends the same message.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, dialogTitle);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                // Wrapping the intent in a chooser asks the user for a target on every click
                // instead of going to a default app.
                context.startActivity(Intent.createChooser(intent, chooserTitle));
                // True marks the click as handled.
                return true;
            }
        });
        return preference;
    }
}
