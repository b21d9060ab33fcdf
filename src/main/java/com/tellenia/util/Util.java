package com.tellenia.util;

import java.util.Locale;
import java.util.Map;

public class Util {
	// Text-size multipliers of the font size spinner; index 3 is the default size.
	private static final float[] FONT_SIZES = {0.7f, 0.8f, 0.9f, 1.0f, 1.2f, 1.4f, 1.6f};

	public static float getFontSettingFromSpinner(int index) {
		if (index < 0 || index >= FONT_SIZES.length) {
			return 1.0f;
		}
		return FONT_SIZES[index];
	}

	/**
	 * The device's language code, sent to the server as "lang".
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static void showMapParameter(Map<String, ?> params) {
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			ALog.d("param", entry.getKey() + " = " + entry.getValue());
		}
	}

	/**
	 * Pages count from 0, so page pageNo holds rows up to (pageNo + 1) * page_size.
	 */
	public static boolean isLastPage(int total_count, int pageNo, int page_size) {
		return (pageNo + 1) * page_size >= total_count;
	}
}
