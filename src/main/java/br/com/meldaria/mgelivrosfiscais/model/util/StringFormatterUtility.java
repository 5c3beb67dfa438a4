/*
 * Formats fixed-width text and numbers for line-oriented output, writing to an optional Appendable
 * and reporting the text through return values or writes. The Appendable passed to a constructor
 * is the shared sink: the instance methods append to it directly or through a Formatter bound to
 * it. A write failure does not propagate; it is stored and read later with getLastIoException. One
 * DecimalFormat is shared, and each numeric addZeroLeft call resets its digit limits, so the
 * output of formatNumberAndAppend depends on the last such call. The static methods take their own
 * Appendable or return Strings and keep no state.
 */
package br.com.meldaria.mgelivrosfiscais.model.util;

import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Formatter;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class StringFormatterUtility {
	private final Locale locale;
	/**
	 * Null after the no-argument constructor; addSpaceRight and format write through it.
	 */
	private Formatter formatter;
	/**
	 * Shared by all number methods; setNumberFormatSizes overwrites its digit limits on each
	 * numeric addZeroLeft call.
	 */
	private NumberFormat numberFormat;
	private Appendable appendable;
	private String lineSeparator;
	/**
	 * Holds only the most recent write failure and is never cleared, so a caller that checks after
	 * a batch of writes sees the last error, if any.
	 */
	private IOException ioException;



	/**
	 * Leaves appendable and formatter null, so only the methods that return a String are usable;
	 * the two numeric addZeroLeft methods skip the write when appendable is null.
	 */
	public StringFormatterUtility() {
		locale = new Locale("pt", "BR");
		initCommonServices(locale);
	}

	public StringFormatterUtility(Appendable appendable) {
		locale = new Locale("pt", "BR");
		formatter = new Formatter(appendable, locale);
		this.appendable = appendable;
		initCommonServices(locale);
	}

	public StringFormatterUtility(Appendable appendable, Locale locale) {
		this.locale = locale;
		this.formatter = new Formatter(appendable, locale);
		this.appendable = appendable;
		initCommonServices(locale);
	}

	private void initCommonServices(Locale locale) {
		lineSeparator = System.getProperty("line.separator");
		DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(locale);
		// Forces '.' as the decimal separator whatever the locale, so pt-BR output reads 3.50
		// rather than 3,50.
		formatSymbols.setDecimalSeparator('.');
		numberFormat = new DecimalFormat("0.00", formatSymbols);
	}



	public String addZeroLeft(long number, int size) {
		setNumberFormatSizes(size, 0);
		String nro = String.valueOf(number);
		// When the digits outnumber size, the first size characters are kept, so 123456 with size
		// 4 becomes 1234; shorter values are zero-padded by the formatter, so 42 with size 5 gives
		// 00042.
		if ((nro.length() - 1) >= size) {
			nro = nro.substring(0, size);
		}
		String result = numberFormat.format(Long.valueOf(nro));
		if (appendable != null) {
			try {
				appendable.append(result);
			}
			catch (IOException e) {
				ioException = e;
			}
		}
		return result;
	}

	public String addZeroLeft(double number, int size, int precision) {
		// One position is kept for the '.' separator: 3.5 with size 8 and precision 2 gets 5
		// integer digits and prints 00003.50, and DecimalFormat drops the leading integer digits
		// beyond that limit.
		setNumberFormatSizes(size - precision - 1, precision);
		String result = numberFormat.format(number);
		if (appendable != null) {
			try {
				appendable.append(result);
			}
			catch (IOException e) {
				ioException = e;
			}
		}
		return result;
	}

	/**
	 * Writes through the static version to this instance's appendable; the padded text is not
	 * returned.
	 */
	public void addZeroLeft(String value, int size) {
		try {
			addZeroLeft(appendable, value, size);
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	public void append(char c) {
		try {
			appendable.append(c);
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	public void append(String str) {
		try {
			appendable.append(str);
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	public void appendPiperRight(String str) {
		try {
			appendable.append(str);
			appendPiper();
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	public void appendPiperLeft(String str) {
		try {
			appendPiper();
			appendable.append(str);
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	public void appendPiper() {
		try {
			appendable.append("|");
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	public void appendPointRight(String str) {
		try {
			appendable.append(str);
			appendPoint();
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	public void appendPointLeft(String str) {
		try {
			appendPoint();
			appendable.append(str);
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	private void appendPoint() {
		try {
			appendable.append(".");
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	/**
	 * Left-pads with '0' up to size, so "12" with size 5 gives 00012, and null gives size zeros.
	 */
	public static Appendable addZeroLeft(Appendable appendable, String value, int size) throws IOException {
		// Padding counts the trimmed length, but the value is appended untrimmed, so " 7" with
		// size 3 gives "00 7".
		int strSize = value != null ? value.trim().length() : 0;
		if (strSize < size) {
			for (; strSize < size; strSize++) {
				appendable.append('0');
			}

			if (value != null) {
				appendable.append(value);
			}
		}
		else {
			// A value already at least size long is cut to its first size characters.
			appendable.append(truncateString(value, size));
		}

		return appendable;
	}

	public static String addZeroLeftString(String value, int size) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		addZeroLeft(stringBuilder, value, size);
		return stringBuilder.toString();
	}


	public void addSpaceRight(String value, int size) {
		value = truncateString(value, size);
		// After truncation, %-Ns left-justifies and pads with spaces, so "AB" with size 4 gives
		// "AB  " and the field is exactly size characters wide.
		formatter.format("%-" + size + "s", value);
		if (formatter.ioException() != null) {
			ioException = formatter.ioException();
		}
	}

	/**
	 * Does not truncate, so a longer value comes back whole; a null value is formatted as the text
	 * null.
	 */
	public static String addStringSpaceRight(String value, int size) {
		return String.format("%-" + size + "s", value);
	}

	public void format(String format, Object... args) {
		formatter.format(format, args);
		if (formatter.ioException() != null) {
			ioException = formatter.ioException();
		}
	}

	public void addNewLine() {
		try {
			appendable.append(lineSeparator);
		}
		catch (IOException e) {
			ioException = e;
		}
	}

	public String getNewLine() {
		return lineSeparator;
	}

	public Appendable getApplendable() {
		return appendable;
	}



	/**
	 * A null value becomes an empty string, and a longer one keeps its first size characters.
	 */
	private static String truncateString(String value, int size) {
		if (value != null) {
			if (value.length() > size) {
				return value.substring(0, size);
			}
		}
		else {
			value = "";
		}
		return value;
	}

	private void setNumberFormatSizes(int integer, int fraction) {
		numberFormat.setMaximumIntegerDigits(integer);
		numberFormat.setMinimumIntegerDigits(integer);
		numberFormat.setMaximumFractionDigits(fraction);
		numberFormat.setMinimumFractionDigits(fraction);
	}

	/**
	 * Keeps only the characters 0 to 9, in order, so "(11) 9-8" yields 1198; input with no digits
	 * yields "0" rather than an empty string.
	 */
	public static String nroPuro(String valor) throws Exception {
		String strValor = "";
		for (int i = 0; i < valor.length(); i++) {
			char c = valor.charAt(i);
			switch (c) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9': {
					strValor = strValor + c;
					break;
				}
			}
		}
		return strValor.isEmpty() ? "0" : strValor;
	}

	public static String prepararTelefone(String telefone, int size) throws Exception {
		// Empty input yields size zeros. Otherwise the result joins a 3-digit zero-padded area
		// code with the number digits, which are padded and cut to 8, or to 9 when size is 13 and
		// matches the input length.
		if (StringUtils.getEmptyAsNull(telefone) == null) { return StringUtils.replicate("0", size); }


		String strDDD;
		String strTelefone;
		if (telefone.contains(" ")) {
			telefone = telefone.replace(" ", "");
			strDDD = nroPuro(StringUtils.copy(telefone, 1, 2));
			strDDD = StringUtils.padl(strDDD, 3, '0');
			if (size != 13) {
				strTelefone = nroPuro(StringUtils.copy(telefone, 5, 8));
				strTelefone = StringUtils.padl(strTelefone, 8, '0');
				strTelefone = StringUtils.right(strTelefone, 8);
			}
			else {
				if (size != telefone.length()) {
					strTelefone = nroPuro(StringUtils.copy(telefone, 3, 10));
				}
				else {
					strTelefone = nroPuro(StringUtils.copy(telefone, 5, 9));
					strTelefone = StringUtils.padl(strTelefone, 9, '0');
					strTelefone = StringUtils.right(strTelefone, 9);
				}
			}
		}
		else {
			strDDD = nroPuro(StringUtils.copy(telefone, 3, 3));
			strDDD = StringUtils.padl(strDDD, 3, '0');
			if (size != 13) {
				strTelefone = nroPuro(StringUtils.copy(telefone, 5, 8));
				strTelefone = StringUtils.padl(strTelefone, 8, '0');
				strTelefone = StringUtils.right(strTelefone, 8);
			}
			else {
				if (size != telefone.length()) {
					strTelefone = nroPuro(StringUtils.copy(telefone, 5, 8));
					strTelefone = StringUtils.padl(strTelefone, 8, '0');
					strTelefone = StringUtils.right(strTelefone, 8);
				}
				else {
					strTelefone = nroPuro(StringUtils.copy(telefone, 6, 11));
				}
			}
		}
		return strDDD.toString() + strTelefone.toString();
	}

	public static Appendable appendPiper(Appendable appendable) throws IOException {
		return appendable.append("|");
	}

	public static Appendable appendPiperRight(Appendable appendable, String str) throws Exception {
		appendable.append(str);
		return appendPiper(appendable);
	}

	public static Appendable appendPiperLeft(Appendable appendable, String str) throws Exception {
		appendable = appendPiper(appendable);
		return appendable.append(str);
	}

	/**
	 * The IOException from the first append reaches the caller, while addNewLine still records its
	 * own failure in ioException.
	 */
	public void appendNewLineAfter(String str) throws IOException {
		appendable.append(str);
		addNewLine();
	}

	public void formatNumberAndAppend(Double number) {
		// Uses the digit limits from the last numeric addZeroLeft call, or the plain 0.00 pattern
		// if none has run yet.
		String result = numberFormat.format(number);
		append(result);
	}



	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * Reflection-based, so every field, including the appendable and the stored IOException, takes
	 * part in equality and in hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	public IOException getLastIoException() {
		return ioException;
	}
}
