/*
 * A checkbox preference whose title can wrap onto several lines, because single-line mode is
 * turned off after the standard binding.
 */
package com.daldavan.vitaalvia;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int styleRes) {
		super(context, attrs, defStyle, styleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	@Override final public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		TextView view = (TextView) holder.findViewById(android.R.id.title);
		// A layout without a title view is left untouched.
		if (view!=null) view.setSingleLine(false);
	}
}
