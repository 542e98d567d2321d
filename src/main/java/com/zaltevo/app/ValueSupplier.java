package com.zaltevo.app;

import p1.a_2;

public final class ValueSupplier implements a_2 {
    public final Object target;
    public final int classId;

    /**
     * classId comes before the target here.
     */
    public ValueSupplier(int i, Object obj) {
        this.classId = i;
        this.target = obj;
    }

    @Override // p1.a_2
    public final Object a() {
        // 0 and 1 read from a NativePlayerActivity; any other value vibrates through an
        // ZaltevoNativeBridge.
        switch (this.classId) {
            case 0:
                return NativePlayerActivity.readEpisodeNumber((NativePlayerActivity) this.target);
            case 1:
                return NativePlayerActivity.readTitleId((NativePlayerActivity) this.target);
            default:
                return ZaltevoNativeBridge.performVibrate((ZaltevoNativeBridge) this.target);
        }
    }
}
