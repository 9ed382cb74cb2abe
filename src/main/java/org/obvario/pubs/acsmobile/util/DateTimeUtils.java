package org.obvario.pubs.acsmobile.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class DateTimeUtils {
	
	/**
	 * Keys are lowercase three-letter and full month names, and both map to the capitalised full
	 * name.
	 */
	private static Map<String, String> months = new HashMap<String, String>(12);
	
	static {
		months.put("jan", "January");
		months.put("feb", "February");
		months.put("mar", "March");		
		months.put("apr", "April");
		months.put("may", "May");
		months.put("jun", "June");
		months.put("jul", "July");
		months.put("aug", "August");
		months.put("sep", "September");
		months.put("oct", "October");
		months.put("nov", "November");
		months.put("dec", "December");
		// CEN
		months.put("january","January");
		months.put("february","February");
		months.put("march","March");		
		months.put("april","April");
		months.put("may","May");
		months.put("june","June");
		months.put("july","July");
		months.put("august","August");
		months.put("september","September");
		months.put("october","October");
		months.put("november","November");
		months.put("december","December");
	}
	
	
	/**
	 * Only the largest whole unit is reported, truncated: 90,000,000 ms gives "1 days ago" and
	 * 3,600,000 ms gives "1 hours ago". Under one second, or negative input, gives an empty
	 * string.
	 */
	public static String getAgo(long ms) {
		long v = ms / (1000 * 60 * 60 * 24);
		
		if (v > 0) {
			return v + " days ago";
		} else {
			v = ms / (1000 * 60 * 60);
			if (v > 0) {
				return v + " hours ago";
			} else {
				v = ms / (1000 * 60);
				if (v > 0) {
					return v + " minutes ago";
				} else {
					v = ms /1000; 
					if (v > 0) {
						return v + " seconds ago";
					} else {
						return "";
					}
				}
			}
		}
	}

	public static String milliSecondsToDate(long timeMilliseconds) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. Output
		// uses the default time zone, e.g. "02/01/2011 03:05PM".
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mma");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMilliseconds);
		return formatter.format(calendar.getTime());
	}

	public String convertDate(String headerDate) {
		// This reads fixed positions of a header date such as "Tue, 01 Feb 2011 ...": day at 5-6,
		// month at 8-10, year at 12-15. The month is lowercased to match the map keys.
		if (headerDate != null && headerDate.length() >= 16) {
			String day = headerDate.substring(5,7);
			String month = headerDate.substring(8,11).toLowerCase();
			String year = headerDate.substring(12,16);
			return months.get(month) + " " + day + ", " + year;
		} else {
			return "";
		}
	}
	
	/**
	 * Format and validate CEN dates of the following forms:
	 * 01 feb 2011
	 * 01 February 2011
	 * optionally preceded by a day of week and a comma (e.g. Tue, 01 feb 2011)
	 * 
	 * The return format is: mmmm dd, yyyy (i.e., February 01, 2011)
	 * 
	 * @param cenDate
	 * @return date in the format specified above
	 * @throws DateFormatException
	 */
	public static String convertCENDate(final String cenDate) throws DateFormatException {
		if (cenDate == null) {
			throw new DateFormatException("cenDate may not be null");
		}
		
		if (cenDate.length() < 10) {
			throw new DateFormatException("cenDate must be at least 10 characters");
		}
		
		// At most one comma is allowed. Text before it is taken as the weekday and is only checked
		// to be non-empty.
		String[] tokens = cenDate.split(",");
		String dateString = null;
		if (tokens.length == 1) {
			// does not contain comma(s)
			dateString = tokens[0];
		} else if (tokens.length != 2) {
			// date cannot have more than one comma
			throw new DateFormatException("invalid date: '" + cenDate + "'");
		} else {
			// day of week is present in first token
			if (tokens[0].length() == 0) throw new DateFormatException("invalid date: '" + cenDate + "'");
			dateString = tokens[1];
		}
		
		// This is checked before trimming, so surrounding spaces count toward the 10 characters.
		if (dateString.length() < 10) {
			throw new DateFormatException("invalid date: '" + cenDate + "'");
		}
		
		// trim white space
		dateString = dateString.trim();
		
		StringTokenizer st = new StringTokenizer(dateString, " ");
		if (!st.hasMoreTokens()) {
			throw new DateFormatException("invalid date: '" + cenDate + "': no token found for day");
		}
		String dayString = st.nextToken();
		if (dayString.length() > 2) {
			// Day should have no more than two bytes
			throw new DateFormatException("invalid date: '" + cenDate + "': day contains more than two digits: " + dayString);
		}
		try {
			int day = Integer.parseInt(dayString);
			if (day > 31) {
				throw new DateFormatException("invalid date: '" + cenDate + "': day may not be greater than 31");
			}
		} catch(NumberFormatException e) {
			throw new DateFormatException("invalid date: '" + cenDate + "': day is not numeric: " + dayString);
		}
		// The day is padded to two digits, so "1 feb 2011" becomes "February 01, 2011".
		if (dayString.length() == 1) {
			dayString = "0" + dayString;
		}
		
		// validate month
		if (!st.hasMoreTokens()) {
			throw new DateFormatException("invalid date: '" + cenDate + "': no token found for month");
		}
		String monString = st.nextToken();
		if (monString != null) {
			// The month is lowercased so "Feb" and "FEBRUARY" match the map keys.
			monString = monString.toLowerCase();
		}
		String monthName = months.get(monString);
		if (monthName == null) {
			throw new DateFormatException("invalid date: '" + cenDate + "': invalid month: " + monString);
		}
		
		// validate year
		if (!st.hasMoreTokens()) {
			throw new DateFormatException("invalid date: '" + cenDate + "': no token found for year");
		}
		String yearStr = st.nextToken();
		// The year must be exactly four characters, numeric and no greater than 3000. Tokens after
		// the year are ignored.
		if (yearStr.length() != 4) {
			throw new DateFormatException("invalid date: '" + cenDate + "': year must contain 4 digits: " + yearStr);
		}
		try {
			int year = Integer.parseInt(yearStr);
			if (year > 3000) {
				throw new DateFormatException("invalid date: '" + cenDate + "': invalid year: " + yearStr);
			}
		} catch(NumberFormatException e) {
			throw new DateFormatException("invalid date: '" + cenDate + "': year is not numeric: " + yearStr);
		}
		
		return monthName + " " + dayString + ", " + yearStr;
	}
}
