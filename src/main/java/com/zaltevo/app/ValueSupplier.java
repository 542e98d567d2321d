/*
 * Supplies one value from an untyped target each time it is invoked: an episode number or title id
 * read from a player activity, or a vibrator created by the native bridge. classId picks both the
 * call and the cast.
 */
package com.zaltevo.app;

import kotlin.jvm.functions.Function0;

public final class ValueSupplier implements Function0 {
    public final Object target;
    public final int classId;

    public ValueSupplier(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // 0 and 1 read from a NativePlayerActivity; any other value resolves a
        // ZaltevoNativeBridge's vibrator.
        switch (this.classId) {
            case 0:
                return NativePlayerActivity.readEpisodeNumber((NativePlayerActivity) this.target);
            case 1:
                return NativePlayerActivity.readTitleId((NativePlayerActivity) this.target);
            default:
                return ZaltevoNativeBridge.createVibrator((ZaltevoNativeBridge) this.target);
        }
    }
}
