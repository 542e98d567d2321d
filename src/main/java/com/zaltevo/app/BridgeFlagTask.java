package com.zaltevo.app;

/**
 * One Runnable reused for several flag setters; classId picks which one receives enabled.
 */
public final class BridgeFlagTask implements Runnable {
    public final boolean enabled;
    public final Object target;
    public final int classId;

    public BridgeFlagTask(ZaltevoNativeBridge bridge, boolean enabled) {
        // This constructor always selects the keep-screen-on path.
        this.classId = 0;
        this.enabled = enabled;
        this.target = bridge;
    }

    public BridgeFlagTask(Object obj, boolean z, int i) {
        this.classId = i;
        this.target = obj;
        this.enabled = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean enabled = this.enabled;
        Object obj = this.target;
        switch (this.classId) {
            case 0:
                ZaltevoNativeBridge.applyKeepScreenOn((ZaltevoNativeBridge) obj, enabled);
                return;
            case 1:
                ZaltevoNativeBridge.applyPlaybackState((ZaltevoNativeBridge) obj, enabled);
                return;
        }
    }
}
