/*
 * Checks the conversion of news dates into the long month-name form with a two-digit day. The
 * weekday and the time are optional, month names match in any case, full or short, and a one-digit
 * day is padded. Malformed input is expected to throw DateFormatException rather than return a
 * value.
 */
package org.obvario.pubs.acsmobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * The news dates that the date headers rest on.
 */
public class DateTimeUtilsTest {

    @Test
    public void acceptsDayMonthYearWithOrWithoutAWeekday() throws Exception {
        assertEquals("February 01, 2011", DateTimeUtils.convertCENDate("Tue, 01 feb 2011 10:00:00 GMT"));
        assertEquals("February 01, 2011", DateTimeUtils.convertCENDate("1 February 2011"));
        assertEquals("December 15, 2026", DateTimeUtils.convertCENDate("Tue, 15 Dec 2026 16:30:00 GMT"));
        // The instance method is expected to give the same result as the static one.
        assertEquals("February 01, 2011", new DateTimeUtils().convertDate("Tue, 01 Feb 2011 10:00:00 GMT"));
    }

    @Test
    public void refusesWhatIsNotSuchADate() {
        // Each string breaks one rule: null, no year, two commas, an empty weekday, a three-digit
        // day, day 32, a day that is not a number, an unknown month, a two-digit year, a year with
        // a letter, and a year out of range.
        for (String bad : new String[] {null, "01 feb", "a, b, 01 feb 2011", ", 01 feb 2011", "001 feb 2011",
                "32 feb 2011", "xx feb 2011", "01 fbr 2011", "01 feb 11 10:00", "01 feb 20x1", "01 feb 3001"}) {
            // The bad string is the assertion message, so a failure names the input that was
            // accepted.
            assertThrows(String.valueOf(bad), DateFormatException.class, () -> DateTimeUtils.convertCENDate(bad));
        }
    }
}
