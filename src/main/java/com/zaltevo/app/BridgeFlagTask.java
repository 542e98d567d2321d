/*
 * Carries a boolean flag to a bridge operation run later: classId 0 applies keep-screen-on and 1
 * applies playback state, each on the target cast to ZaltevoNativeBridge. Any other classId makes
 * run() return without doing anything.
 */
package com.zaltevo.app;

public final class BridgeFlagTask implements Runnable {
    public final boolean enabled;
    public final Object target;
    public final int classId;

    /**
     * This two-argument form fixes classId at 0, so it always targets keep-screen-on.
     */
    public BridgeFlagTask(ZaltevoNativeBridge bridge, boolean enabled) {
        this.classId = 0;
        this.enabled = enabled;
        this.target = bridge;
    }

    public BridgeFlagTask(Object target, boolean enabled, int classId) {
        this.classId = classId;
        this.target = target;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                ZaltevoNativeBridge.applyKeepScreenOn((ZaltevoNativeBridge) this.target, this.enabled);
                return;
            case 1:
                ZaltevoNativeBridge.applyPlaybackState((ZaltevoNativeBridge) this.target, this.enabled);
                return;
        }
    }
}
