// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * BigDecimal helpers. Rounding is half up, as money is rounded; truncation drops the digits
 * (towards zero).
 */
public class BigDecimalUtil {

	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;

	public static final BigDecimal CEM_VALUE = BigDecimal.valueOf(100);

	/** For divisions whose quotient may not terminate. */
	public static final MathContext MATH_CTX = MathContext.DECIMAL128;

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	public static BigDecimal getRounded(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	public static BigDecimal getRounded(double value, int scale) {
		return getRounded(BigDecimal.valueOf(value), scale);
	}

	public static double getRoundedDouble(double value, int scale) {
		return getRounded(value, scale).doubleValue();
	}

	public static BigDecimal truncate(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.DOWN);
	}

	public static BigDecimal truncate(double value, int scale) {
		return truncate(BigDecimal.valueOf(value), scale);
	}

	/** Null or blank text gives null. */
	public static BigDecimal valueOf(String value) {
		return StringUtils.isEmpty(value) ? null : new BigDecimal(value.trim());
	}

	public static BigDecimal valueOf(double value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal valueOf(long value) {
		return BigDecimal.valueOf(value);
	}

	/** The text as a number, or def when it is blank or not a number. */
	public static BigDecimal strToBigDecimalDef(String value, BigDecimal def) {
		try {
			BigDecimal result = valueOf(value);
			return result == null ? def : result;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Brazilian money text with the given decimals, e.g. 1.234,50; null counts as zero. */
	public static String formatCurrency(BigDecimal value, int scale) {
		NumberFormat format = NumberFormat.getNumberInstance(new Locale("pt", "BR"));
		format.setMinimumFractionDigits(scale);
		format.setMaximumFractionDigits(scale);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(getValueOrZero(value));
	}
}
