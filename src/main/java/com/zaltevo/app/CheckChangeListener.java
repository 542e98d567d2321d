/*
 * Routes a CompoundButton check change, with the button and its new checked state, to a
 * NativePlayerActivity handler: classId 0 goes to the settings-option handler and any other value
 * to the enhance handler.
 */
package com.zaltevo.app;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final NativePlayerActivity activity;
    public final int classId;

    public CheckChangeListener(NativePlayerActivity nativePlayerActivity, int classId) {
        this.classId = classId;
        this.activity = nativePlayerActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // There is no no-op case, so an unexpected classId still reaches the enhance handler.
        switch (this.classId) {
            case 0:
                NativePlayerActivity.onSettingsOptionToggled(this.activity, button, checked);
                return;
            default:
                NativePlayerActivity.onEnhanceToggled(this.activity, button, checked);
                return;
        }
    }
}
