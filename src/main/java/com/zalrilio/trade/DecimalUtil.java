/*
 * Static helpers that round BigDecimal values to a number of decimal places, or to tens, hundreds
 * and so on when precision is negative, and format them as currency, percent or fixed-decimal
 * strings. formatCurrency and formatPercent cut digits toward zero through truncate, while
 * formatFixed rounds with a mode the caller chooses. All three take their symbols from the default
 * locale and force ',' as the grouping separator. formatFixed always uses '.' as the decimal
 * separator; the other two use it only when grouping.
 */
package com.zalrilio.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DecimalUtil {

	/**
	 * amount is the target scale, rounded half up, so 2.345 at 2 becomes 2.35.
	 */
	public static BigDecimal roundHalfUp(BigDecimal decimal, int amount) {
		return decimal.setScale(amount, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Mode 0 rounds up (CEILING), mode 1 rounds down (FLOOR) and mode 4 rounds half up; any other
	 * mode returns the value unchanged. For precision 2 and mode 0, 1.234 becomes 123.4, then 124,
	 * then 1.24. Division by a power of ten always ends exactly, so divide without a MathContext
	 * does not throw here.
	 */
	public static BigDecimal roundToDigits(BigDecimal decimal, int precision, int mode) {
		if (precision >= 0) {
			int precisionDec = (int) Math.pow(10.0D, precision);
			switch (mode) {
			case 0:
				decimal = (decimal
						.multiply(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()))
						.setScale(0, RoundingMode.CEILING))
								.divide(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()));
				break;
			case 1:
				decimal = (decimal
						.multiply(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()))
						.setScale(0, RoundingMode.FLOOR))
								.divide(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()));
				break;
			case 4:
				decimal = decimal.setScale(precision, BigDecimal.ROUND_HALF_UP);
			}
		} else {
			// A negative precision divides first and multiplies back, so 1234 at precision -2 with
			// mode 1 becomes 12.34, then 12, then 1200.
			int precisionDec = (int) Math.pow(10.0D, -precision);
			switch (mode) {
			case 0:
				decimal = (decimal
						.divide(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()))
						.setScale(0, RoundingMode.CEILING))
								.multiply(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()));
				break;
			case 1:
				decimal = (decimal
						.divide(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()))
						.setScale(0, RoundingMode.FLOOR))
								.multiply(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()));
				break;
			case 4:
				// Scale mode 4 is BigDecimal.ROUND_HALF_UP, which matches the positive branch.
				decimal = (decimal.divide(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()))
						.setScale(0, 4))
								.multiply(new BigDecimal(new StringBuilder(String.valueOf(precisionDec)).toString()));
			}
		}
		return decimal;
	}

	/**
	 * Mode 1 is ROUND_DOWN, so extra digits are dropped toward zero: -2.789 at 2 becomes -2.78.
	 */
	public static BigDecimal truncate(BigDecimal decimal, int precision) {
		return decimal.setScale(precision, 1);
	}

	/**
	 * A null value prints as zero, and exactly precision fraction digits are shown. With grouping,
	 * 1234.567 at precision 2 gives "1,234.56". Without grouping, the decimal separator comes from
	 * the default locale.
	 */
	public static String formatCurrency(String currencySymbol, BigDecimal value, int precision, boolean group) {
		if (value == null)
			value = new BigDecimal("0");
		Locale locale = Locale.getDefault();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		symbols.setGroupingSeparator(',');
		String pattern;
		if (group) {
			pattern = "#,##0.##";
			symbols.setDecimalSeparator('.');
		} else {
			pattern = "##0.##";
		}
		DecimalFormat df = new DecimalFormat(pattern, symbols);
		df.setMaximumFractionDigits(precision);
		df.setMinimumFractionDigits(precision);
		df.setNegativePrefix("-");
		symbols.setCurrencySymbol(currencySymbol);
		return df.format(truncate(value, precision));
	}

	/**
	 * Appends '%' without multiplying by 100, so 12.345 at precision 1 gives "12.3%". Unlike
	 * formatCurrency, a null value is not replaced with zero.
	 */
	public static String formatPercent(BigDecimal value, int precision, boolean group) {
		Locale locale = Locale.getDefault();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		symbols.setGroupingSeparator(',');
		String pattern;
		if (group) {
			pattern = "#,##0.##";
			symbols.setDecimalSeparator('.');
		} else {
			pattern = "##0.##";
		}
		DecimalFormat df = new DecimalFormat(pattern, symbols);
		df.setMaximumFractionDigits(precision);
		df.setMinimumFractionDigits(precision);
		df.setNegativePrefix("-");
		return df.format(truncate(value, precision)) + '%';
	}

	/**
	 * The min and max fraction digits override the chosen pattern, so counts above 7 still show
	 * numberOfDecimal digits. roundingModel is a BigDecimal rounding-mode constant applied by
	 * setScale, so 2.675 with 2 and 4 gives "2.68".
	 */
	public static String formatFixed(BigDecimal value, int numberOfDecimal, int roundingModel) {
		Locale locale = Locale.getDefault();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		symbols.setDecimalSeparator('.');
		String pattern;
		switch (numberOfDecimal) {
		case 0:
			pattern = "0";
			break;
		case 1:
			pattern = "0.0";
			break;
		case 2:
			pattern = "0.00";
			break;
		case 3:
			pattern = "0.000";
			break;
		case 4:
			pattern = "0.0000";
			break;
		case 5:
			pattern = "0.00000";
			break;
		case 6:
			pattern = "0.000000";
			break;
		case 7:
			pattern = "0.0000000";
			break;
		default:
			pattern = "0.00";
		}

		DecimalFormat df = new DecimalFormat(pattern, symbols);
		df.setMaximumFractionDigits(numberOfDecimal);
		df.setMinimumFractionDigits(numberOfDecimal);
		df.setNegativePrefix("-");
		return df.format(value.setScale(numberOfDecimal, roundingModel));
	}
}
