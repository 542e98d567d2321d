package com.zaltevo.app;

import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * One class serves several callback interfaces. classId matters only in onActivityResult();
 * onApplyWindowInsets() always applies insets.
 */
public final class MainActivityCallback implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final int classId;
    public final ComponentActivity activity;

    public MainActivityCallback(ComponentActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        // Case 0 expects an ActivityResult; every other value treats the result as a List.
        switch (this.classId) {
            case 0:
                MainActivity.onNativePlayerResult((MainActivity) this.activity, (ActivityResult) result);
                return;
            default:
                MainActivity.onFilesPicked((MainActivity) this.activity, (List) result);
                return;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Ignores classId; the activity must be a MainActivity or the cast throws.
        return MainActivity.applySystemInsets((MainActivity) this.activity, view, insets);
    }
}
