/*
 * Decodes %uXXXX and %XX escapes into chars and copies everything else unchanged, including a %
 * that is not followed by valid hex.
 */
package com.prinotix.utils;

/**
 * JavaScript escape() 的逆操作 (unescape): %XX 与 %uXXXX
 */
public class JSEscape {

	public static String unescape(String src) {
		StringBuilder sb = new StringBuilder(src.length());
		int i = 0;
		int len = src.length();
		while (i < len) {
			char c = src.charAt(i);
			if (c == '%') {
				// i + 5 < len ensures four digits follow "%u"; "%u0041" becomes 'A'. A shorter
				// tail falls through to the two-digit check.
				if (i + 5 < len && src.charAt(i + 1) == 'u' && isHex(src, i + 2, 4)) {
					sb.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				}
				if (i + 2 < len && isHex(src, i + 1, 2)) {
					// Each %XX becomes one char from 0 to 255; bytes are not combined, so "%C3%A9"
					// gives two chars, not one UTF-8 character.
					sb.append((char) Integer.parseInt(src.substring(i + 1, i + 3), 16));
					i += 3;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int start, int count) {
		for (int k = start; k < start + count; k++) {
			char c = s.charAt(k);
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')))
				return false;
		}
		return true;
	}
}
