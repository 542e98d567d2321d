/*
 * Adapts a Kotlin two-argument function to activity callbacks, and the first argument is cast to a
 * String name in every case. classId 0 forwards the name and a JSONObject to MainActivity as a
 * native event. Any other value unboxes a Double and passes it to NativePlayerActivity as a
 * playback control.
 */
package com.zaltevo.app;

import androidx.activity.ComponentActivity;

import org.json.JSONObject;

import kotlin.jvm.functions.Function2;

public final class EventForwarder implements Function2 {
    public final ComponentActivity activity;
    public final int classId;

    public EventForwarder(ComponentActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object key, Object value) {
        String name = (String) key;
        switch (this.classId) {
            case 0: {
                JSONObject data = (JSONObject) value;
                return MainActivity.forwardNativeEvent((MainActivity) this.activity, name, data);
            }
            default: {
                // A null value throws NullPointerException here when it is unboxed.
                double amount = ((Double) value).doubleValue();
                return NativePlayerActivity.onPlaybackControl((NativePlayerActivity) this.activity, name, amount);
            }
        }
    }
}
