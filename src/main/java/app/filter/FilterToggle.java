/*
 * Three-state switch tied to one checkbox and its label. Each click advances the state through
 * FilterSettings.nextState, and setState rewrites the label text and the checkbox mark to match.
 */
package app.filter;

import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.contacts.Helper;

class FilterToggle implements View.OnClickListener {
    FilterSettings.ToggleState state;
    TextView label;
    CheckBox checkBox;
    // Label strings for the positive, negative and disabled states.
    int[] labelIds;

    FilterToggle(CheckBox checkBox, TextView label, int[] labelIds) {
        this.checkBox = checkBox;
        this.label = label;
        this.labelIds = labelIds;
        checkBox.setOnClickListener(this);
    }

    /**
     * Only a disabled toggle is switched on; a negative toggle stays negative when its input is
     * used.
     */
    public void enableIfDisabled() {
        if (this.state == FilterSettings.ToggleState.Disabled) {
            this.setState(FilterSettings.ToggleState.EnabledPositive);
        }
    }

    void setState(FilterSettings.ToggleState toggleState) {
        switch (toggleState) {
            case EnabledPositive:
                // Enabled labels are parsed as HTML; the disabled label is shown as plain text.
                this.label.setText(Html.fromHtml(Helper.getString(this.labelIds[0])));
                this.checkBox.setChecked(true);
                break;
            case EnabledNegative:
                this.label.setText(Html.fromHtml(Helper.getString(this.labelIds[1])));
                this.checkBox.setChecked(true);
                break;
            default:
                this.label.setText(Helper.getString(this.labelIds[2]));
                this.checkBox.setChecked(false);
        }

        this.state = toggleState;
    }

    @Override
    public void onClick(View view) {
        // Whatever the checkbox's own click did to its mark, setState then sets it from the new
        // state.
        this.setState(FilterSettings.nextState(this.state));
    }
}
