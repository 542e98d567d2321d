package com.zaltevo.app;

import org.json.JSONObject;

import p1.p_2;

public final class NativePlaybackEvents {
	public static final NativePlaybackEvents INSTANCE = new NativePlaybackEvents();
	private static p_2 control;
	private static p_2 receiver;

	private NativePlaybackEvents() {
	}

	public final p_2 getControl() {
		return control;
	}

	public final p_2 getReceiver() {
		return receiver;
	}

	/**
	 * Events with a null name, or sent while no receiver is set, are silently dropped.
	 */
	public final void send(String event, JSONObject data) {
		if (event != null) {
			// Read once into a local so the null check and the call use the same receiver even if
			// it is replaced meanwhile.
			p_2 activeReceiver = receiver;
			if (activeReceiver != null) {
				activeReceiver.invoke(event, data);
			}
		}
	}

	public final void setControl(p_2 value) {
		control = value;
	}

	public final void setReceiver(p_2 value) {
		receiver = value;
	}
}
