// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers on epoch milliseconds and Timestamps, in the JVM's default time zone. Text dates are
 * read as dd/MM/yyyy, optionally followed by HH:mm or HH:mm:ss.
 */
public class TimeUtils {

	/** Period kind of getFinalPeriodo: the period runs to the end of the month. */
	private static final int PERIODO_MENSAL = 4;

	private static Calendar calendar(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	private static long dayStart(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Parses dd/MM/yyyy[ HH:mm[:ss]]; any other text, or a date that does not exist, throws NumberFormatException. */
	static Timestamp parse(String text) {
		String[] dateTime = text.trim().split("\\s+");
		String[] date = dateTime[0].split("/");
		String[] time = dateTime.length > 1 ? dateTime[1].split(":") : new String[0];
		try {
			if (date.length != 3 || dateTime.length > 2 || time.length > 3) {
				throw new IllegalArgumentException();
			}
			Calendar c = Calendar.getInstance();
			c.setLenient(false);
			c.clear();
			c.set(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]),
					time.length > 0 ? Integer.parseInt(time[0]) : 0, time.length > 1 ? Integer.parseInt(time[1]) : 0,
					time.length > 2 ? Integer.parseInt(time[2]) : 0);
			return new Timestamp(c.getTimeInMillis());
		} catch (IllegalArgumentException e) {
			throw new NumberFormatException("Data inválida: '" + text + "' (esperado dd/MM/yyyy ou dd/MM/yyyy HH:mm:ss)");
		}
	}

	/** Request date text (dd/MM/yyyy[ HH:mm:ss]) as a Timestamp; null or blank gives null. */
	public static Timestamp buildTimestamp(String text) {
		return StringUtils.isEmpty(text) ? null : parse(text);
	}

	public static Timestamp toTimestamp(String text, String pattern) throws Exception {
		return StringUtils.isEmpty(text) ? null : new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
	}

	/** The date day/month/year at midnight. */
	public static Timestamp buildData(int day, int month, int year) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return new Timestamp(c.getTimeInMillis());
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** Today at midnight. */
	public static long getToday() {
		return clearTime(System.currentTimeMillis());
	}

	public static long clearTime(long time) {
		return dayStart(calendar(time));
	}

	public static Timestamp clearTime(Timestamp time) {
		return time == null ? null : new Timestamp(clearTime(time.getTime()));
	}

	/** Sets the Calendar field (e.g. Calendar.MILLISECOND) to zero. */
	public static long clear(long time, int field) {
		return set(time, 0, field);
	}

	/** Sets the Calendar field to value. */
	public static long set(long time, int value, int field) {
		Calendar c = calendar(time);
		c.set(field, value);
		return c.getTimeInMillis();
	}

	/** Adds amount of the Calendar field (e.g. Calendar.DATE, Calendar.MONTH). */
	public static long add(long time, int amount, int field) {
		Calendar c = calendar(time);
		c.add(field, amount);
		return c.getTimeInMillis();
	}

	/** 23:59:59.999 of the day. */
	public static long getDayEnd(long time) {
		return add(clearTime(add(time, 1, Calendar.DATE)), -1, Calendar.MILLISECOND);
	}

	/** 23:59:59.000 of the day. */
	public static long getDayEndNotMillisecond(long time) {
		return clear(getDayEnd(time), Calendar.MILLISECOND);
	}

	/** The first day of the month at midnight. */
	public static long getMonthStart(long time) {
		Calendar c = calendar(time);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return dayStart(c);
	}

	public static long getNextMonthStart(long time) {
		return add(getMonthStart(time), 1, Calendar.MONTH);
	}

	/** The last day of the month at midnight. */
	public static long getMonthEnd(long time) {
		return add(getNextMonthStart(time), -1, Calendar.DATE);
	}

	/** The last millisecond of the month. */
	public static long getMonthEndMax(long time) {
		return getNextMonthStart(time) - 1;
	}

	/** The last day (at midnight) of the period of the given kind that starts at start: PERIODO_MENSAL runs to the month end. */
	public static Timestamp getFinalPeriodo(Timestamp start, int kind) {
		if (kind != PERIODO_MENSAL) {
			throw new IllegalArgumentException("Tipo de período não suportado: " + kind);
		}
		return new Timestamp(getMonthEnd(start.getTime()));
	}

	public static int getDayOfMonth(Date date) {
		return calendar(date.getTime()).get(Calendar.DAY_OF_MONTH);
	}

	/** yyyyMM as a number, e.g. 202403. */
	public static int getYearMonth(Date date) {
		Calendar c = calendar(date.getTime());
		return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
	}

	/** -1, 0 or 1 as the first date (the day only) is before, on or after the second. */
	public static int compareOnlyDates(Date first, Date second) {
		return Long.signum(clearTime(first.getTime()) - clearTime(second.getTime()));
	}

	/** The day of date with the time of day of time. */
	public static Timestamp concatDateAndTime(Timestamp date, Timestamp time) {
		return new Timestamp(clearTime(date.getTime()) + time.getTime() - clearTime(time.getTime()));
	}

	/** The time of day as the number HHmmss, e.g. 143005. */
	public static BigDecimal timestamp2BigDecimal(Timestamp time) {
		return new BigDecimal(new SimpleDateFormat("HHmmss").format(time));
	}

	/** A duration as HH:mm:ss; hours go past 24 when needed. */
	public static String milisegundos2HHmmss(long millis) {
		long seconds = millis / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public static String formataDDMMYYYY(Date date) {
		return date == null ? null : new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	public static String formataDDMMYY(Date date) {
		return date == null ? null : new SimpleDateFormat("dd/MM/yy").format(date);
	}
}
