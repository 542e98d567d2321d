package com.zaltevo.app;

import android.app.PictureInPictureParams;

/**
 * Holds the API 31 call apart so that older levels never resolve it.
 */
public final class Api31Helper {
    private Api31Helper() {
    }

    public static void setAutoEnterEnabled(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setAutoEnterEnabled(enabled);
    }
}
