/*
 * A checkbox preference whose title may wrap onto several lines; the four constructors only pass
 * their arguments to the matching CheckBoxPreference constructors.
 */
package com.nortaza.saedqamedy;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context ctx){
        super(ctx);
    }
    public CustomCheckboxPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public CustomCheckboxPreference(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }
    public CustomCheckboxPreference(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(ctx, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Makes sure preference title is shown in multiple lines
     * @param holder The view holder of the bound preference.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The lookup uses the framework title id, so it finds the title only in layouts that use
        // that id.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // When the layout has no such view, the lookup gives null and the title keeps its styled
        // line setting.
        if(title != null) title.setSingleLine(false);
    }
}
