/*
 * Shows a multi-choice dialog whose checks start from the stored value, and tracks each tick in a
 * boolean array indexed like the entry values. When the dialog closes with a positive result, it
 * joins the checked values into one string, which parseStoredValue splits again. The array is
 * filled in onPrepareDialogBuilder and read in onDialogClosed, so the dialog must be prepared
 * before it is closed.
 */
package com.larvalabs.larvalibs.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list preference whose dialog lets several entries be checked. The checked entry values are
 * stored as one string, joined by SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference {

    private static final String SEPARATOR = ";";

    /**
     * Null until the first dialog is prepared, which is why onDialogClosed checks it.
     */
    private boolean[] mCheckedEntries;

    public ListPreferenceMultiSelect(Context context) {
        super(context);
    }

    /**
     * The stored values, an empty array for an empty selection, or null when nothing is stored.
     */
    public static String[] parseStoredValue(String storedValue) {
        if (storedValue == null) {
            return null;
        }
        // Needed because splitting an empty string gives one empty element, not none.
        if (storedValue.length() == 0) {
            return new String[0];
        }
        return storedValue.split(SEPARATOR);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entryValues = getEntryValues();
        String[] stored = parseStoredValue(getValue());
        List<String> storedValues = stored == null ? new ArrayList<String>() : Arrays.asList(stored);
        mCheckedEntries = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            // Stored values that match no entry value are not checked, so the next save drops
            // them.
            mCheckedEntries[i] = storedValues.contains(entryValues[i].toString());
        }
        builder.setMultiChoiceItems(getEntries(), mCheckedEntries, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mCheckedEntries[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && mCheckedEntries != null) {
            List<CharSequence> checkedValues = new ArrayList<CharSequence>();
            CharSequence[] entryValues = getEntryValues();
            for (int i = 0; i < entryValues.length; i++) {
                if (mCheckedEntries[i]) {
                    checkedValues.add(entryValues[i]);
                }
            }
            // Checking values a and c gives "a;c"; checking none gives "", which parses back as an
            // empty array.
            String value = TextUtils.join(SEPARATOR, checkedValues);
            // The value is stored only if the change listener accepts it.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }
}
