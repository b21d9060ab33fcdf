/*
 * Reads the stored id once per process into a static field, creating and saving a random one on
 * first use, and every instance returns that same value.
 */
package com.tellenia.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random UUID per installation, kept in preferences so it stays the same across runs.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";
	private static UUID uuid;

	public DeviceUuidFactory(Context context) {
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				// Checked again under the lock so that two threads which both saw null don't each
				// make and store a different id.
				if (uuid == null) {
					SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id == null) {
						id = UUID.randomUUID().toString();
						prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
					}
					uuid = UUID.fromString(id);
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
