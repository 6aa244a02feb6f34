/*
 * Shows the user's positions in a sortable list, with one of three row layouts picked for each
 * record by its adjusted and settled flags. onCreate scans the products to set availability flags.
 * An init task then turns those flags into order type items for a spinner, and picking a type sets
 * orderTypeId and reloads. In live mode, rows come from the shared FEControlManager and reload
 * through a Handler when order listener callbacks arrive between onResume and onPause. In date
 * mode, set when the intent carries both a client code and a close date, closed orders are fetched
 * from the session and filtered. Loaded records replace the positions list behind the adapter,
 * which is then sorted and redrawn.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.trade.OrderRecord;
import com.zalrilio.trade.OrderStatus2;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.client.base.FxOptionTrade;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DateFormats;
import com.zalrilio.ui.util.DescriptionUtil;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.OrderListUtil;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.OrderTypeItem;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.UiHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ClosePosition extends BaseActivity2 implements OrderListener {

	/**
	 * Keys the sort button switches between; SortComparator reads the current one on every
	 * compare.
	 */
	private enum SortMode {
		PRODUCT("Product"),
		DATE("Settle Date");

		SortMode(String label) {
		}
	}
	/**
	 * The only message the handler understands; its ordinal travels as Message.what and is mapped
	 * back with values().
	 */
	enum MessageType { ORDER_LIST_CHANGE }

	/**
	 * Orders records for Collections.sort by its mutable sortMode field, which btnSortBy_onClick
	 * changes in place before re-sorting.
	 */
	private static class SortComparator implements Comparator<OrderRecord>, Serializable {

		SortMode sortMode;

		public SortComparator(SortMode sortMode) {
			this.sortMode = sortMode;
		}

		@Override
		public int compare(OrderRecord o1, OrderRecord o2) {
			switch (sortMode) {
			case PRODUCT:
				return o1.getProductName().compareTo(o2.getProductName());
			case DATE:
				// Records without a processed time sort after all timed ones, and two untimed
				// records compare equal; e.g. null against a time returns 1, so the null record
				// moves later.
				if (o1.getProcessedTime() == null) return o2.getProcessedTime() == null ? 0 : 1;
				if (o2.getProcessedTime() == null) return -1;
				return o1.getProcessedTime().compareTo(o2.getProcessedTime());
			default:
				return o1.getId().compareTo(o2.getId());
			}
		}

	}

	/**
	 * The activity's positions list itself is passed to the superclass, so clearing and refilling
	 * that list and then calling notifyDataSetChanged updates the rows.
	 */
	private class PositionAdapter extends ArrayAdapter<OrderRecord> {

		private class PositionViewHolder {
			@BindId(R.id.tvClientCode)
			private TextView clientCodeView;
			@BindId(R.id.tvProduct)
			private TextView productView;
			@BindId(R.id.tvSide)
			private TextView sideView;
			@BindId(R.id.tvOpenPrice)
			private TextView openPriceView;
			@BindId(R.id.tvClosed)
			private TextView closedView;
			@BindId(R.id.tvClosePrice)
			private TextView closePriceView;
			@BindId(R.id.tvSize)
			private TextView sizeView;
			@BindId(R.id.tvPL)
			private TextView plView;
			@BindId(R.id.tvPLVal)
			private TextView plValueView;
			
			//新增option的控件
			@BindId(R.id.tvOrder)
			TextView orderView;
			@BindId(R.id.tvTenorValue)
			TextView tenorView;
			@BindId(R.id.tvLotSizeValue)
			TextView lotSizeView;
			@BindId(R.id.tvStrikeValue)
			TextView strikeView;
			@BindId(R.id.tvOpenDateValue)
			TextView openDateView;
			@BindId(R.id.tvTargetReturnValue)
			TextView targetReturnView;
			@BindId(R.id.tvStatusValue)
			TextView statusView;
			@BindId(R.id.tvProcessedDateValue)
			TextView processedDateView;
			@BindId(R.id.tvExpiryDateValue)
			TextView expiryDateView;
			@BindId(R.id.tvHitTimeValue)
			TextView hitTimeView;
			@BindId(R.id.tvOpenPremiumValue)
			TextView openPremiumView;
			@BindId(R.id.tvClosePLValue)
			TextView closePlView;
			@BindId(R.id.tvOrderPLValue)
			TextView orderPlView;
			@BindId(R.id.tvSideTitle)
			TextView sideTitleView;
			@BindId(R.id.tvDeliveryTypeValue)
			TextView deliveryTypeView;
			
			//pri
			@BindId(R.id.tvInvestSeqValue)
			TextView investSeqView;
			@BindId(R.id.tvDurationValue)
			TextView durationView;
			@BindId(R.id.tvInvestAmountValue)
			TextView investAmountView;
			@BindId(R.id.tvCreateTrade)
			TextView createTradeView;
			@BindId(R.id.tvPositionValue)
			TextView positionView;
			@BindId(R.id.tvTakeProfitValue)
			TextView takeProfitView;
			@BindId(R.id.tvUpperNTLValue)
			TextView upperNtlView;
			@BindId(R.id.tvLowerNTLValue)
			TextView lowerNtlView;
			@BindId(R.id.tvHitPriceValue)
			TextView hitPriceView;
			
			
		}

		public PositionAdapter(Context context) {
			super(context, -1, positions);
			getAppContext().getTranslator();
		}

		// 标准的
		private void bindStandardRow(PositionViewHolder holder,
				OrderRecord position) {
			// Prices are scaled to the record's decimals3 and PL to the agent's decimals; a null
			// price is shown as N/A below.
			BigDecimal openPrice = DisplayFormat.scaleOrNull(position.getOpenPriceRounded(), position.getDecimals3());
			BigDecimal closePrice = DisplayFormat.scaleOrNull(position.getRoundedPrice(),  position.getDecimals3());
			BigDecimal pl = DisplayFormat.scaleOrNull(position.getPL(), dataSource.getAgentInfo().getDecimals());

			holder.plView.setText(localize("PL"));

			holder.closedView.setText(localize("Closed"));
			// A side3 of 0 reads as Open Sell, any other value as Open Buy.
			holder.sideView.setText(position.getSide3() == 0 ? localize("Open") + " " + localize("Sell") : localize("Open") + " " + localize("Buy"));
			holder.closePriceView.setText(
					closePrice == null ? 
							localize("N/A") :  closePrice.toString());
			holder.sizeView.setText(position.getAmount().toString());
			holder.openPriceView.setText(
					openPrice == null ? 
							localize("N/A") :  openPrice.toString());
			// Primary and secondary partners get the label color for PL; otherwise null is passed
			// as the color.
			UiHelper.setColoredDecimal(holder.plValueView, pl,
					(getAppContext().isPrimaryPartner()) ? Integer.valueOf(R.color.labelColor)
					: ((getAppContext().isSecondaryPartner()) ?R.color.labelColor:null)
					,null);
		}
		
		//option
		private void bindOptionRow(final PositionViewHolder holder,
				OrderRecord position) {
			Integer orderId = position.getOrderNumber();

			String orderIdStr;
			if (orderId == null) {
				orderIdStr = localize("N/A");
			} else {
				orderIdStr = Integer.toString(orderId);
			}
		    // A missing order number shows N/A rather than an empty cell.
		    holder.orderView.setText(orderIdStr);
			holder.tenorView.setText(localize(DescriptionUtil.formatPeriod(
					position.getOptionType3(), position.getTenor(),
					position.getTenorDays(), position.getTypeName(), false))
					);
			// Lot size is shown only for optionType3 2; other types get null text, as do a missing
			// strike, target return and expiry below.
			holder.lotSizeView
					.setText(position.getOptionType3() == 2
							? String.valueOf(position
							.getLotSize()) : null);
			holder.strikeView
					.setText(position.getStrikePrice() != null ? DecimalUtil
							.truncate(position.getStrikePrice(),
									position.getDecimals3()).toString() : null);
			holder.openDateView.setText(DateFormats.dateTimeFormat
					.format(position.getCreateTime()));
			holder.targetReturnView
					.setText(position.getAdjustedStrike() != null ? DecimalUtil
							.formatPercent(position.getAdjustedStrike(),
									position.getDecimals3(), true) : null);
			holder.statusView.setText(getStatusText(position));
			// The processed date is the record's time converted into the server calendar's time
			// zone, not the device's.
			holder.processedDateView.setText(DateFormats.dateTimeFormat
					.format(position.getLocalTime(
							getAppContext().getState().getServerCalendar().getTimeZone()))
					);
			holder.expiryDateView
					.setText(position.getExpiryDate() != null ? DateFormats.dateTimeFormat
							.format(position.getExpiryDate()) : null);
			holder.sideView.setText(describeSide(position));

			UiHelper.setColoredDecimal(holder.openPremiumView,
					position.getOptionPremium(), null,null);

			// Close PL and order PL are filled only for closed records; open ones get an empty
			// string so a recycled row keeps no earlier value.
			if(position.isClosed()){
				UiHelper.setColoredDecimal(holder.closePlView,
					position.getPL(), 
					(getAppContext().isPrimaryPartner()) ? Integer.valueOf(R.color.labelColor)
					: ((getAppContext().isSecondaryPartner()) ?R.color.labelColor:null)
					,null);
			}else{
				holder.closePlView.setText("");//默认给空串
			}
			
			///////Order PL

			if(position.isClosed()){
				// Order PL shows the record's take-profit value, not its PL.
				UiHelper.setColoredDecimal(holder.orderPlView,
					position.getTakeProfit(),
					(getAppContext().isPrimaryPartner()) ? Integer.valueOf(R.color.labelColor)
					: ((getAppContext().isSecondaryPartner()) ?R.color.labelColor:null)
					,null);
			}else{
				holder.orderPlView.setText("");//默认给空串
			}
			
			holder.deliveryTypeView.setText(Localizer.lookup(position.getSettlementType()));
		}
		
		
		//pri
		private void bindCfdRow(final PositionViewHolder holder, OrderRecord position) {
			// Fills the layout for type 2 rows; each missing date or price falls back to null
			// text.
			holder.createTradeView.setText(DateFormats.dateTimeFormat.format(position.getCreateTime()));
			holder.positionView.setText(String.valueOf(position.getQuantity()));
			holder.investSeqView.setText(String.valueOf(position.getLotSize()));
			holder.durationView.setText(position.getTenorDays()+position.getTypeName()+"X"+String.valueOf(position.getTenor()));
			holder.statusView.setText(getStatusText(position));
			
			UiHelper.setColoredDecimal(holder.investAmountView, position.getInterest(), 
					(getAppContext().isPrimaryPartner()) ? Integer.valueOf(R.color.labelColor)
					: ((getAppContext().isSecondaryPartner()) ?R.color.labelColor:null)
					,null);
			holder.targetReturnView
			.setText(position.getAdjustedStrike() != null ? DecimalUtil
					.formatPercent(position.getAdjustedStrike(),
							position.getDecimals3(), true) : null);
			// Unlike the option row, open records here show a take-profit of 0 instead of a blank.
			if(position.isClosed()){
				UiHelper.setColoredDecimal(holder.takeProfitView, position.getTakeProfit(), 
						(getAppContext().isPrimaryPartner()) ? Integer.valueOf(R.color.labelColor)
						: ((getAppContext().isSecondaryPartner()) ?R.color.labelColor:null),null);
			}else{
				UiHelper.setColoredDecimal(holder.takeProfitView, new BigDecimal("0"), 
						(getAppContext().isPrimaryPartner()) ? Integer.valueOf(R.color.labelColor)
						: ((getAppContext().isSecondaryPartner()) ?R.color.labelColor:null),null);
			}
			// The upper and lower NTL cells show hedge amount and delta, truncated to decimals3.
			holder.upperNtlView.setText(position.getHedgeAmount() != null ? DecimalUtil
					.truncate(position.getHedgeAmount(),
							position.getDecimals3()).toString() : null);
			holder.lowerNtlView.setText(position.getDelta() != null ? DecimalUtil
					.truncate(position.getDelta(),
							position.getDecimals3()).toString() : null);
			holder.processedDateView.setText(position.getProcessedTime() != null ? DateFormats.dateTimeFormat.format(position.getProcessedTime()):null);
			holder.expiryDateView
					.setText(position.getExpiryDate() != null ? DateFormats.dateTimeFormat.format(position.getExpiryDate()):null);
			holder.hitPriceView.setText(position.getOptionHitPrice() != null ? DecimalUtil
					.truncate(position.getOptionHitPrice(),
							position.getDecimals3()).toString() : null);
			holder.hitTimeView.setText(position.getEndTime() != null ? DateFormats.dateTimeFormat.format(position.getEndTime()):null);
		}
		
		
		/**
		 * Builds the label from up to three parts: an optional Settle or Open prefix, Sell when
		 * style is 1 or Buy otherwise, and an optional option type suffix. The prefix needs an
		 * unsettled trade, decimals 8, or decimals 2 with sellCount 8, and it is Settle only when
		 * the trade is neither fxo nor a limit order. The suffix needs decimals 8 or 12, or 2 with
		 * sellCount 8. E.g. a settled trade with decimals 12 and style 1 gives Sell followed by
		 * its localized option type.
		 */
		private String describeSide(FxOptionTrade trade) {
			final StringBuilder result = new StringBuilder();

			if(!trade.isSettled() || (trade.getDecimals() != null && 
										  ((trade.getSellCount() == 8 && trade.getDecimals() == 2) ||
										   trade.getDecimals() == 8))){
				result.append(!trade.isFxo() &&
						!trade.isLimitOrder() ? localize("Settle") + " " : localize("Open") + " ");
			}

			result.append(trade.getStyle() == 1 ? localize("Sell")
					: localize("Buy"));

			if (trade.getDecimals() != null && 
				  ((trade.getSellCount() == 8 && trade.getDecimals() == 2) ||
				  trade.getDecimals() == 8 || 
				  trade.getDecimals() == 12)) {
				result.append(" " + localize(trade.getOptionType()));
			}

			return result.toString();
		}

		/**
		 * Closed records map precision to an OrderStatus2 label and return null when decimals or
		 * that code is missing; open records use their own status text. For decimals 12 the label
		 * becomes Processing when the code is effective and server time is past expiry, or when a
		 * positive rate is present under any other code. Every non-null result is localized.
		 */
		public String getStatusText(final FxOptionTrade s) {
			String status;

			if (s.isClosed()) {
				if (s.getDecimals() == null)
					return null;

				OrderStatus2 code = OrderStatus2.fromCode(s.getPrecision());
				if (code == null) {
					return null;
				}

				if (s.getDecimals() == 12) {
					if (code.getCode() == OrderStatus2.effective.getCode() && 
							dataSource.getServerTime().compareTo(s.getExpiryDate()) > 0)
						status = "Processing"; // 待生效，服务器时间已到，页面显示 Processing
					else if (s.getRate() != null && s.getRate().compareTo(new BigDecimal("0")) > 0 && code.getCode() != OrderStatus2.effective.getCode())
						status = "Processing"; // 返回了行权价格，页面显示 Processing
					else
						status = code.getLabel();
				} else {
					status = code.getLabel();
				}
			} else {
				status = s.getStatusText();
			}

			return Localizer.lookup(status);
		}

		@Override
		public int getItemViewType(final int position) {
			// Adjusted takes priority over settled, so an adjusted record uses layout 2 even when
			// settled. The values must stay in 0..2 to match getViewTypeCount.
			if (getItem(position).isAdjusted()) {
				return 2;
			}
			
			if (getItem(position).isSettled()) {
				return 1;
			}

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// A new holder is built on every call but is kept only when a row is inflated;
			// recycled rows reuse the holder stored in their tag.
			PositionViewHolder holder = new PositionViewHolder();

			if (convertView == null) {

				int type = getItemViewType(position);

				 if (type == 0) {
					// standard
					convertView = getLayoutInflater().inflate(
							R.layout.close_position_itemrow,
							parent, false);
					UiHelper.injectViews(holder, convertView);
				} else if (type == 1) {
					// option
					convertView = getLayoutInflater().inflate(
							R.layout.close_position_new_option_itemrow,
							parent, false);
					UiHelper.injectViews(holder, convertView);
					UiHelper.translateViewsById(convertView, new int[]{
							R.id.tvTicketNoTitle,
							R.id.tvLotSizeTitle,
							R.id.tvProcessedDateTitle,
							R.id.tvStrikeTitle,
							R.id.tvOpenDateTitle,
							R.id.tvExpiryDateTitle,
							R.id.tvTargetReturnTitle,
							R.id.tvOpenPremiumTitle,
							R.id.tvClosePLTitle,
							R.id.tvOrderPLTitle,
							R.id.tvStatusTitle,
							R.id.tvDeliveryTypeTitle,
					});
					// Option rows retitle the side column with the localized B/S and Strategy
					// words.
					holder.sideTitleView.setText(Localizer.lookup("B/S") + " " +Localizer.lookup("Strategy"));
				}else if(type == 2){
					//pri
					convertView = getLayoutInflater().inflate(
							R.layout.close_position_new_pri_itemrow,
							parent, false);
					UiHelper.injectViews(holder, convertView);
					
					
					UiHelper.translateViewsById(convertView, new int[]{
							R.id.tvPosition,
							R.id.tvSession,
							R.id.tvUpperNTLTitle,	
							R.id.tvLowerNTLTitle,	
							R.id.tvProcessedDateTitle,	
							R.id.tvExpiryDateTitle,	
							R.id.tvHitPriceTitle,
							R.id.tvHitTimeTitle
					});

				} else {
					Log.e("ClosePosition", "unknown view type:"
							+ getItemViewType(position));
					return null;
				}

				// The tag lets a later call with this recycled view skip injection; ListView hands
				// back only views of the same type.
				convertView.setTag(holder);
			} else {
				holder = (PositionViewHolder) convertView.getTag();
			}

			OrderRecord sortOrder = (OrderRecord) getItem(position);
			// Client code and product are filled for every layout; client code is hidden unless
			// the login is active.
			holder.clientCodeView.setText(sortOrder.getClientCode());
			holder.clientCodeView
					.setVisibility(showTicketNo ? View.VISIBLE : View.GONE);
			holder.productView.setText(sortOrder.getProductName());

			int type = getItemViewType(position);
			if (type == 0) {
				bindStandardRow(holder, sortOrder);
			} else if (type == 1) {
				bindOptionRow(holder, sortOrder);
			}else if (type == 2) {
				bindCfdRow(holder, sortOrder);
			} else {
				Log.e("ClosePosition", "unknown view type:"
						+ getItemViewType(position));
				return null;
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the number of distinct values getItemViewType returns.
			return 3;
		}
	}

	/**
	 * Turns the availability flags set in onCreate into order type items while a progress dialog
	 * is shown. OrderTypeLoader extends it to build the spinner from the result, and as an inner
	 * class each instance needs an enclosing ClosePosition.
	 */
	class OrderTypeInitTask extends AsyncTask<Void, Void, List<OrderTypeItem>> {


		private final Context context;
		private Throwable error;
		private ProgressDialog progressDialog;

		public OrderTypeInitTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<OrderTypeItem> doInBackground(Void... params) {
			// Types are added in a fixed order with CFD first, under code 101, the default
			// orderTypeId. If no flag is set, the list is empty rather than null.
			List<OrderTypeItem> list = new ArrayList<OrderTypeItem>();
			try {

				if (hasCfd) {
					list.add(new OrderTypeItem(101, Localizer.lookup("CFD-Tab")));
				}
				
				if (hasPri) {
					list.add(new OrderTypeItem(11, Localizer.lookup("PRI")));
				}
				if (hasShortBinary) {
					list.add(new OrderTypeItem(12, Localizer.lookup("Short Binary")));
				}
				if (hasLongBinary) {
					list.add(new OrderTypeItem(8, Localizer.lookup("Long Binary")));
				}
				if (hasOption) {
					list.add(new OrderTypeItem(2, Localizer.lookup("Option-Tab")));
				}
			} catch (Throwable e) {
				// The error is kept for onPostExecute, which reports it on the UI thread; a null
				// result tells the subclass to stop.
				error = e;
				return null;
			}
			return list;
		}

		public String getErrorMessage(Throwable e) {
			String msg;
			// Retryable and user errors are reported as network failures, service errors as busy,
			// and anything else as a generic error.
			if (e instanceof RetryableException || e instanceof UserException) {
				msg = "Network Failure";
			} else if (e instanceof ServiceException) {
				msg = "Err_System_Busy";
			} else {
				msg = "Error";
			}
			return Localizer.lookup(msg);
		}

		public void dismissProgress() {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Throwable e) {
						Log.e("OrderProductTypeInitTask",
								"Failed to dismiss progress dialog", e);
					}
					// The reference is cleared only when the dialog was showing, even if dismiss
					// threw.
					progressDialog = null;
				}
			}
		}

		@Override
		protected void onPostExecute(List<OrderTypeItem> result) {
			// The dialog closes before any error is reported; on success nothing else happens
			// here, leaving the result to a subclass.
			dismissProgress();
			if (error != null) {
				Log.e("OrderProductTypeInitTask", "Error in Short Term Init",
						error);
				showError(error, context);
				return;
			}
		}

		public void showErrorDialog(String message, Context context) {
			try {
				new AlertDialog.Builder(context).setMessage(message)
						.setTitle(Localizer.lookup("Error"))
						.setNeutralButton(Localizer.lookup("OK"), null).show();
			} catch (Throwable e) {
				Log.e("OrderProductTypeInitTask",
						"Failed to show error in a dialog", e);
			}
		}

		public void showError(Throwable e, Context context) {
			showErrorDialog(getErrorMessage(e), context);
		}

		public void showProgress(Context context, String title,
				String message, DialogInterface.OnCancelListener listener) {
			progressDialog = new ProgressDialog(context);
			if (title != null) {
				progressDialog.setTitle(title);
			}
			if (message != null) {
				progressDialog.setMessage(message);
			} else {
				AppContext appCtx = (AppContext) context
						.getApplicationContext();
				// Because + binds tighter than ?:, the ellipsis is added only to Waiting; partners
				// see Processing alone.
				progressDialog.setMessage(
						appCtx.isPrimaryPartner() || appCtx.isSecondaryPartner() ? Localizer.lookup("Processing")
								: Localizer.lookup("Waiting")
								+ "...");
			}
			progressDialog.setIndeterminate(true);
			// The dialog is cancelable only when a cancel listener is given.
			progressDialog.setCancelable(listener != null);
			if (listener != null) {
				progressDialog.setOnCancelListener(listener);
			}
			try {
				progressDialog.show();
			} catch (Throwable e) {
				Log.e("OrderProductTypeInitTask",
						"Failed to show progress dialog", e);
			}
		}

		@Override
		protected void onPreExecute() {
			showProgress(context, Localizer.lookup("Order Type Init"), null,
					null);
		}
	}

	/**
	 * Parsed from the intent as MM/dd/yyyy; it stays null when absent or unparseable, which turns
	 * off date mode.
	 */
	private Date closeDate;
	/**
	 * True only when both a client code and a close date are present. It selects loading closed
	 * orders from the session instead of the shared live list, and it hides the control bar.
	 */
	private boolean byDate;
	private String clientCode;

	private FEControlManager dataSource;

	@BindId(R.id.lytControl)
	private ViewGroup controlLayout;
	@BindId(R.id.btnSortBy)
	private Button sortButton;

	@BindId(R.id.lytSpnOrderProductType)
	private FrameLayout orderTypeContainer;
	@BindId(R.id.tvEmpty)
	private TextView emptyView;

	/**
	 * The adapter's backing list; showPositions replaces it wholesale and sortAndRefresh sorts it
	 * in place.
	 */
	private final List<OrderRecord> positions = new ArrayList<OrderRecord>();

	private TabActivityGroup navigator;
	/**
	 * When true, the next loadPositions goes through a progress task. Refresh and type changes set
	 * it; onResume and onOrderListChange clear it.
	 */
	private boolean needsReload = false;
	/**
	 * Null in date mode, where records keep the order in which they were filtered.
	 */
	private SortComparator sortComparator;

	private AppContext appContext;

	private boolean showTicketNo;
	/**
	 * Code of the selected order type: 101 reads the live open orders, and any other code filters
	 * by that type.
	 */
	private int orderTypeId = 101;
	private Spinner orderTypeSpinner;
	/**
	 * Set in onCreate from the product list and read by the init task to decide which types to
	 * offer.
	 */
	private boolean hasPri = false;
	private boolean hasShortBinary = false;
	private boolean hasLongBinary = false;
	private boolean hasOption = false;
	private boolean hasCfd = false;

	/**
	 * Created during field setup on the main thread, so each posted reload runs on that thread.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what must be a MessageType ordinal; any other value throws when indexing
			// values().
			MessageType mt = MessageType.values()[msg.what];
			switch (mt) {
			case ORDER_LIST_CHANGE:
				loadPositions();
				break;
			}
		}
	};

	private void onOrderTypeSelected() {
		OrderTypeItem selected = (OrderTypeItem) orderTypeSpinner.getSelectedItem();
		// A null selection, as with an empty type list, keeps the current type and loads nothing.
		if (selected == null) {
			return;
		}
		orderTypeId = selected.getCode();
		needsReload = true;
		if (!byDate) {
			loadPositions();
		} else {
			new PositionLoadTask().execute();
		}
	}

	final void setupOrderTypeSpinner(Context context, List<OrderTypeItem> types) {
		// A null list adds no spinner, leaving orderTypeSpinner null.
		if (types == null) {
			return;
		}
		orderTypeSpinner = UiHelper.createSpinner(context, types);
		
		orderTypeSpinner.setPrompt(localize("Val_Select_Order_Type"));
		orderTypeContainer.addView(orderTypeSpinner);
		// A GONE spinner is never laid out and so never reports a selection. With a single type,
		// that type is applied directly instead, as is the first type in date mode, whose hidden
		// control bar holds the spinner.
		if (types.size() <= 1 || byDate) {
			orderTypeSpinner.setVisibility(View.GONE);
			onOrderTypeSelected();
		}
		// The listener is attached after any direct call, so a visible spinner loads through its
		// own selection callback once laid out.
		orderTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						onOrderTypeSelected();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	private void openPositionDetail(OrderRecord position) {
		Intent myIntent = new Intent(this, PositionDetail.class);
		myIntent.putExtra("com.zalrilio.FXOrderConsolidate", position);
		// The detail screen is started through the parent TabActivityGroup, using the class name
		// taken from the intent's component.
		navigator.launchActivity(myIntent.getComponent().getClassName(),
				myIntent);
	}

	private void loadOrderTypes() {
		// The parent activity serves as the context for the task's dialogs.
		new OrderTypeLoader(this, getParent()).execute();
	}
	
	/**
	 * With needsReload set, the read happens in the onPostExecute of a ProgressTask whose
	 * doInBackground does nothing, so the list is read on the UI thread while a cancelable
	 * progress dialog is shown and then dismissed. Otherwise the list is read and shown directly.
	 */
	private void loadPositions() {
		if (needsReload) {
			new ProgressTask() {

				@Override
				protected StatusResult doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(StatusResult result) {
					ArrayList<OrderRecord> sortedPositions = null;
					if (orderTypeId == 101) {
						sortedPositions = dataSource.getOpenOrders();
					} else {
						sortedPositions = dataSource
								.getFilteredOrders(orderTypeId);
					}
					
					showPositions(sortedPositions);
					dismissProgress();
				}

				@Override
				protected void onCancelled() {
					dismissProgress();
				}

				@Override
				protected void onPreExecute() {
					showProgress(getParent(), null, null,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									cancel(true); // 设置该AsyncTask为cancelled，注意并不能真正的终止
													// doInBackground过程
								}
							});
				}

			}.execute();
		} else {
			ArrayList<OrderRecord> sortedPositions = null;
			if (orderTypeId == 101) {
				sortedPositions = dataSource.getOpenOrders();
			} else {
				sortedPositions = dataSource.getFilteredOrders(orderTypeId);
			}
			
			showPositions(sortedPositions);
		}
	}

	private void sortAndRefresh() {
		// The list is sorted in place before the adapter is notified; in date mode no comparator
		// exists and the list stays in load order.
		if (sortComparator != null) {
			Collections.sort(positions, sortComparator);
		}
			
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((PositionAdapter) getListAdapter()).notifyDataSetChanged();
				// The empty label is shown only when the adapter has no rows; it uses INVISIBLE
				// rather than GONE otherwise.
				if (orderTypeId != -1) {
					emptyView
							.setVisibility(getListAdapter()
									.isEmpty() ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Callers here run on the UI thread, where runOnUiThread runs the Runnable at once, so the
	 * list is refilled before sortAndRefresh sorts it.
	 */
	private void showPositions(final List<OrderRecord> newPositions) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				positions.clear();
				positions.addAll(newPositions);
			}
		});
		sortAndRefresh();
	}

	public void btnSortBy_onClick(View view) {
		Button btn = (Button) view;
		// The button's tag holds the mode to switch to. E.g. starting at DATE with tag PRODUCT, a
		// click sorts by product, then sets the tag to DATE and the text to Sort by Date.
		sortComparator.sortMode = (SortMode) btn.getTag();
		sortAndRefresh();
		if (sortComparator.sortMode == SortMode.PRODUCT) {
			btn.setText(localize("Sort by Date"));
			btn.setTag(SortMode.DATE);
		} else {
			btn.setText(localize("Sort by Product"));
			btn.setTag(SortMode.PRODUCT);
		}
	}

	public void ibtnRefresh_onClick(View view) {
		// Live mode reloads with a progress dialog through the handler; date mode fetches closed
		// orders from the session again.
		needsReload = true;
		if (!byDate) {
			messageHandler.sendEmptyMessage(MessageType.ORDER_LIST_CHANGE
					.ordinal());
		} else {
			new PositionLoadTask().execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.close_position);

		bindViews();
		
		translateViews(
				R.id.tvEmpty,
				R.id.btnSortBy
				);

		// The parent must be a TabActivityGroup; it hosts the detail screen and serves as the
		// error dialog context.
		navigator = (TabActivityGroup) getParent();

		appContext = getAppContext();
		dataSource = appContext.getState();

		clientCode = getIntent().getStringExtra("com.zalrilio.sClientCode");
		String closeDateStr = getIntent().getStringExtra(
				"com.zalrilio.closePositionDate");

		if (closeDateStr != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			try {
				closeDate = sdf.parse(closeDateStr);
			} catch (ParseException e) {
				closeDate = null;
			}
		}

		// Both extras must be present and the date must parse for date mode; otherwise the screen
		// follows the live order list.
		byDate = clientCode != null && closeDate != null;
		// Controls whether each row shows its client code.
		showTicketNo = appContext.getLoginInfo()
				.getActive();

		final PositionAdapter adapter = new PositionAdapter(this);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openPositionDetail((OrderRecord) parent
						.getItemAtPosition(position));
			}
		});

		if (!byDate) {
			// Only live mode sorts, starting by date while the button offers product; in date mode
			// the whole control bar, spinner included, is hidden.
			sortComparator = new SortComparator(SortMode.DATE);
			sortButton.setText(localize("Sort by Product"));
			sortButton.setTag(SortMode.PRODUCT);
		} else {
			controlLayout.setVisibility(View.GONE);
		}

		List<ProductInfo> products = dataSource.getProducts();
		for (int i = 0; i < products.size(); i++) {
			ProductInfo pr = products.get(i);
			boolean canAdd = false;

			// Only products of an agent login or of the signed-in client code count towards
			// the flags.
			if (dataSource.getClient().isAgent()  
					|| pr.getClientCode().equals(appContext.getLoginInfo().getName())) {
				canAdd = true;
			}
			if (canAdd) {
				// Each flag is checked only until some product sets it, and the loop stops once
				// all five are set.
				if (!hasPri) {
					hasPri = dataSource.isProductAvailable(pr, 11);
				}
				if (!hasShortBinary) {
					hasShortBinary = dataSource.isProductAvailable(pr, 12);
				}
				if (!hasLongBinary) {
					hasLongBinary = dataSource.isProductAvailable(pr, 8);
				}
				if (!hasOption) {
					hasOption = dataSource.isProductAvailable(pr, 2);
				}
				if (!hasCfd) {
					hasCfd = dataSource.isProductTradable(pr);
				}
				if (hasPri && hasShortBinary && hasLongBinary && hasOption && hasCfd) {
					break;
				}
			}
		}
		// Type loading runs last so the task sees the final flags.
		loadOrderTypes();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// In date mode no listener was added, so none is removed.
		if (!byDate) {
			dataSource.removeOrderListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag makes the immediate reload read the live list directly, without a
		// progress dialog.
		needsReload = false;
		if (!byDate) {
			dataSource.addOrderListener(this);
			messageHandler.sendEmptyMessage(MessageType.ORDER_LIST_CHANGE
					.ordinal());
		}
		// Redraws the visible rows, whose values may have changed while the screen was paused.
		getListView().invalidateViews();
	}

	/**
	 * Fetches the client's closed orders for closeDate in the background, then filters them by the
	 * selected type.
	 */
	private class PositionLoadTask extends ProgressTask {

		private Throwable loadError;

		@Override
		protected StatusResult doInBackground(Void... params) {
			try {
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(closeDate.getTime());
				return appContext.getSession().loadClosedOrders(clientCode, date.getTime());
			} catch (Throwable e) {
				loadError = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(StatusResult s) {
			// An error is shown with the navigator as context; the null result that follows then
			// shows nothing.
			if (loadError != null) {
				showError(loadError, navigator);
			}
			if (s != null) {
				List<OrderRecord> sortedPositions = null;
				// Code 101 passes true as the second argument and -1 as the type; other codes pass
				// false and the selected type.
				if (orderTypeId == 101) {
					sortedPositions = OrderListUtil
							.filterTodayOrders(
									(List<OrderRecord>) s.getPayload(), true,
									true, false, -1, false);
				} else {
					sortedPositions = OrderListUtil
							.filterTodayOrders(
									(List<OrderRecord>) s.getPayload(), false,
									true, false, orderTypeId, false);
				}
				
				showPositions(sortedPositions);
			}
		}
	}

	@Override
	public void onOrderListChange() {
		// Cleared so the posted reload skips the progress dialog.
		needsReload = false;
		messageHandler.sendEmptyMessage(MessageType.ORDER_LIST_CHANGE.ordinal());
	}

	@Override
	public void onOrderPLChange() {
	}
}
