package com.zaltevo.app;

import U0.j_2;
import U0.l_2;

/**
 * Only holds the listener and the activity; it defines no behaviour itself.
 */
public final class ListenerBinding implements j_2 {
    public final l_2 listener;
    public final MainActivity activity;

    public ListenerBinding(l_2 listener, MainActivity activity) {
        this.listener = listener;
        this.activity = activity;
    }
}
