package haptics;

import android.os.VibrationEffect;

/**
 * The short haptic effects of the bridge's vibrate (API 29+).
 */
public final class AnisoloHaptics {
    private AnisoloHaptics() {
    }

    public static VibrationEffect click() {
        return VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
    }
}
