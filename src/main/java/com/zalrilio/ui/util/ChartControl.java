/*
 * Contract between MarketControlManager and a chart or news view. The getters tell the manager
 * what to request: product, period, chart type, option bits and locale. The set and on methods
 * hand results and state changes back to the view. The request id is stored by the view when the
 * manager assigns it.
 */
package com.zalrilio.ui.util;

import com.zalrilio.chart2.ChartSeries;
import com.zalrilio.chart2.SymbolEntry;
import com.zalrilio.chart2.Bar;

import java.util.List;

/**
 * A view fed by MarketControlManager: a chart (secondary view, chart series) or a news list
 * (primary view, news history and stories). Each view gets its request id when it is added.
 */
public interface ChartControl {
	public int getRequestId();

	public void setRequestId(int requestId);

	public int getProductId();

	public int getPeriod();

	public int getChartType();

	public long getRequestOptions();

	public String getLocale();

	public void setMessage(String message);

	public void setSymbolEntry(SymbolEntry entry);

	public void setChartSeries(boolean reset, ChartSeries series);

	public void setHistory(boolean reset, boolean prepend, List<Bar> list);

	public void updateTickers(List<Bar> list);

	public void onDisconnected();

	public void onChartFailed();

	public void onChartReady();

	public void showLoading();

	public void onHistoryFinished();

	public void onHistoryFailed();
}
