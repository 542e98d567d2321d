package com.zaltevo.app;

import N0.B_2;

import U0.i_2;

import android.view.View;

import androidx.activity.ComponentActivity;

import c.a_2;
import c.b_2;

import java.util.List;

import s.T_2;
import s.l_2;

/**
 * One class serves several callback interfaces. classId matters only in a(); b() always applies
 * insets.
 */
public final class MainActivityCallback implements b_2, i_2, l_2, B_2 {
    public final int classId;
    public final ComponentActivity activity;

    public MainActivityCallback(ComponentActivity activity, int i) {
        this.classId = i;
        this.activity = activity;
    }

    @Override
    public void a(Object result) {
        // Case 0 expects an a_2 result; every other value treats the result as a List.
        switch (this.classId) {
            case 0:
                MainActivity.onNativePlayerResult((MainActivity) this.activity, (a_2) result);
                return;
            default:
                MainActivity.onFilesPicked((MainActivity) this.activity, (List) result);
                return;
        }
    }

    @Override
    public T_2 b(View view, T_2 insets) {
        // Ignores classId; the activity must be a MainActivity or the cast throws.
        return MainActivity.applySystemInsets((MainActivity) this.activity, view, insets);
    }
}
