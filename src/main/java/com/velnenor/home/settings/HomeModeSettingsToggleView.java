/*
 * A linear layout that holds a radio group of ValuedRadioButtons, each carrying a boolean value.
 * After inflation, it checks the button whose value matches the stored automatic desktop mode and
 * shows the matching explanation text. It then keeps that text in step with the selection.
 * isModeEnabled returns the value of the checked button, which the home mode dialog reads on
 * Apply.
 */
package com.velnenor.home.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.xmarshmallow.home.R;

public class HomeModeSettingsToggleView extends LinearLayout {

    public HomeModeSettingsToggleView(Context context) {
        this(context, null);
    }

    public HomeModeSettingsToggleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeModeSettingsToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looked up on each call, so it only returns the group once the layout has been inflated.
     */
    private RadioGroup getRadioGroup() {
        return (RadioGroup) findViewById(R.id.home_mode_selection_radio_button_group);
    }

    private void updateInformationText(RadioGroup buttonGroup, int checkedId) {
        ValuedRadioButton valuedButton = (ValuedRadioButton) buttonGroup.findViewById(checkedId);
        TextView textView = (TextView) findViewById(R.id.home_mode_toggle_information_text);
        // True selects the automatic explanation, false the manual one.
        if (valuedButton.getValue()) {
            textView.setText(R.string.home_mode_automatic_information_text);
        } else {
            textView.setText(R.string.home_mode_manual_information_text);
        }
    }

    private void updateModeEnabled(RadioGroup buttonGroup, boolean modeEnabled) {
        // Checks the first child whose value equals modeEnabled and stops. If no child matches,
        // nothing is checked and the text stays as inflated.
        for (int i = 0, n = buttonGroup.getChildCount(); i < n; i++) {
            View v = buttonGroup.getChildAt(i);
            if (v instanceof ValuedRadioButton) {
                boolean value = ((ValuedRadioButton) v).getValue();
                if (value == modeEnabled) {
                    int id = v.getId();
                    buttonGroup.check(id);
                    updateInformationText(buttonGroup, id);
                    break;
                }
            }
        }
    }

    /**
     * Assumes a button is checked, which onFinishInflate arranges when some button's value matches
     * the stored mode.
     */
    public boolean isModeEnabled() {
        int id = getRadioGroup().getCheckedRadioButtonId();
        return ((ValuedRadioButton) findViewById(id)).getValue();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context ctx = getContext().getApplicationContext();
        boolean modeEnabled = HomeSettingsPreferenceManager.isAutomaticDesktopMode(ctx);
        RadioGroup buttonGroup = getRadioGroup();
        // The initial check happens before the listener is attached, so updateModeEnabled sets the
        // text itself.
        updateModeEnabled(buttonGroup, modeEnabled);

        buttonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateInformationText(group, checkedId);
            }
        });
    }

}
