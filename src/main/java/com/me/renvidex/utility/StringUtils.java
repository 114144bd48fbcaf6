package com.me.renvidex.utility;

import java.util.regex.Pattern;

public class StringUtils {
	private static final Pattern LETTERS_AND_DIGITS = Pattern.compile("^[A-Za-z0-9]+$");

	/**
	 * The password screens call this on each new password and show "passward_can_not_input" when
	 * it fails: true when the text holds only ASCII letters and digits (what a phone keypad and the
	 * account server accept), false for an empty text or any other character.
	 */
	public static boolean isLettersAndDigits(String text) {
		if (text == null) {
			return false;
		}
		return LETTERS_AND_DIGITS.matcher(text).matches();
	}
}
