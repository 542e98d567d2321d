package com.zaltevo.app;

import android.view.View;
import android.view.WindowInsets;

/**
 * From API 35 edge-to-edge is enforced: the root pads itself from its insets listener, so the
 * WebView must not apply the same insets again, and the root asks for its insets once attached.
 */
public final class Api35Helper {
    private Api35Helper() {
    }

    public static void applyRootInsetsFix(View root) {
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                view.requestApplyInsets();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    public static void applyWebInsetsFix(View webView) {
        webView.setOnApplyWindowInsetsListener((view, insets) -> WindowInsets.CONSUMED);
    }
}
