package app.felica;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A day (time of day cleared) kept in a Calendar. add passes the Calendar field number on, so
 * month ends move the Calendar way: Jan 31 plus one month gives Feb 28 or 29.
 */
public class DateValue implements Comparable<DateValue> {
	private Calendar cal = Calendar.getInstance();

	public DateValue(Date date) {
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	// yyyyMMdd
	public DateValue(String date) {
		cal.clear();
		cal.set(Integer.parseInt(date.substring(0, 4)),
				Integer.parseInt(date.substring(4, 6)) - 1,
				Integer.parseInt(date.substring(6, 8)));
	}

	// field is a Calendar field: 1 year, 2 month, 6 day
	public void add(int field, int amount) {
		cal.add(field, amount);
	}

	public void setDay(int day) {
		cal.set(Calendar.DATE, day);
	}

	public void setYear(int year) {
		cal.set(Calendar.YEAR, year);
	}

	public int getYear() {
		return cal.get(Calendar.YEAR);
	}

	// 1 to 12
	public int getMonth() {
		return cal.get(Calendar.MONTH) + 1;
	}

	public String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.JAPAN).format(cal.getTime());
	}

	public DateValue copy() {
		return new DateValue(cal.getTime());
	}

	@Override
	public DateValue clone() {
		return copy();
	}

	public int compareTo(DateValue other) {
		return cal.compareTo(other.cal);
	}

	public boolean isSameDate(DateValue other) {
		return compareTo(other) == 0;
	}
}
