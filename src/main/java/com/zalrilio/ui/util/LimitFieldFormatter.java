/*
 * Turns one FxOptionTrade into display strings, one method per detail row, and each returns null
 * when its source value is null. Amounts pass through DecimalUtil.truncate at the trade's
 * return-rate decimals. Dates use the shared DateFormats patterns. The status text goes through
 * the AppContext translator, which is the only use of the context held here.
 */
package com.zalrilio.ui.util;

import com.zalrilio.AppContext;
import com.zalrilio.client.base.FxOptionTrade;
import com.zalrilio.trade.DecimalUtil;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Field texts of a PRI (session option) record for the detail rows, as the PRI list rows build
 * them. A missing value gives null, which the rows show as N/A.
 */
public class LimitFieldFormatter {
	private final AppContext context;

	public LimitFieldFormatter(AppContext context) {
		this.context = context;
	}

	/**
	 * Duration, unit and session count, e.g. "3MX2".
	 */
	public String formatDuration(FxOptionTrade t) {
		// Always passes type 11, so the session count is appended, and the unit is localized.
		return DescriptionUtil.formatPeriod(11, t.getTenor(), t.getTenorDays(), t.getTypeName(), true);
	}

	public String formatTradeDay(FxOptionTrade t) {
		// Which timestamp is read depends on the server config's combined SLTP order flag.
		return formatDate(t.getTimestamp(AppContext.getServerConfig().isCombinedSLTPOrder()));
	}

	public String formatExpiryDay(FxOptionTrade t) {
		return formatDate(t.getStartTime());
	}

	public String formatUpperNtl(FxOptionTrade t) {
		return truncate(t.getHedgeAmount(), t.getReturnRateDecimals());
	}

	public String formatLowerNtl(FxOptionTrade t) {
		return truncate(t.getDelta(), t.getReturnRateDecimals());
	}

	public String formatTargetReturn(FxOptionTrade t) {
		return t.getAdjustedStrike() == null ? null : DecimalUtil.formatPercent(t.getAdjustedStrike(), t.getReturnRateDecimals(), true);
	}

	public String formatStatus(FxOptionTrade t) {
		return t.getStatusText() == null ? null : context.translate(t.getStatusText());
	}

	public String formatHitPrice(FxOptionTrade t) {
		// With no leg count, the value goes through UiHelper.formatDecimal; otherwise the leg
		// count is the number of decimals kept.
		return t.getLegCount() == null ? UiHelper.formatDecimal(t.getGamma()) : truncate(t.getGamma(), t.getLegCount().intValue());
	}

	public String formatHitTime(FxOptionTrade t) {
		return t.getEndTime() == null ? null : DateFormats.dateTimeFormat.format(t.getEndTime());
	}

	public String formatInterestReceived(FxOptionTrade t) {
		return UiHelper.formatDecimal(t.getNotionalAmount());
	}

	public String formatInvestAmount(FxOptionTrade t) {
		return truncate(t.getInterest(), t.getReturnRateDecimals());
	}

	private String truncate(BigDecimal value, int decimals) {
		return value == null ? null : DecimalUtil.truncate(value, decimals).toString();
	}

	private String formatDate(Date date) {
		return date == null ? null : DateFormats.dateFormat.format(date);
	}
}
