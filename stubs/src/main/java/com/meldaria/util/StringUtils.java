// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * String helpers for fixed-width and delimited fiscal files. padl/padr/pad only pad: a value longer
 * than the width is kept whole (callers cut with copy/right/substring where they need to).
 */
public class StringUtils {

	private static final Locale PT_BR = new Locale("pt", "BR");

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Null, or blank text. */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	public static boolean isEmpty(int value) {
		return value == 0;
	}

	public static boolean isNotEmpty(int value) {
		return value != 0;
	}

	public static String getEmptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String getNullAsEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String getNullAsEmpty(Object value) {
		return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	public static String getNullAsEmpty(long value) {
		return String.valueOf(value);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** Text with every occurrence of oldText replaced; null stays null. */
	public static String replaceString(String text, String oldText, String newText) {
		return org.apache.commons.lang.StringUtils.replace(text, oldText, newText);
	}

	public static void replaceString(String oldText, String newText, StringBuffer buf) {
		replaceString(oldText, newText, buf, true);
	}

	/** Replaces oldText by newText in buf: every occurrence when all is true, else the first. */
	public static void replaceString(String oldText, String newText, StringBuffer buf, boolean all) {
		int from = 0;
		int pos;
		while ((pos = buf.indexOf(oldText, from)) >= 0) {
			buf.replace(pos, pos + oldText.length(), newText);
			from = pos + newText.length();
			if (!all) {
				break;
			}
		}
	}

	/** Accented letters become plain ones (ç becomes c); null stays null. */
	public static String replaceAccentuatedChars(String s) {
		return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public static String replicate(String s, int times) {
		return org.apache.commons.lang.StringUtils.repeat(s, Math.max(times, 0));
	}

	public static String right(String s, int len) {
		return s == null ? null : org.apache.commons.lang.StringUtils.right(s, len);
	}

	/** count characters from the 1-based position start (below 1 counts as 1), without padding. */
	public static String copySemPadr(String s, int start, int count) {
		if (s == null || count <= 0) {
			return "";
		}
		int begin = Math.max(start, 1) - 1;
		if (begin >= s.length()) {
			return "";
		}
		return s.substring(begin, Math.min(s.length(), begin + count));
	}

	/** As SQL SUBSTR: count characters from the 1-based position start (below 1 counts as 1). */
	public static String substr(String s, int start, int count) {
		return copySemPadr(s, start, count);
	}

	/** As copySemPadr, right-padded with blanks to count characters. */
	public static String copy(String s, int start, int count) {
		return padr(copySemPadr(s, start, count), count);
	}

	public static String copy(Object value, int start, int count) {
		return copy(value == null ? null : getNullAsEmpty(value), start, count);
	}

	public static String padl(String s, int len, char c) {
		return org.apache.commons.lang.StringUtils.leftPad(getNullAsEmpty(s), len, c);
	}

	public static String padl(String s, int len) {
		return padl(s, len, ' ');
	}

	public static String padl(Object value, int len, char c) {
		return padl(value == null ? null : getNullAsEmpty(value), len, c);
	}

	public static String padl(Object value, int len) {
		return padl(value, len, ' ');
	}

	public static String padl(long value, int len, char c) {
		return padl(String.valueOf(value), len, c);
	}

	public static String padr(String s, int len, char c) {
		return org.apache.commons.lang.StringUtils.rightPad(getNullAsEmpty(s), len, c);
	}

	public static String padr(String s, int len) {
		return padr(s, len, ' ');
	}

	public static String padr(String s, int len, String pad) {
		return org.apache.commons.lang.StringUtils.rightPad(getNullAsEmpty(s), len, pad);
	}

	public static String padr(Object value, int len, char c) {
		return padr(value == null ? null : getNullAsEmpty(value), len, c);
	}

	public static String padr(long value, int len, char c) {
		return padr(String.valueOf(value), len, c);
	}

	public static String pad(String s, int len) {
		return padr(s, len);
	}

	/** Left-pads with zeros; null gives only zeros. */
	public static String stringZero(String s, int len) {
		return padl(trim(s), len, '0');
	}

	/** With truncate set, a value wider than len keeps its rightmost len characters. */
	public static String stringZero(String s, int len, boolean truncate) {
		String result = stringZero(s, len);
		return truncate ? right(result, len) : result;
	}

	public static String stringZero(Object value, int len) {
		return stringZero(value == null ? null : getNullAsEmpty(value), len);
	}

	public static String stringZero(Object value, int len, boolean truncate) {
		return stringZero(value == null ? null : getNullAsEmpty(value), len, truncate);
	}

	public static String stringZero(long value, int len) {
		return stringZero(String.valueOf(value), len);
	}

	public static String stringZero(long value, int len, boolean truncate) {
		return stringZero(String.valueOf(value), len, truncate);
	}

	/** Formats with a DecimalFormat mask and Brazilian symbols (comma decimal), rounding half up; null counts as zero. */
	public static String formatNumeric(String mask, Object value) {
		DecimalFormat format = new DecimalFormat(mask, DecimalFormatSymbols.getInstance(PT_BR));
		format.setRoundingMode(RoundingMode.HALF_UP);
		BigDecimal number = value == null ? BigDecimal.ZERO
				: value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
		return format.format(number);
	}

	public static String formatNumeric(String mask, double value) {
		return formatNumeric(mask, BigDecimal.valueOf(value));
	}

	public static String formatNumeric(String mask, long value) {
		return formatNumeric(mask, BigDecimal.valueOf(value));
	}

	/** SimpleDateFormat pattern; null gives an empty string. */
	public static String formatTimestamp(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	/** Parses dd/MM/yyyy (as the requests send dates). */
	public static Date toDate(String s) throws Exception {
		return TimeUtils.parse(s);
	}

	public static String htmlScape(String s) {
		return StringEscapeUtils.escapeHtml(s);
	}

	/** Text of the resource beside the class (UTF-8), or null when it is missing. */
	public static String getResourceAsString(Class<?> base, String name) throws Exception {
		try (InputStream in = base.getResourceAsStream(name)) {
			return in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8.name());
		}
	}
}
