/*
 * Shows every field of one order as a localized two-column list of labels and values. The order
 * comes from the launching Intent. onCreate reads the serialized extras and picks a builder.
 * buildOrderFields handles trade and order records, and buildPositionFields handles pending limit
 * and settle orders. Each builder chooses a label array and turns each value into a row through
 * createFieldRow. The rows feed a SimpleAdapter that colors negative values. The builders must set
 * the shared `decimals` field before adding any rows, because createFieldRow scales every
 * BigDecimal with it.
 */
package com.zalrilio.position;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.trade.LimitSettleOrder;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.trade.LimitOpenOrder;
import com.zalrilio.trade.OrderRecord;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.client.base.FxLimitOrder;
import com.zalrilio.client.base.FxOptionTrade;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.ConsolidateFieldFormatter;
import com.zalrilio.ui.util.DateFormats;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.LimitFieldFormatter;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class PositionDetail extends BaseActivity2
{
	/**
	 * Cached from getAppContext() in onCreate; the builders read login state and app state through
	 * it.
	 */
	private AppContext appContext;
	/**
	 * Order extra read in onCreate; when present it takes priority over limitOrder.
	 */
	private FxOptionTrade consolidateOrder;
	private FxLimitOrder limitOrder;
	/**
	 * Scale for BigDecimal values in createFieldRow, copied from the current record by whichever
	 * builder runs.
	 */
	private Integer decimals;

	private List<Map<String, String>> buildOrderFields(boolean isConsolidated)
	{
		// This is only the plain layout's default; the checks below can replace it with the
		// session or strategy labels.
		String[] labels = isConsolidated ? executedOrderLabels : closedOrderLabels;

		List<Map<String, String>> data;
		Object failValue;
		String failLabel;
		FxOptionTrade order = consolidateOrder;
		if(isConsolidated)
		{
			TradeRecord trade = (TradeRecord)order;
			// Set before any createFieldRow call, so BigDecimal fields such as lot size and open
			// price are scaled to this trade's decimals.
			decimals = trade.getDecimals2();
			boolean strategy = trade.isSettled();
			boolean option = trade.isAdjusted();
			// When both flags are true, isAdjusted wins and the session layout is used.
			if(option)
			{
				labels = optionSessionLabels;
			}
			else if(strategy)
			{
				labels = strategyLabels;
			}

			// A primary partner whose login is not active never sees the client code. labels[0] is
			// then skipped, every other row keeps its label index, and the list is sized one
			// smaller.
			if(AppContext.isPrimaryPartner() && !appContext.getLoginInfo().getActive())
				data = new ArrayList<Map<String, String>>(labels.length - 1);
			else
			{
				data = new ArrayList<Map<String, String>>(labels.length);
				data.add(createFieldRow(labels[0], trade.getClientCode()));
			}

			if(option)
			{
				LimitFieldFormatter formatter = new LimitFieldFormatter(appContext);
				data.add(createFieldRow(labels[1], trade.getProductName()));
				data.add(createFieldRow(labels[2], formatter.formatDuration(trade)));
				data.add(createFieldRow(labels[3], trade.getInvestId()));
				data.add(createFieldRow(labels[4], trade.getInvestSeq()));
				data.add(createFieldRow(labels[5], formatter.formatTradeDay(trade)));
				data.add(createFieldRow(labels[6], formatter.formatExpiryDay(trade)));
				data.add(createFieldRow(labels[7], formatter.formatUpperNtl(trade)));
				data.add(createFieldRow(labels[8], formatter.formatLowerNtl(trade)));
				data.add(createFieldRow(labels[9], formatter.formatTargetReturn(trade)));
				data.add(createFieldRow(labels[10], formatter.formatStatus(trade)));
				data.add(createFieldRow(labels[11], formatter.formatHitPrice(trade)));
				data.add(createFieldRow(labels[12], formatter.formatHitTime(trade)));
				data.add(createFieldRow(labels[13], formatter.formatInterestReceived(trade)));
				// Invest Amount is label 14 of 15, the last row in the session layout.
				failLabel = labels[14];
				failValue = formatter.formatInvestAmount(trade);
			}
			else if(strategy)
			{
				ConsolidateFieldFormatter formatter = new ConsolidateFieldFormatter(appContext);

				data.add(createFieldRow(labels[1], formatter.formatTicketNo(trade)));
				data.add(createFieldRow(labels[2], trade.getProductName()));
				data.add(createFieldRow(labels[3], formatter.formatSide(trade)));
				// The Lot Size slot shows the invest sequence only when getOptionType2() is 2 and
				// the sequence is non-null. Otherwise it shows an empty value, and because that
				// value is not null it does not become "N/A".
				data.add(createFieldRow(labels[4], trade.getOptionType2() == 2 && trade.getInvestSeq() != null ? trade.getInvestSeq().toString() : ""));
				data.add(createFieldRow(labels[5], localize(trade.getOptionType())));
				data.add(createFieldRow(labels[6], formatter.formatOpenDate(trade)));
				data.add(createFieldRow(labels[7], formatter.formatTenor(trade)));
				data.add(createFieldRow(labels[8], formatter.formatExpiryTime(trade)));
				data.add(createFieldRow(labels[9], formatter.formatStrike(trade)));
				data.add(createFieldRow(labels[10], formatter.formatTargetReturn(trade)));
				data.add(createFieldRow(labels[11], formatter.formatOpenPremium(trade)));
				// When the server allows only options with a premature penalty, the Floating P/L
				// row is left out and the strategy list has one row fewer than its labels.
				if(!AppContext.getServerConfig().isOptionOnlyWithPrematurePenalty())
					data.add(createFieldRow(labels[12], UiHelper.formatDecimal(trade.getFloatingPL())));
				data.add(createFieldRow(labels[13], formatter.formatStatus(trade)));
				failLabel = labels[14];
				failValue = localize(trade.getSettlementType());
			}
			else
			{
				data.add(createFieldRow(labels[1], trade.getBookId()));
				// A null processed time passes null through, and createFieldRow then shows the
				// localized "N/A".
				String dateVal = trade.getProcessedTime() != null ? DateFormats.dateTimeFormat.format(trade.getProcessedTime()) : null;
				data.add(createFieldRow(labels[2], dateVal));
				// orderTypeText maps the numeric code to Market, Limit, Option or an empty string.
				data.add(createFieldRow(labels[3], orderTypeText(trade.getOrderType())));

				data.add(createFieldRow(labels[4], trade.getProductName()));
				data.add(createFieldRow(labels[5], localize(DisplayFormat.formatSideLabel(trade.getSide2()))));
				data.add(createFieldRow(labels[6], trade.getSize()));

				// executedOrderLabels has eight entries, so Open Price at index 7 is the last row.
				failLabel = labels[7];
				failValue = trade.getOpenPrice();
			}
		}
		else
		{
			// This cast relies on onCreate sending every non-TradeRecord here.
			OrderRecord consolidate = (OrderRecord)order;
			decimals = consolidate.getDecimals3();
			boolean strategy = consolidate.isSettled();
			boolean option = consolidate.isAdjusted();
			if(option)
			{
				labels = limitSessionLabels;
			}
			else if(strategy)
			{
				labels = strategyPlLabels;
			}

			// Same rule as for trades: a primary partner with an inactive login gets no client
			// code row.
			boolean hideClientCode = AppContext.isPrimaryPartner() && !appContext.getLoginInfo().getActive();
			if(hideClientCode)
				data = new ArrayList<Map<String, String>>(labels.length - 1);
			else
			{
				data = new ArrayList<Map<String, String>>(labels.length);
				data.add(createFieldRow(labels[0], consolidate.getClientCode()));
			}

			if(option)
			{
				LimitFieldFormatter formatter = new LimitFieldFormatter(appContext);
				data.add(createFieldRow(labels[1], consolidate.getProductName()));
				data.add(createFieldRow(labels[2], consolidate.getComment()));
				data.add(createFieldRow(labels[3], consolidate.getQuantity()));
				data.add(createFieldRow(labels[4], consolidate.getLotSize()));
				data.add(createFieldRow(labels[5], formatter.formatTradeDay(consolidate)));
				data.add(createFieldRow(labels[6], formatter.formatExpiryDay(consolidate)));
				data.add(createFieldRow(labels[7], formatter.formatUpperNtl(consolidate)));
				data.add(createFieldRow(labels[8], formatter.formatLowerNtl(consolidate)));
				data.add(createFieldRow(labels[9], formatter.formatTargetReturn(consolidate)));
				data.add(createFieldRow(labels[10], formatter.formatStatus(consolidate)));
				data.add(createFieldRow(labels[11], formatter.formatHitPrice(consolidate)));
				data.add(createFieldRow(labels[12], formatter.formatHitTime(consolidate)));
				// The order P/L is a BigDecimal, so createFieldRow scales it with this record's
				// decimals3 value.
				data.add(createFieldRow(labels[13], consolidate.getOrderPL()));
				failLabel = labels[14];
				failValue = formatter.formatInvestAmount(consolidate);
			}
			else if(strategy)
			{
				ConsolidateFieldFormatter formatter = new ConsolidateFieldFormatter(appContext);

				data.add(createFieldRow(labels[1], formatter.formatTicketNo(consolidate)));
				data.add(createFieldRow(labels[2], consolidate.getProductName()));
				data.add(createFieldRow(labels[3], formatter.formatSide(consolidate)));
				data.add(createFieldRow(labels[4], consolidate.getLotSize()));
				data.add(createFieldRow(labels[5], localize(consolidate.getOptionType())));
				data.add(createFieldRow(labels[6], formatter.formatOpenDate(consolidate)));
				data.add(createFieldRow(labels[7], formatter.formatTenor(consolidate)));
				data.add(createFieldRow(labels[8], formatter.formatExpiryTime(consolidate)));
				data.add(createFieldRow(labels[9], formatter.formatStrike(consolidate)));
				data.add(createFieldRow(labels[10], formatter.formatTargetReturn(consolidate)));
				data.add(createFieldRow(labels[11], formatter.formatOpenPremium(consolidate)));
				data.add(createFieldRow(labels[12], UiHelper.formatDecimal(consolidate.getPL())));
				data.add(createFieldRow(labels[13], UiHelper.formatDecimal(consolidate.getOrderPL())));
				data.add(createFieldRow(labels[14], formatter.formatStatus(consolidate)));
				// strategyPlLabels has 16 entries because it shows both Close P/L and Order P/L,
				// so Delivery Type sits at index 15.
				failLabel = labels[15];
				failValue = localize(consolidate.getSettlementType());
			}
			else
			{
				data.add(createFieldRow(labels[1], consolidate.getOrderNumber()));

				String dateVal = consolidate.getProcessedTime() != null ? DateFormats.dateTimeFormat.format(consolidate.getProcessedTime()) : null;
				data.add(createFieldRow(labels[2], dateVal));
				data.add(createFieldRow(labels[3], orderTypeText(consolidate.getOrderType())));

				data.add(createFieldRow(labels[4], consolidate.getProductName()));
				// A closed order's side reads as a localized "Settle" followed by the localized
				// side, e.g. "Settle Buy".
				data.add(createFieldRow(labels[5], localize("Settle") + " " + localize(DisplayFormat.formatSideLabel(consolidate.getSide3()))));
				data.add(createFieldRow(labels[6], consolidate.getAmount()));

				data.add(createFieldRow(labels[7], consolidate.getRoundedPrice()));
				data.add(createFieldRow(labels[8], DisplayFormat.formatDateTime(consolidate.getOpenDate())));
				data.add(createFieldRow(labels[9], consolidate.getOpenPriceRounded()));

				failLabel = labels[10];

				// P/L is scaled to the agent's decimals here, not to the record's decimals3, and
				// is then formatted as an amount before it becomes the final row.
				BigDecimal pl = DisplayFormat.scaleOrNull(consolidate.getPL(), getAppContext().getState().getAgentInfo().getDecimals());
				failValue = DisplayFormat.formatAmount(pl);
			}
		}
		// Appends the final row that each branch held back.
		data.add(createFieldRow(failLabel, failValue));
		return data;
	}

	/**
	 * Builds rows for a pending limit order (isOpen true, cast to LimitOpenOrder) or a pending
	 * settle order (false, cast to LimitSettleOrder). With pending support on, open orders use the
	 * template with three extra rows: activated time and the two barriers.
	 */
	private List<Map<String, String>> buildPositionFields(boolean isOpen)
	{
		// A settle order always uses pendingSettleLabels; only an open order can switch to the
		// barrier template.
		String[] labelsTemplate = isOpen ? pendingOrderLabels : pendingSettleLabels;
		// Read from the ServerConfig singleton; it affects both the template and whether the three
		// barrier rows are added below.
		boolean isPending = ServerConfig.getInstance().isPendingEnabled();
		if(isOpen && isPending)
		{
			labelsTemplate = pendingOrderLabelsWithBarrier;
		}

		List<Map<String, String>> data;
		// Same client-code hiding rule as in buildOrderFields; the check is repeated in each
		// branch before labelsTemplate[0] is used.
		if(AppContext.isPrimaryPartner() && !appContext.getLoginInfo().getActive())
			data = new ArrayList<Map<String, String>>(labelsTemplate.length - 1);
		else
			data = new ArrayList<Map<String, String>>(labelsTemplate.length);

		if(isOpen)
		{
			LimitOpenOrder pendingOrder = (LimitOpenOrder)limitOrder;
			// Set before the first row so the sizes and prices below are scaled to this order's
			// decimals.
			decimals = pendingOrder.getDecimal();
			if(!AppContext.isPrimaryPartner() || appContext.getLoginInfo().getActive())
			{
				data.add(createFieldRow(labelsTemplate[0], pendingOrder.getClientCode()));
			}
			// A Timestamp creation time becomes a time string, and a Date becomes a date string,
			// in createFieldRow.
			data.add(createFieldRow(labelsTemplate[1], pendingOrder.getCreated()));

			data.add(createFieldRow(labelsTemplate[2], pendingOrder.getTicket()));

			// The order type code is turned into text with the app translator, not with
			// orderTypeText.
			data.add(createFieldRow(labelsTemplate[3], DateFormats.getOrderTypeText(getAppContext().getTranslator(), pendingOrder.getOrderType().getCode())));

			data.add(createFieldRow(labelsTemplate[4], pendingOrder.getProductName()));
			data.add(createFieldRow(labelsTemplate[5], localize(DisplayFormat.formatSideLabel(pendingOrder.getSide()))));

			// Lot Size is the original size, filled plus remaining. For example, 2 filled and 3
			// remaining show 5, scaled to `decimals`.
			data.add(createFieldRow(labelsTemplate[6], pendingOrder.getFilledSize().add(pendingOrder.getRemainSize())));
			data.add(createFieldRow(labelsTemplate[7], pendingOrder.getLimitPrice()));
			data.add(createFieldRow(labelsTemplate[8], pendingOrder.getFilledSize()));
			data.add(createFieldRow(labelsTemplate[9], pendingOrder.getRemainSize()));

			data.add(createFieldRow(labelsTemplate[10], pendingOrder.getStopPrice()));
			data.add(createFieldRow(labelsTemplate[11], pendingOrder.getStopLoss()));
			data.add(createFieldRow(labelsTemplate[12], pendingOrder.getTakeProfit()));
			// Without pending support this returns after the 13 rows that match
			// pendingOrderLabels, so the barrier indexes are read only from the 16-entry template.
			if(!isPending)
				return data;
			data.add(createFieldRow(labelsTemplate[13], pendingOrder.getActivated()));
			data.add(createFieldRow(labelsTemplate[14], pendingOrder.getUpperBarrier()));
			data.add(createFieldRow(labelsTemplate[15], pendingOrder.getLowerBarrier()));
		} else
		{
			LimitSettleOrder pendingOrder = (LimitSettleOrder)limitOrder;
			decimals = pendingOrder.getDecimal();
			if(!AppContext.isPrimaryPartner() || appContext.getLoginInfo().getActive())
			{
				data.add(createFieldRow(labelsTemplate[0], pendingOrder.getClientCode()));
			}
			data.add(createFieldRow(labelsTemplate[1], pendingOrder.getCreateTime()));
			data.add(createFieldRow(labelsTemplate[2], pendingOrder.getTicket()));
			// The settle type code is passed to the same text lookup that open orders use.
			data.add(createFieldRow(labelsTemplate[3], DateFormats.getOrderTypeText(getAppContext().getTranslator(), pendingOrder.getSettleType().getCode())));
			data.add(createFieldRow(labelsTemplate[4], pendingOrder.getProductName()));
			// Same "Settle" plus side wording as for closed orders.
			data.add(createFieldRow(labelsTemplate[5], localize("Settle") + " " + localize(DisplayFormat.formatSideLabel(pendingOrder.getSide()))));
			data.add(createFieldRow(labelsTemplate[6], pendingOrder.getFilledSize().add(pendingOrder.getRemainSize())));
			data.add(createFieldRow(labelsTemplate[7], pendingOrder.getLimitPrice()));
			data.add(createFieldRow(labelsTemplate[8], pendingOrder.getFilledSize()));
			data.add(createFieldRow(labelsTemplate[9], pendingOrder.getRemainSize()));
			data.add(createFieldRow(labelsTemplate[10], pendingOrder.getStopPrice()));

			// Looks up in app state the open order that this settle order will close; if nothing
			// is found, the result is null.
			OrderDetail order = appContext.getState().findOrder(pendingOrder.getOrderId());

			// The outstanding time goes through formatShortDate, so it reaches createFieldRow
			// already formatted.
			data.add(createFieldRow(labelsTemplate[11], DisplayFormat.formatShortDate(pendingOrder.getOutstandingTime())));
			// Shows the linked order's ticket with a "#" prefix, e.g. "#1234", or "N/A" when the
			// lookup found nothing.
			data.add(createFieldRow(labelsTemplate[12], order == null ? "N/A" : "#" + order.getTicketNumber()));
			// The row reads "<price> X <order size>", with the price scaled to this order's
			// decimals.
			data.add(createFieldRow(labelsTemplate[13], DisplayFormat.scaleOrNull(pendingOrder.getPrice(), pendingOrder.getDecimal())+ " X "+pendingOrder.getOrderSize()));
		}
		return data;
	}

	/**
	 * Builds one adapter row. The key "field" holds the localized label, and the key "value" holds
	 * the value's display text, with null becoming the localized "N/A".
	 */
	private Map<String, String> createFieldRow(String field, Object value)
	{
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("field", localize(field));

		// Timestamps and SQL Dates go through DisplayFormat. Any other non-BigDecimal value falls
		// through to its toString().
		if(value instanceof Timestamp)
		{
			value = DisplayFormat.formatTime((Timestamp)value);
		} else if(value instanceof Date)
		{
			value = DisplayFormat.formatDate((Date)value);
		} else if(value instanceof BigDecimal)
		{
			// The scale comes from the shared `decimals` field set by the running builder. A null
			// result from scaling becomes "N/A".
			value = DisplayFormat.scaleOrNull((BigDecimal)value, decimals);
			value = value == null ? localize("N/A") : value;
		}

		item.put("value", value == null ? localize("N/A") : value.toString());
		return item;
	}

	/**
	 * Codes 1–2 return "Market", 3–7 return "Limit" and 8 returns "Option", all localized. Null
	 * and every other code return an empty string, so code 5 gives "Limit" and code 9 gives an
	 * empty value.
	 */
	private String orderTypeText(Integer orderTypeCode)
	{
		if(orderTypeCode == null)
			return "";
		if(orderTypeCode >= 1 && orderTypeCode <= 2)
			return localize("Market");
		if(orderTypeCode >= 3 && orderTypeCode <= 7)
			return localize("Limit");
		if(orderTypeCode == 8)
			return localize("Option");
		return "";
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getContentContainer().setBackgroundResource(R.drawable.background);
		getListView().setBackgroundResource(R.drawable.inset_round_corner_layout);
		// A cache color hint of 0 (transparent) lets the rounded background show through while the
		// list scrolls.
		getListView().setCacheColorHint(0);
		getListView().setDivider(null);

		ViewGroup.LayoutParams layout = getListView().getLayoutParams();
		// The list wraps its content, so a short field list does not stretch to fill the screen.
		layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getListView().setLayoutParams(layout);
		getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// Pads the list by 10 dp on every side, converted to pixels for this device.
		int pad = (int)UiHelper.dpToPx(10.0F, getResources());
		getListView().setPadding(pad, pad, pad, pad);

		appContext = getAppContext();
		appContext.getState();
		// The two extras use distinct keys. A caller is expected to set one of them; if neither is
		// set, onCreate returns below without setting an adapter.
		consolidateOrder = (FxOptionTrade)getIntent().getSerializableExtra("com.zalrilio.FXOrderConsolidate");
		limitOrder = (FxLimitOrder)getIntent().getSerializableExtra("com.zalrilio.FXLimitOrder");

		List<Map<String, String>> data = null;
		// The order extra is checked first, so it wins when both extras are present.
		if(consolidateOrder != null)
		{
			// Trades (TradeRecord, from Open Positions, whatever their status) use the trade layout,
			// and order records (OrderRecord) the closed-order layout. The cast in buildOrderFields
			// depends on this split.
			boolean isConsolidated = consolidateOrder instanceof TradeRecord;
			data = buildOrderFields(isConsolidated);
		}
		else if(limitOrder != null)
		{
			// Only LimitOpenOrder counts as an open pending order. Every other limit order is cast
			// to LimitSettleOrder.
			boolean isOpen = (limitOrder instanceof LimitOpenOrder);
			data = buildPositionFields(isOpen);
		}
		else return;

		// Binds the "field" and "value" keys of each row map to tvField and tvValue in
		// field_value_itemrow.
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.field_value_itemrow, new String[]{"field", "value"}, new int[]{R.id.tvField, R.id.tvValue})
		{
			@Override
			public void setViewText(TextView v, String text)
			{
				super.setViewText(v, text);
				v.setTextSize(14);
				// Only non-empty value cells are colored, which also keeps charAt(0) in range.
				// Text starting with '-' or wrapped in parentheses gets the negative color:
				// "-12.50" and "(12.50)" turn negative-colored, while "12.50" gets labelColor.
				if(v.getId() == R.id.tvValue && text.length() > 0)
				{
					Resources res = getResources();
					v.setTextColor(text.charAt(0) == '-' || (text.charAt(0) == '(' && text.charAt(text.length() - 1) == ')')
										   ? res.getColor(R.color.negativeCurrencyColor)
										   : res.getColor(R.color.labelColor));
				}
			}
		};
		setListAdapter(adapter);
	}

	/**
	 * The position of each label in these arrays must match the index the builders use. Adding or
	 * moving a label shifts every later row.
	 */
	private static final String[] optionSessionLabels = new String[]{"Client Code", "Product", "Duration", "Position", "Session", "Trade Day", "Expiry Day", "Upper NTL", "Lower NTL", "Target Return", "Status", "Hit Price", "Hit Time", "Interest Received", "Invest Amount"};

	/**
	 * Strategy layout for trades; Floating P/L at index 12 may be skipped by the server-config
	 * check.
	 */
	private static final String[] strategyLabels = new String[]{"Client Code", "Ticket No.", "Product", "B/S", "Lot Size", "Strategy", "Open Date", "Tenor", "Expiry Time", "Strike", "Target Return", "Open Premium", "Floating P/L", "Status", "Delivery Type"};
	/**
	 * Strategy layout for order records; it has one more entry than strategyLabels because it
	 * holds two P/L columns.
	 */
	private static final String[] strategyPlLabels = new String[]{"Client Code", "Ticket No.", "Product", "B/S", "Lot Size", "Strategy", "Open Date", "Tenor", "Expiry Time", "Strike", "Target Return", "Open Premium", "Close P/L", "Order P/L", "Status", "Delivery Type"};
	private static final String[] limitSessionLabels = new String[]{"Client Code", "Product", "Duration", "Position", "Session", "Trade Day", "Expiry Day", "Upper NTL", "Lower NTL", "Target Return", "Status", "Hit Price", "Hit Time", "Interest Received", "Invest Amount"};
	/**
	 * Plain layout for TradeRecord, 8 entries.
	 */
	private static final String[] executedOrderLabels = new String[]{"Client Code", "Order No.", "Execute Date", "Execute Type", "Product", "B/S", "Lot Size", "Open Price"};
	/**
	 * Plain layout for OrderRecord, 11 entries, ending with P/L.
	 */
	private static final String[] closedOrderLabels = new String[]{"Client Code", "Order No.", "Close Date", "Close Type", "Product", "B/S", "Lot Size", "Close Price", "Open Date", "Open Price", "P/L"};
	private static final String[] pendingOrderLabels = new String[]{"Client Code", "Create Date", "Ticket No.", "Type", "Product", "B/S", "Lot Size", "Limit Price", "Filled Size", "Remain Size", "Stop Price", "Stop Loss", "Take Profit"};
	/**
	 * pendingOrderLabels plus Activated Time, Upper Barrier and Lower Barrier, used only when
	 * pending support is on.
	 */
	private static final String[] pendingOrderLabelsWithBarrier = new String[]{"Client Code", "Create Date", "Ticket No.", "Type", "Product", "B/S", "Lot Size", "Limit Price", "Filled Size", "Remain Size", "Stop Price", "Stop Loss", "Take Profit", "Activated Time", "Upper Barrier", "Lower Barrier"};
	/**
	 * Settle template, 14 entries; indexes 11 to 13 label the outstanding time, linked ticket and
	 * price-by-size rows.
	 */
	private static final String[] pendingSettleLabels = new String[]{"Client Code", "Create Date", "Ticket No.", "Type", "Product", "B/S", "Lot Size", "Limit Price", "Filled Size", "Remain Size", "Stop Price", "To Settle", "", ""};
}
