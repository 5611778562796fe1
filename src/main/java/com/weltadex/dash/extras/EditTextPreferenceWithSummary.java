package com.weltadex.dash.extras;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Custom preference class which auto updates the summary to display the text
 * set on the text preference.
 * Example usage in preference xml: 
 * <com.weltadex...EditTextPreferenceWithSummary android:summary="Current: %s" 
 *        android:key="mykey" android:title="preference title" />
 */
public class EditTextPreferenceWithSummary extends EditTextPreference implements Preference.OnPreferenceChangeListener {
    private String mOrigSummary = null;

    public EditTextPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreferenceWithSummary(Context context) {
        this(context, null);
    }

    /**
     * The summary from XML is kept once as a format string, for example "Current: %s" with text
     * "abc" gives "Current: abc". Without a summary the text itself is shown.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        /* If the original summary has not been fetched yet, save it. */
        if (mOrigSummary == null) {
            mOrigSummary = (getSummary() != null) ? getSummary().toString() : "%s";
        }

        /* Substitute the current value in as a formatter. */
        setSummary(String.format(mOrigSummary, getText()));
        // The listener is registered each time a view is made, not in the constructor.
        setOnPreferenceChangeListener(this);

        return super.onCreateView(parent);
    }

    /**
     * getText still returns the previous value during this callback, so the new value is used.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        /* Manually set the summary on the updated value. */
        setSummary(String.format(mOrigSummary, newValue));
        return true;
    }
}
