package main;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import unnamed.AuthManager;
import unnamed.SHA1Digest;
import unnamed.XmlElement;

/**
 * Static helper utilities: date formatting, phone number normalization, Base64
 * encoding, XML SOAP fault detection, and hashing.
 *
 * No instance state.
 */
public final class TextUtil {
	/**
	 * Standard Base64 index table: values 0 to 63 map to A to Z, a to z, 0 to 9, '+', '/'.
	 */
	private static char[] base64Alphabet;

	/**
	 * Builds the standard Base64 alphabet ('A'-'Z' + 'a'-'z' + '0'-'9' + '+' +
	 * '/').
	 */
	static {
		base64Alphabet = new char[64];
		int index = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			base64Alphabet[index++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			base64Alphabet[index++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			base64Alphabet[index++] = c;
		}
		base64Alphabet[index++] = '+';
		base64Alphabet[index] = '/';
	}

	/**
	 * Prints a computed amount derived from a hardcoded phrase and a fixed secret
	 * string.
	 */
	public static void printAmount() {
		String phrase = "PHRASE_PLACEHOLDER";
		String secret = "SECRET_PLACEHOLDER";
		byte[] phraseBytes = (phrase + secret).getBytes();

		SHA1Digest digest = new SHA1Digest();
		// The digest output is written into a 20-byte buffer.
		byte[] hash = new byte[20];
		digest.update(phraseBytes, 0, phraseBytes.length);
		digest.digest(hash, 0);

		int amount = 100;
		for (int i = 0; i < hash.length; i++) {
			// Java's % keeps the sign of the byte, so each term lies between -30 and 30. The total
			// therefore stays between 100 - 600 and 100 + 600.
			amount += (hash[i] % 31);
		}
		System.out.println("amount=" + amount);
	}

	/**
	 * Parses an ISO-style UTC date-time string ("yyyy-MM-dd HH:mm:ss") and returns a
	 * localized display string.
	 *
	 * @param dateStr UTC date-time string in "yyyy-MM-dd HH:mm:ss" format, or null
	 * @return formatted date-time string, or null if dateStr is null
	 */
	public static String formatUtcDateTime(String dateStr) {
		// Fixed character positions are used and the separator characters are never checked. A
		// string shorter than 19 characters throws StringIndexOutOfBoundsException.
		if (dateStr == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(0, 4)));
		// Calendar months are zero-based. For example, "2023-07-04 ..." gives 07 - 1 = 6.
		cal.set(Calendar.MONTH, Integer.parseInt(dateStr.substring(5, 7)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateStr.substring(8, 10)));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStr.substring(11, 13)));
		cal.set(Calendar.MINUTE, Integer.parseInt(dateStr.substring(14, 16)));
		cal.set(Calendar.SECOND, Integer.parseInt(dateStr.substring(17, 19)));
		// Milliseconds are never set, so they keep the current time's value. The result is
		// formatted in the default time zone, so the UTC input is shown as local time.
		return formatDate(cal.getTime(), true);
	}

	/**
	 * Parses a compact UTC date-time string ("yyyyMMdd HH:mm:ss") and returns a
	 * localized display string.
	 *
	 * @param dateStr compact UTC date-time string, or null
	 * @return formatted date-time string, or null if dateStr is null
	 */
	public static String formatCompactUtcDateTime(String dateStr) {
		if (dateStr == null) {
			return null;
		}
		// Compact form, for example "20230704 13:05:09": the date takes positions 0 to 8, then a
		// space, then the time at 9 to 17.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(0, 4)));
		cal.set(Calendar.MONTH, Integer.parseInt(dateStr.substring(4, 6)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateStr.substring(6, 8)));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStr.substring(9, 11)));
		cal.set(Calendar.MINUTE, Integer.parseInt(dateStr.substring(12, 14)));
		cal.set(Calendar.SECOND, Integer.parseInt(dateStr.substring(15, 17)));
		return formatDate(cal.getTime(), true);
	}

	/**
	 * Parses a "yyyy-MM-dd" date string into a {@link Date}; the time of day is
	 * left as the current one.
	 *
	 * @param dateStr date string in "yyyy-MM-dd" format, or null
	 * @return the parsed {@link Date}, or null if dateStr is null
	 */
	public static Date parseDate(String dateStr) {
		if (dateStr == null) {
			return null;
		}
		// Uses the default time zone. Hour, minute, second and millisecond keep the current time.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(0, 4)));
		cal.set(Calendar.MONTH, Integer.parseInt(dateStr.substring(5, 7)) - 1);
		cal.set(Calendar.DATE, Integer.parseInt(dateStr.substring(8, 10)));
		return cal.getTime();
	}

	/**
	 * Formats a {@link Date} to a zero-padded display string.
	 *
	 * @param date        the date to format
	 * @param includeTime if true, output is "MM-dd HH:mm"; if false, "yyyy-MM-dd"
	 * @return formatted date string
	 */
	public static String formatDate(Date date, boolean includeTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Months are padded to two digits, for example July gives 6 + 1 = 7, shown as "07".
		String month = cal.get(Calendar.MONTH) + 1 >= 10 ? String.valueOf(cal.get(Calendar.MONTH) + 1)
				: "0" + String.valueOf(cal.get(Calendar.MONTH) + 1);
		String day = cal.get(Calendar.DATE) >= 10 ? String.valueOf(cal.get(Calendar.DATE))
				: "0" + String.valueOf(cal.get(Calendar.DATE));

		if (includeTime) {
			String hour = cal.get(Calendar.HOUR_OF_DAY) >= 10 ? String.valueOf(cal.get(Calendar.HOUR_OF_DAY))
					: "0" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			String minute = cal.get(Calendar.MINUTE) >= 10 ? String.valueOf(cal.get(Calendar.MINUTE))
					: "0" + String.valueOf(cal.get(Calendar.MINUTE));
			// The year is left out when the time is included.
			return month + "-" + day + " " + hour + ":" + minute;
		}
		return cal.get(Calendar.YEAR) + "-" + month + "-" + day;
	}

	/**
	 * Formats a {@link Date} as a "HH:mm:ss" time string.
	 *
	 * @param date the date to format
	 * @return time string in HH:mm:ss format
	 */
	public static String formatTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String hour = cal.get(Calendar.HOUR_OF_DAY) >= 10 ? String.valueOf(cal.get(Calendar.HOUR_OF_DAY))
				: "0" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		String minute = cal.get(Calendar.MINUTE) >= 10 ? String.valueOf(cal.get(Calendar.MINUTE))
				: "0" + String.valueOf(cal.get(Calendar.MINUTE));
		String second = cal.get(Calendar.SECOND) >= 10 ? String.valueOf(cal.get(Calendar.SECOND))
				: "0" + String.valueOf(cal.get(Calendar.SECOND));
		return hour + ":" + minute + ":" + second;
	}

	/**
	 * Strips formatting characters from a phone number and converts it to a plain
	 * digit string.
	 *
	 * Removes: '(' , ')' , '-' , ' ' , '+'. If "ext" is found after the first
	 * character, truncates the string at that position. A leading "89" has its "8"
	 * replaced by "7".
	 *
	 * @param phone raw phone number string
	 * @return normalized number string
	 */
	public static String normalizePhoneNumber(String phone) {
		String result = phone;
		result = replaceAllOccurrences(result, "(", "");
		result = replaceAllOccurrences(result, ")", "");
		result = replaceAllOccurrences(result, "-", "");
		result = replaceAllOccurrences(result, " ", "");
		result = replaceAllOccurrences(result, "+", "");

		// A match at position 0 is not truncated; only a match at position 1 or later is.
		if (result.indexOf("ext") > 0) {
			result = result.substring(0, result.indexOf("ext"));
		}
		// The check runs after the '+' is stripped. For example, "8 (912) 345" becomes "8912345"
		// and then "7912345".
		if (result.indexOf("89") == 0) {
			result = "7" + result.substring(1, result.length());
		}
		// trim only removes characters other than spaces, since spaces were already stripped
		// above.
		return result.trim();
	}

	/**
	 * Replaces all occurrences of a search string within the source string.
	 *
	 * @param source      source string to modify
	 * @param search      substring to find and replace
	 * @param replacement string to replace each occurrence with
	 * @return new string with all occurrences replaced
	 */
	public static String replaceAllOccurrences(String source, String search, String replacement) {
		StringBuffer sb = new StringBuffer();
		// An empty search string loops forever: indexOf("", lastPos) keeps matching at the same
		// position.
		int pos = source.indexOf(search);
		int lastPos = 0;
		int searchLen = search.length();

		while (pos != -1) {
			sb.append(source.substring(lastPos, pos)).append(replacement);
			lastPos = pos + searchLen;
			pos = source.indexOf(search, lastPos);
		}
		sb.append(source.substring(lastPos, source.length()));
		return sb.toString();
	}

	/**
	 * Encodes a byte array as a Base64 string using the standard alphabet with
	 * padding.
	 *
	 * @param data byte array to encode
	 * @return Base64-encoded string
	 */
	public static String encodeBase64(byte[] data) {
		int byteCount = data.length;
		// This is the number of significant Base64 characters before padding. For 4 bytes it is
		// (16 + 2) / 3 = 6. The buffer holds 8, so the last 2 become '='.
		int outputLength = ((byteCount << 2) + 2) / 3;
		char[] buffer = new char[((byteCount + 2) / 3) << 2];
		int i = 0;
		int j = 0;

		while (i < byteCount) {
			int byte1 = data[i++] & 0xff;
			// Missing trailing bytes are taken as zero. Their output characters are turned into
			// '=' by the outputLength check.
			int byte2 = (i < byteCount) ? data[i++] & 0xff : 0;
			int byte3 = (i < byteCount) ? data[i++] & 0xff : 0;
			int bit6_4 = byte1 >>> 2;
			int bit6_3 = ((byte1 & 3) << 4) | (byte2 >>> 4);
			int bit6_2 = ((byte2 & 15) << 2) | (byte3 >>> 6);
			int bit6_1 = byte3 & 63;
			buffer[j++] = base64Alphabet[bit6_4];
			buffer[j++] = base64Alphabet[bit6_3];
			// Only the last two characters of a group can be padding. The first two are always
			// real data.
			buffer[j] = j < outputLength ? base64Alphabet[bit6_2] : '=';
			j++;
			buffer[j] = j < outputLength ? base64Alphabet[bit6_1] : '=';
			j++;
		}
		return new String(buffer);
	}

	/**
	 * Formats a {@link Date} as an ISO 8601 date-time string "yyyy-MM-dd'T'HH:mm:ss"
	 * using the default timezone.
	 *
	 * @param date the date to format
	 * @return ISO-formatted string, or null on error
	 */
	public static String formatIsoDateTime(Date date) {
		String result = null;
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(date);
			String month = (cal.get(Calendar.MONTH) + 1) >= 10 ? String.valueOf(cal.get(Calendar.MONTH) + 1)
					: "0" + String.valueOf(cal.get(Calendar.MONTH) + 1);
			String day = cal.get(Calendar.DATE) >= 10 ? String.valueOf(cal.get(Calendar.DATE))
					: "0" + String.valueOf(cal.get(Calendar.DATE));
			String hour = cal.get(Calendar.HOUR_OF_DAY) >= 10 ? String.valueOf(cal.get(Calendar.HOUR_OF_DAY))
					: "0" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			String minute = cal.get(Calendar.MINUTE) >= 10 ? String.valueOf(cal.get(Calendar.MINUTE))
					: "0" + String.valueOf(cal.get(Calendar.MINUTE));
			// Seconds are always written as "00". The result is null only if an exception was
			// swallowed, for example a null date.
			result = cal.get(Calendar.YEAR) + "-" + month + "-" + day + "T" + hour + ":" + minute + ":00";
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Checks an XML response element: if it has no child with the given key, the
	 * SOAP fault is read instead.
	 *
	 * Throws an exception (with a descriptive message) if the fault cannot be read
	 * or its code is not a known re-auth condition. Returns true if the fault code
	 * indicates session expiry (caller must re-authenticate), unless the session
	 * was just refreshed: then it throws. Returns false if no fault is present.
	 *
	 * @param response XmlElement from the SOAP response
	 * @param key      the root element key name to look for
	 * @return true if a re-auth condition was detected, false if response is clean
	 */
	public static boolean checkSoapFault(XmlElement response, String key) {
		try {
			String errorCode = null;
			String errorMessage = null;
			// A session fault in the first reply after a refresh is final: the fresh key was refused too.
			boolean retried = AuthManager.refreshed;
			AuthManager.refreshed = false;

			try {
				// When the expected child is present, no fault is checked at all.
				if (response.getChild(key) != null) {
					return false;
				}

				// A fault with detail/code uses code and message. Otherwise soap:Fault/faultcode
				// is used, and errorMessage stays null.
				if (response.getChild("soap:Fault").getChild("detail") != null
						&& response.getChild("soap:Fault").getChild("detail").getChild("code") != null) {
					errorCode = response.getChild("soap:Fault").getChild("detail").getChild("code").getText().trim();
					errorMessage = response.getChild("soap:Fault").getChild("detail").getChild("message").getText().trim();
				} else {
					if (response.getChild("soap:Fault").getChild("faultcode") == null) {
						throw new Exception("bad XML");
					}
					errorCode = response.getChild("soap:Fault").getChild("faultcode").getText().trim();
				}
			} catch (Throwable throwable) {
				// Every parse failure, including NullPointerException from a missing element, is
				// wrapped with the same prefix.
				throw new Exception("initialization error -10 " + throwable.getMessage());
			}

			if (errorCode != null) {
				// Only these two codes count as session expiry, and not twice in a row. Any other code throws,
				// with the message text first and the code in brackets.
				if (!retried && (errorCode.equals("SESSION_KEY_EXPIRED") || errorCode.equals("SESSION_KEY_NOT_FOUND"))) {
					return true;
				}
				throw new Exception(errorMessage + " [" + errorCode + "]");
			}
			return false;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Computes a digest of the input string and returns it in the requested format.
	 *
	 * @param input  string to hash
	 * @param format output format: "base64" returns a Base64 string; "bin" returns a
	 *               raw byte string; any other value returns null
	 * @return hashed result in the requested format
	 */
	public static String digest(String input, String format) {
		byte[] inputBytes = input.getBytes();
		byte[] hash = new byte[20];
		String result = null;
		try {
			SHA1Digest digest = new SHA1Digest();
			// If hashing fails, the buffer stays all zeros and is still encoded.
			hash = new byte[20];
			digest.update(inputBytes, 0, inputBytes.length);
			digest.digest(hash, 0);
		} catch (Exception e) {
		}
		if (format.equals("base64")) {
			result = encodeBase64(hash);
		}
		if (format.equals("bin")) {
			// The "bin" result decodes the raw bytes with the default charset, so it may not map
			// back to the same 20 bytes.
			result = new String(hash);
		}
		return result;
	}

	// rethrows a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
