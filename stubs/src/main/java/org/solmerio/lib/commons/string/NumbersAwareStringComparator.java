// Stand-in for the host engine's org.solmerio.lib.commons.string.NumbersAwareStringComparator (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.string;

import java.math.BigInteger;
import java.util.Comparator;

/** Compares strings so that runs of digits compare by their numeric value ("a2" before "a10"). */
public class NumbersAwareStringComparator implements Comparator<String> {

	/** The instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	@Override
	public int compare(String first, String second) {
		int i = 0;
		int j = 0;
		while (i < first.length() && j < second.length()) {
			char a = first.charAt(i);
			char b = second.charAt(j);
			if (Character.isDigit(a) && Character.isDigit(b)) {
				int endA = endOfDigits(first, i);
				int endB = endOfDigits(second, j);
				int result = new BigInteger(first.substring(i, endA)).compareTo(new BigInteger(second.substring(j, endB)));
				if (result != 0) {
					return result;
				}
				i = endA;
				j = endB;
			} else {
				if (a != b) {
					return Character.compare(a, b);
				}
				i++;
				j++;
			}
		}
		int result = Integer.compare(first.length() - i, second.length() - j);
		if (result != 0) {
			return result;
		}
		return first.compareTo(second);
	}

	/** Returns the index after the run of digits starting at the index. */
	private static int endOfDigits(String text, int start) {
		int end = start;
		while (end < text.length() && Character.isDigit(text.charAt(end))) {
			end++;
		}
		return end;
	}
}
