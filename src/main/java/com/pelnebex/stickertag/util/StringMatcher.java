/*
 * Returns true when pattern occurs as a contiguous substring of text; null input gives false and
 * an empty pattern gives true.
 */
package com.pelnebex.stickertag.util;

public class StringMatcher {

	public static boolean match(String text, String pattern) {
		boolean isPartialMatch = false;

		if (text != null && pattern != null && pattern.length() <= text.length()) {
			int j = 0, i = 0;
			while (i < text.length() && j < pattern.length()) {
				if (pattern.charAt(j) == text.charAt(i)) {
					i++;
					j++;
				} else {
					if (j > 0) {
						// On a mismatch, the scan restarts one character after where the partial
						// match began; for example, "ab" in "aab" mismatches at i=1, resets i to
						// 1, and then matches.
						i = i - j + 1;
						j = 0;
					} else
						i++;
				}
			}
			if (j == pattern.length()) {
				isPartialMatch = true;
			}
		}
		return isPartialMatch;
	}
}
