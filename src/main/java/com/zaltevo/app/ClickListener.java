/*
 * Dispatches a view click to one of five activity handlers chosen by classId: 0 to 3 reach back,
 * picture-in-picture, settings and retry on NativePlayerActivity, and any other value reaches
 * offline retry on MainActivity. The activity is stored as ComponentActivity and cast only at
 * click time.
 */
package com.zaltevo.app;

import android.view.View;

import androidx.activity.ComponentActivity;

public final class ClickListener implements View.OnClickListener {
    public final int classId;
    public final ComponentActivity activity;

    public ClickListener(ComponentActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // If classId does not match the stored activity's class, the cast fails with
        // ClassCastException on the click, not at construction.
        switch (this.classId) {
            case 0:
                NativePlayerActivity.onBackClick((NativePlayerActivity) this.activity, view);
                return;
            case 1:
                NativePlayerActivity.onPipClick((NativePlayerActivity) this.activity, view);
                return;
            case 2:
                NativePlayerActivity.onSettingsClick((NativePlayerActivity) this.activity, view);
                return;
            case 3:
                NativePlayerActivity.onRetryClick((NativePlayerActivity) this.activity, view);
                return;
            default:
                MainActivity.onOfflineRetryClick((MainActivity) this.activity, view);
                return;
        }
    }
}
