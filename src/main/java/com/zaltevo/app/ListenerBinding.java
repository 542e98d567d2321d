/*
 * Ties a SwipeRefreshLayout pull gesture to MainActivity, giving tactile feedback and then asking
 * the activity's WebView to reload.
 */
package com.zaltevo.app;

import android.view.HapticFeedbackConstants;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Holds the layout and the activity; a pull reloads the activity's page.
 */
public final class ListenerBinding implements SwipeRefreshLayout.OnRefreshListener {
    public final SwipeRefreshLayout layout;
    public final MainActivity activity;

    public ListenerBinding(SwipeRefreshLayout layout, MainActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public void onRefresh() {
        // The clock-tick feedback is requested on the layout view before reload() is called.
        layout.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        activity.getWebView().reload();
    }
}
