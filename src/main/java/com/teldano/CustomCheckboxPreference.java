/*
 * Shows a checkbox preference whose title text wraps over several lines rather than being cut to
 * one line. All four constructors simply pass their arguments on to CheckBoxPreference.
 */
package com.teldano;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

// Changes the main text of the preference from an ellipsized one to a
// multi-line one.
public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context) {

		super(context);
	}
	
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The standard title view id is used, so a layout without it is skipped.
        TextView tv = (TextView)holder.findViewById(android.R.id.title);
        if (tv != null) {
            // This runs on every bind, so recycled views get the multi-line setting again.
            tv.setSingleLine(false);
        }
    }

}
