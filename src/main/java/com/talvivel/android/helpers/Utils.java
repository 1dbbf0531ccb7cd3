/*
 * Static helpers that check the device API level and validate email addresses, person names and
 * phone numbers.
 */
package com.talvivel.android.helpers;

import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	
	// private constructor: so it can't be instantiated
	private Utils() {}

	// Check if the device is running the specified version or greater.
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
	
	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;		
	}
	
	public static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	/**
	 * A name is valid when it is non-empty and contains no digit and none of the listed
	 * punctuation. "Mary Ann" passes, while "O'Neil", "Ann-Marie" and "Ann2" fail. Letters from
	 * any script and spaces are allowed.
	 */
	public static boolean isValidName(CharSequence target) {
		boolean bRet = false;
        if (!TextUtils.isEmpty(target)) {
        	String m_regex="(.*)"
					        +"([0-9~`!@#\\$%\\^&*\\(\\)_\\-\\+=\\{\\}\\[\\]\\|\\:;<>,\\.\\?/\"'])"
					        +"(.*)";
			Pattern m_pattern = Pattern.compile(m_regex);
			Matcher m_matcher = m_pattern.matcher(target);
			if (!m_matcher.matches()) {
				bRet = true;
			}
        }       
        return bRet;
	}
	
	public static boolean isValidPhoneNumber(String target) {
		Phonenumber.PhoneNumber number;
		try {
			// A number with no country code is read as a US number, while one starting with "+"
			// keeps its own code. isValidNumber then checks it against the library's numbering
			// metadata.
			number = PhoneNumberUtil.getInstance().parse(target, "US");
		} catch (NumberParseException e) {
			return false;
		}
		return PhoneNumberUtil.getInstance().isValidNumber(number);
	}
	
}
