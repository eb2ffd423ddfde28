/*
 * Checks SNSStringUtil's helpers on the cases shown: plurals with counts 0, 1 and 5, array search
 * with null entries or a null array, one- and two-digit parsing, and date strings with and without
 * a time.
 */
package com.snsgame.slotscrush;

import static com.evsara.snsutils.SNSStringUtil.*;
import static org.junit.Assert.*;

import java.util.GregorianCalendar;

import org.junit.Test;

public class StringUtilTest {
	@Test
	public void pluralWords() {
		assertEquals("coins", getPluralWord("coin", 5));
		assertEquals("super boosters", getPluralWord("super booster", 0));
		assertEquals("coin", getPluralWord("coin", 1));
		assertEquals("coin2", getPluralWord("coin2", 5));
		assertEquals("COIN", getPluralWord("COIN", 5));
	}

	@Test
	public void arraysAndNumbers() {
		String[] a = { null, "b" };
		assertTrue(stringArrayExists(a, "b"));
		assertFalse(stringArrayExists(a, "c"));
		assertFalse(stringArrayExists(null, "b"));
		assertEquals(7, parseTwoDigitString("07"));
		assertEquals(7, parseTwoDigitString("7"));
		assertEquals(12, parseTwoDigitString("12"));
	}

	@Test
	public void datesFromStrings() {
		// GregorianCalendar counts months from 0, so 4 is May and 11 is December.
		assertEquals(new GregorianCalendar(2013, 4, 1, 8, 30, 15).getTime(), convertStringToDate("2013-05-01 08:30:15"));
		assertEquals(new GregorianCalendar(2013, 11, 9).getTime(), convertStringToDate("2013-12-09"));
		assertNull(convertStringToDate(""));
		assertNull(convertStringToDate("2013-05"));
	}
}
