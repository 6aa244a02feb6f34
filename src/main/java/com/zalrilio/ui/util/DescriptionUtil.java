/*
 * Builds the tenor label of an option from duration, unit code and period count, translating the
 * unit through Localizer only when localized is true.
 */
package com.zalrilio.ui.util;

import com.zalrilio.localization.Localizer;

/**
 * Period (tenor) text of an option, as the position rows show it: a PRI (option type 11) reads
 * duration, unit and period count, e.g. "3MX2"; other types read duration and unit, e.g. "3M".
 */
public class DescriptionUtil {
	public static String formatPeriod(int optionType, int period, int periodDuration, String durationType,
			boolean localized) {
		String unit = localized ? Localizer.lookup(durationType) : durationType;
		if (optionType == 11)
			return String.format("%d%sX%d", periodDuration, unit, period);
		// For every type other than 11, the period argument is not used.
		return String.format("%d%s", periodDuration, unit);
	}
}
