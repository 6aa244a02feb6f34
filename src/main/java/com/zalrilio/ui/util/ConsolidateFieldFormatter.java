/*
 * Turns an FxOptionTrade or OrderRecord into the strings shown in position rows. Words are
 * translated through AppContext, numbers are formatted with DecimalUtil or UiHelper, and dates
 * with DateFormats.dateTimeFormat. The option type is read from getDecimals; 12 marks a short
 * binary and changes both the side text and the tenor. Each method reads the record afresh and
 * keeps no state, so one formatter can serve many rows.
 */
package com.zalrilio.ui.util;

import com.zalrilio.AppContext;
import com.zalrilio.client.base.FxOptionTrade;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.trade.OrderRecord;

import java.util.Date;

/**
 * Field texts of an option or binary record (open trade or history order) for the detail and list
 * rows, as the position adapters build them. A missing value gives null, which the rows show as
 * N/A or blank.
 */
public class ConsolidateFieldFormatter {
	private final AppContext context;

	public ConsolidateFieldFormatter(AppContext context) {
		this.context = context;
	}

	public String formatTicketNo(FxOptionTrade t) {
		return t.getSequence() == null ? context.translate("N/A") : t.getSequence().toString();
	}

	/**
	 * "Open Buy", "Settle Sell", ... followed by Call/Put for option and binary types (8, 12, and
	 * 2 with order type 8).
	 */
	public String formatSide(FxOptionTrade t) {
		Integer optionType = t.getDecimals();
		boolean typed = optionType != null
				&& (optionType.intValue() == 8 || optionType.intValue() == 12
						|| (optionType.intValue() == 2 && t.getSellCount() == 8));
		StringBuilder side = new StringBuilder();
		// Worked cases: type 8, open, style 0 gives "Open Buy" plus the option type; type 12,
		// style 1 gives "Sell" plus the option type with no Open/Settle; type 5 gives just "Buy"
		// or "Sell"; a null type gives Open/Settle and the side but no option type.
		if (optionType == null || typed && optionType.intValue() != 12)
			side.append(context.translate(t.isOpen() || t.isPending() || t.isSettled() ? "Open" : "Settle")).append(' ');
		side.append(context.translate(t.getStyle() != null && t.getStyle().intValue() == 1 ? "Sell" : "Buy"));
		if (typed && t.getOptionType() != null)
			side.append(' ').append(context.translate(t.getOptionType()));
		return side.toString();
	}

	public String formatOpenDate(FxOptionTrade t) {
		// The server's combined SL/TP setting picks which timestamp the trade reports as its open
		// time.
		return formatDateTime(t.getTimestamp(AppContext.getServerConfig().isCombinedSLTPOrder()));
	}

	/**
	 * Short binary (12) reads its seconds, e.g. "30s"; other types their period, e.g. "3M".
	 */
	public String formatTenor(FxOptionTrade t) {
		if (t.getDecimals() != null && t.getDecimals().intValue() == 12)
			return t.getTenorUnitsLabel();
		// A null option type is passed as 0.
		return DescriptionUtil.formatPeriod(t.getDecimals() == null ? 0 : t.getDecimals().intValue(), t.getTenor(),
				t.getTenorDays(), t.getTypeName(), true);
	}

	public String formatExpiryTime(FxOptionTrade t) {
		return formatDateTime(t.getStartTime());
	}

	public String formatStrike(FxOptionTrade t) {
		// The strike is cut to the record's return-rate decimal count.
		return t.getStrikeValue() == null ? null : DecimalUtil.truncate(t.getStrikeValue(), t.getReturnRateDecimals()).toString();
	}

	public String formatTargetReturn(FxOptionTrade t) {
		// Formats the adjusted strike as a percentage at the return-rate decimal count.
		return t.getAdjustedStrike() == null ? null : DecimalUtil.formatPercent(t.getAdjustedStrike(), t.getReturnRateDecimals(), true);
	}

	public String formatOpenPremium(FxOptionTrade t) {
		return UiHelper.formatDecimal(t.getPremium());
	}

	public String formatStatus(FxOptionTrade t) {
		// The status text is itself a translation key.
		return t.getStatusText() == null ? null : context.translate(t.getStatusText());
	}

	/**
	 * The invested amount of a PRI order.
	 */
	public String formatQuantity(OrderRecord o) {
		return o.getInterest() == null ? null : DecimalUtil.truncate(o.getInterest(), o.getReturnRateDecimals()).toString();
	}

	/**
	 * The premium of an option order.
	 */
	public String formatRate(OrderRecord o) {
		return UiHelper.formatDecimal(o.getPremium());
	}

	private String formatDateTime(Date date) {
		// Null dates stay null so the row can show its own blank.
		return date == null ? null : DateFormats.dateTimeFormat.format(date);
	}
}
