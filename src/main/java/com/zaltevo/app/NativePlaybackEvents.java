/*
 * Keeps two function slots in static fields, so they are shared by every caller of the single
 * INSTANCE. send() passes named events with JSON data to receiver, while control is only stored
 * and returned.
 */
package com.zaltevo.app;

import org.json.JSONObject;

import kotlin.jvm.functions.Function2;

public final class NativePlaybackEvents {
	public static final NativePlaybackEvents INSTANCE = new NativePlaybackEvents();
	private static Function2 control;
	private static Function2 receiver;

	private NativePlaybackEvents() {
	}

	public final Function2 getControl() {
		return control;
	}

	public final Function2 getReceiver() {
		return receiver;
	}

	/**
	 * The event is dropped without notice if its name is null or no receiver is set.
	 */
	public final void send(String event, JSONObject data) {
		if (event != null) {
			Function2 activeReceiver = receiver;
			if (activeReceiver != null) {
				activeReceiver.invoke(event, data);
			}
		}
	}

	public final void setControl(Function2 value) {
		control = value;
	}

	public final void setReceiver(Function2 value) {
		receiver = value;
	}
}
