package com.zaltevo.app;

import F.N_2;

import J.B_2;
import J.I_2;

import L.q_2;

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
            default:
                // Any classId other than 0 or 1 expects a q_2 target, or the cast throws.
                q_2 playerHolder = (q_2) obj;
                String str = N_2.a;
                I_2 playerState = playerHolder.b.a;
                // Repeating the current value does nothing; only a real change updates b0 and
                // posts through m.
                if (playerState.b0 != enabled) {
                    playerState.b0 = enabled;
                    playerState.m.e(23, new B_2(1, enabled));
                    return;
                }
                return;
        }
    }
}
