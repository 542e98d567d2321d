/*
 * Wraps one of seven single-argument calls in a Runnable, with classId choosing both the handler
 * and the types the untyped target and argument are cast to. The UpdateManager cases show the
 * update dialog, install a downloaded file or show a toast. The bridge cases start a share intent
 * or launch a video from JSON, and the player cases apply a video size or an integer state.
 */
package com.zaltevo.app;

import android.content.Intent;

import androidx.media3.common.VideoSize;

import java.io.File;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    public final int classId;
    public final Object target;
    public final Object argument;

    public DispatchTask(Object target, int classId, Object argument) {
        this.classId = classId;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any classId above 5 falls to the toast case, so the argument must then be a String.
        switch (this.classId) {
            case 0:
                UpdateManager.showUpdateDialog((UpdateManager) this.target, (VersionInfo) this.argument);
                return;
            case 1:
                UpdateManager.installUpdate((UpdateManager) this.target, (File) this.argument);
                return;
            case 2:
                ZaltevoNativeBridge.startShareIntent((ZaltevoNativeBridge) this.target, (Intent) this.argument);
                return;
            case 3:
                ZaltevoNativeBridge.launchVideo((ZaltevoNativeBridge) this.target, (JSONObject) this.argument);
                return;
            case 4:
                NativePlayerActivity.applyPlayerUpdate((NativePlayerActivity) this.target, (VideoSize) this.argument);
                return;
            case 5:
                NativePlayerActivity.applyPlayerState((NativePlayerActivity) this.target, (Integer) this.argument);
                return;
            default:
                UpdateManager.showToast((UpdateManager) this.target, (String) this.argument);
                return;
        }
    }
}
