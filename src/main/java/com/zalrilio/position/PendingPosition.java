/*
 * Shows the user's pending limit orders and limit swaps, one list per order type picked in a
 * spinner. onCreate checks which product kinds the login can use and sets the has* flags.
 * OrderProductTypeInitTask turns those flags into spinner entries, and choosing an entry calls
 * reloadOrders, which runs one of three loaders. The loaders rebuild or merge the shared
 * pendingItems list that backs PendingAdapter, and notifyListChanged then redraws it. Order-list
 * events, resume and the refresh button all post ORDER_LIST_CHANGE to the handler, which calls
 * refreshOrders. The order listener is registered in onResume and removed in onPause.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.client.base.FxOptionTrade;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.ConsolidateFieldFormatter;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.OrderSequenceComparator;
import com.zalrilio.ui.util.OrderTypeItem;
import com.zalrilio.ui.util.PositionItem;
import com.zalrilio.ui.util.PositionSorter;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PendingPosition extends BaseActivity2 implements OrderListener {

	private static PositionSorter productUtil = PositionSorter.getInstance();
	/**
	 * Sorts PRI trades in loadPriOrders before rows are built, so each row's index follows this
	 * comparator's order.
	 */
	private static OrderSequenceComparator orderComparator = OrderSequenceComparator.getInstance();
	
	private AppContext appContext;

	/**
	 * Taken from appContext.getState() in onCreate; it supplies trades and products and holds the
	 * order listener registration.
	 */
	private FEControlManager tradeManager;

	/**
	 * Read from the login info in onCreate; it is passed to every PositionItem and decides whether
	 * each row's client code view is shown.
	 */
	private boolean showClientCode;

	private PendingAdapter adapter;

	private Spinner orderTypeSpinner;
	@BindId(R.id.lytSpnOrderProductType)
	private FrameLayout orderTypeContainer;
	/**
	 * Stays -1 until a spinner entry is chosen. Code 101 uses the CFD loader, 11 the PRI loader,
	 * and any other value the binary loader, which matches it against getOptionType2.
	 */
	private int selectedOrderType = -1;
	
	/**
	 * When null, the binary and PRI loaders keep every product type; otherwise only trades whose
	 * product type equals it.
	 */
	private Integer productTypeFilter = null;
	
	/**
	 * Each loader sets its own flag on entry and clears it on exit, and skips its work while the
	 * flag is set.
	 */
	private boolean cfdLoading = false;
	private boolean binaryLoading = false;
	private boolean priLoading = false;
	/**
	 * The same list object is handed to PendingAdapter, so it is only ever cleared and refilled in
	 * place, or its items updated, and never reassigned.
	 */
	private ArrayList<PositionItem> pendingItems = new ArrayList<PositionItem>();

	/**
	 * When true, refreshOrders shows a progress dialog before notifying. onResume and
	 * onOrderListChange reset it so their refreshes run quietly.
	 */
	private boolean refreshRequested = false;
	
	@BindId(R.id.tvEmpty)
	private TextView emptyView;
	
	/**
	 * Each flag only goes from false to true during the product scan in onCreate and decides
	 * whether OrderTypeItem adds the matching spinner entry.
	 */
	private boolean hasPri = false;
	private boolean hasShortBinary = false;
	private boolean hasLongBinary = false;
	private boolean hasOptionTab = false;
	private boolean hasCfdTab = false;
	
	// reload the orders of the selected order type
	private void reloadOrders() {
		// refresh the whole list
		OrderTypeItem selectedItem = (OrderTypeItem) orderTypeSpinner.getSelectedItem();
		// With nothing selected, for example an empty spinner, nothing is loaded.
		if (selectedItem == null) {
			return;
		}
		// The code is stored before the background task starts because every loader and
		// refreshOrders read it from this field.
		selectedOrderType = selectedItem.getCode();
		refreshRequested = true;
		
		new ProgressTask() {
			@Override
			protected StatusResult doInBackground(Void... arg0) {
				try {
					// Every branch passes clearData true, so the list is rebuilt rather than
					// merged. The binary branch fetches getTradesByType(-1) and filters by option
					// type itself.
					if (selectedOrderType == 101) {
						loadCfdOrders(true, null);
					} else if (selectedOrderType == 11) {
						loadPriOrders(true, null);
					} else {
						loadBinaryOrders(true, null);
					}
				} catch (Throwable e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(StatusResult result) {
				dismissProgress();
				notifyListChanged();
			}
			
			@Override
			protected void onCancelled() {
				dismissProgress();				
			}
			
			@Override
			protected void onPreExecute() {
				// Cancelling the progress dialog cancels the task; onCancelled then only dismisses
				// the dialog and does not redraw the list.
				showProgress(getParent(), null, null, new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}});
			}
		}.execute();
	}
	
	/**
	 * Keeps limit orders and limit swaps in their original order; a null list gives an empty
	 * result.
	 */
	private List<TradeRecord> filterPending(List<TradeRecord> orders) {
		List<TradeRecord> result = new ArrayList<TradeRecord>(); 
		if (orders != null) {
			for (int i = 0; i < orders.size(); i++) {
				if (orders.get(i).isLimitOrder() || orders.get(i).isLimitSwap()) {
					result.add(orders.get(i));
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Builds the spinner and inserts it into its container. With one entry the spinner is hidden
	 * and the orders load at once. With no entries it is also hidden, and reloadOrders returns
	 * because nothing is selected.
	 */
	final void setupOrderTypes(Context context, List<OrderTypeItem> orderTypes)
	{
		if (orderTypes == null) {
			return;
		}
		orderTypeSpinner = UiHelper.createSpinner(context, orderTypes);
		orderTypeSpinner.setPrompt(localize("Val_Select_Order_Type"));
		orderTypeContainer.addView(orderTypeSpinner);
		if (orderTypes.size() <= 1) {
			orderTypeSpinner.setVisibility(View.GONE);
			reloadOrders();
		}
		orderTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View v,
									   int arg2, long arg3) {
				reloadOrders();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// The intent extra preselects the first entry with a matching code. For example, extra 11
		// with entries [101, 11] selects index 1. A value of -1, or no match, keeps the spinner's
		// default selection.
		int defaultType = getIntent().getIntExtra("com.zalrilio.nDefaultOrderType", -1);
		if (defaultType == -1) {
			return;
		}
		for (int i = 0; i < orderTypes.size(); i++) {
			if (orderTypes.get(i).getCode() == defaultType) {
				orderTypeSpinner.setSelection(i);
				return;
			}
		}		
	}
	/**
	 * Must run after the product scan in onCreate because the task builds its entries from the
	 * has* flags. The super call dismisses the init dialog and shows any load error first. A null
	 * result, which is what a failure returns, leaves the spinner uncreated.
	 */
	private void loadOrderTypes()
	{
		// Load the order types as a separate task.
		OrderProductTypeInitTask initTask = new OrderProductTypeInitTask(getParent()) {
			@Override
			protected void onPostExecute(List<OrderTypeItem> orderTypes) {
				super.onPostExecute(orderTypes);
				if (orderTypes == null) {
					return;
				}
				setupOrderTypes(getParent(), orderTypes);
			}
		};
		initTask.execute();
	}
	
	/**
	 * With clearData, keeps settled limit orders and limit swaps that pass productTypeFilter and
	 * whose getOptionType2 equals selectedOrderType. Each row index is the trade's position in
	 * allOrders. Without clearData, each trade updates the first existing item whose status code
	 * matches its book id, or whose trade type code matches its sequence.
	 */
	private void loadBinaryOrders(boolean clearData, List<TradeRecord> allOrders) {
		
		try {
			if (!binaryLoading) {
				binaryLoading = true;
				
				if (allOrders == null) {
					allOrders = tradeManager.getTradesByType(-1);
				}
			
				if (clearData) {
					ArrayList<PositionItem> newPendingItems = new ArrayList<PositionItem>();
					for (int i = 0; i < allOrders.size(); ++i) {
						TradeRecord order = allOrders.get(i);
						if (order.isSettled()
								&& (order.isLimitSwap() || order.isLimitOrder()) 
								&& (productTypeFilter == null || order.getProductType()==productTypeFilter)) {
							PositionItem pItem = new PositionItem(order, i, tradeManager, showClientCode);
							if (order.getOptionType2() == selectedOrderType) {
								newPendingItems.add(pItem);
							}
						}
					}
					// updateItems only posts the swap to the UI thread, so pendingItems still
					// holds the old rows when this method returns.
					updateItems(newPendingItems);
				}
				else
				{
					ArrayList<PositionItem> items = pendingItems;
					
					for (TradeRecord order : allOrders) {
						// The break stops at the first matching item, so one trade updates at most
						// one row.
						for (PositionItem pItem : items) {
							if ((pItem.getStatusCode() != null && order.getBookId() != null
									&& pItem.getStatusCode() == order.getBookId())
									|| (pItem.getTradeTypeCode() != null && order.getSequence() != null
											&& pItem.getTradeTypeCode() == order.getSequence())) {
								int position = items.indexOf(pItem);
								pItem.update(order, position);
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			
		}
		// the flag is cleared even when a load was already running
		binaryLoading = false;
		
	}

	/**
	 * Takes open trades and keeps every limit order and limit swap, with no settled check or
	 * product type filter. When merging, items match only trades of the same kind. Variants match
	 * on multiplier against product type. Swaps and alternate swaps match on id plus product type,
	 * limit orders on id, and limit swaps on id plus side.
	 */
	private void loadCfdOrders(boolean clearData, List<TradeRecord> orders) {
		try {
			if (!cfdLoading) {
				cfdLoading = true;
				
				if (orders == null) {
					orders = tradeManager.getOpenTrades();
				}
				
				if (clearData) {
					ArrayList<PositionItem> newPendingItems = new ArrayList<PositionItem>();
					for (int i = 0; i < orders.size(); i++) {
						TradeRecord order = orders.get(i);
						if (order.isLimitOrder() || order.isLimitSwap()) {
							PositionItem pItem = new PositionItem(order, i, tradeManager,
									showClientCode);
							newPendingItems.add(pItem);
						}
					}
					updateItems(newPendingItems);
				}
				else
				{
					// merge
					ArrayList<PositionItem> items = pendingItems;
					
					for (TradeRecord order : orders) {
						for (PositionItem pItem : items) {
							boolean matched;
							if (pItem.getPosition().isVariant() && order.isVariant()) {
								matched = (pItem.getMultiplier() == order.getProductType());
							} else if (pItem.getPosition().isSwap() && order.isSwap()) {
								matched = (pItem.getId() == order.getTradeId()) && (pItem.getMultiplier() == order.getProductType());
							} else if (pItem.getPosition().isSwapAlt() && order.isSwapAlt()) {
								matched = (pItem.getId() == order.getTradeId()) && (pItem.getMultiplier() == order.getProductType());
							} else if (((pItem.getPosition().isLimitOrder() || pItem.getPosition().isLimitOrder()) && (order.isLimitOrder() || order.isLimitOrder()))) {
								matched = (pItem.getId() == order.getTradeId());
							} else if (((pItem.getPosition().isLimitSwap() ||  pItem.getPosition().isLimitSwap()) && (order.isLimitSwap() ||order.isLimitSwap()))) {
								matched = (pItem.getId() == order.getTradeId()) && (pItem.getPosition().getSide() == order.getSide());
							} else {
								matched = false;
							}
							
							if (matched) {
								int position = items.indexOf(pItem);
								pItem.update(order, position);
								break;
							}
						}
					}
				}
			}
		} catch(Exception e) {
			
		}
		cfdLoading = false;
	}
	
	/**
	 * Reads type-11 trades and keeps adjusted limit orders and limit swaps that pass
	 * productTypeFilter. Merging uses the same book-id and sequence keys as loadBinaryOrders.
	 */
	private void loadPriOrders(boolean clearData, List<TradeRecord> orders) {
		try {
			if (!priLoading) {
				priLoading = true;
				
				if (orders == null) {
					orders = tradeManager.getTradesByType(11);
				}
				
				if (clearData) {
					// The sort reorders the caller's list in place, so the row indices below refer
					// to sorted positions.
					Collections.sort(orders, orderComparator);
					ArrayList<PositionItem> newPendingItems = new ArrayList<PositionItem>();
					for (int i = 0; i < orders.size(); ++i) {
						TradeRecord order = orders.get(i);
						if (order.isAdjusted() && (order.isLimitSwap() || order.isLimitOrder())
								&& (productTypeFilter == null || order.getProductType() == productTypeFilter)) {
							PositionItem pItem = new PositionItem(orders.get(i), i,
									tradeManager, showClientCode);
							newPendingItems.add(pItem);
						}
					}
					updateItems(newPendingItems);
				}
				else
				{
					// merge
					ArrayList<PositionItem> items = pendingItems;
					
					for (TradeRecord order : orders) {
						for (PositionItem pItem : items) {
							if ((pItem.getStatusCode() != null && order.getBookId() != null
									&& pItem.getStatusCode() == order.getBookId())
									|| (pItem.getTradeTypeCode() != null && order.getSequence() != null
											&& pItem.getTradeTypeCode() == order.getSequence())) {
								int position = items.indexOf(pItem);
								pItem.update(order, position);
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			
		}
		
		priLoading = false;
	}

	/**
	 * Runs on the handler's thread. It fetches trades for the selected type, keeps only pending
	 * ones, and lets the equals check choose between rebuilding and merging. Before any type is
	 * chosen, selectedOrderType is -1, so the last branch runs with getTradesByType(-1).
	 */
	private void refreshOrders() 
	{		
		if (selectedOrderType == 101)
		{
			 List<TradeRecord> orders = tradeManager.getOpenTrades();
			 orders = filterPending(orders);
			 loadCfdOrders(orders.equals(pendingItems) == false, orders);
		}
		else if (selectedOrderType == 11)
		{
			List<TradeRecord> orders = tradeManager.getTradesByType(selectedOrderType);
			orders = filterPending(orders);
			loadPriOrders(orders.equals(pendingItems) == false, orders);
		}
		else
		{
			List<TradeRecord> orders = tradeManager.getTradesByType(selectedOrderType);
			orders = filterPending(orders);
			loadBinaryOrders(orders.equals(pendingItems) == false, orders);
		}
		
		// When a refresh was requested, an empty background task is used only to show a
		// cancellable progress dialog around the redraw. Otherwise the list redraws at once.
		if (refreshRequested) {

			new ProgressTask() {
				@Override
				protected StatusResult doInBackground(Void... arg0) {

					return null;
				}

				@Override
				protected void onPostExecute(StatusResult result) {
					notifyListChanged();
					dismissProgress();
				}

				@Override
				protected void onCancelled() {
					dismissProgress();
				}

				@Override
				protected void onPreExecute() {
					showProgress(getParent(), null, null, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
				}
			}.execute();
		} else {
			notifyListChanged();
		}
	}
	
	/**
	 * Clearing and refilling happen together in one UI-thread runnable, so the adapter never draws
	 * a half-filled list.
	 */
	private void updateItems(final ArrayList<PositionItem> newPendingItems) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pendingItems.clear();
				pendingItems.addAll(newPendingItems);				
			}}); 
	}
	
	/**
	 * The empty view is only toggled once a type has been chosen. INVISIBLE keeps its layout space
	 * while rows are shown.
	 */
	private void notifyListChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((PendingAdapter) getListAdapter()).notifyDataSetChanged();
				if (selectedOrderType != -1) {
					emptyView.setVisibility(getListAdapter().isEmpty() ? View.VISIBLE : View.INVISIBLE);
				}
			}}); 
	}

	/**
	 * Sets the flag so this refresh shows a progress dialog, then goes through the same handler
	 * path as order-list events.
	 */
	public void ibtnRefresh_onClick(View target) {
		refreshRequested = true;
		handler.sendEmptyMessage(PendingAction.ORDER_LIST_CHANGE.ordinal());
	}
	
	/**
	 * Uses one of three row layouts for each trade. Adjusted trades use the PRI layout with
	 * bindOptionRow, settled trades use the option layout with bindBinaryRow, and all others use
	 * the default layout with bindDefaultRow.
	 */
	private class PendingAdapter extends ArrayAdapter<PositionItem> {

		private ConsolidateFieldFormatter formatter = new ConsolidateFieldFormatter(appContext);
		
		public PendingAdapter(Context context) {
			super(context, -1, pendingItems);
		}

		private class ViewHolder {
			@BindId(R.id.tvProduct) TextView product;
			@BindId(R.id.tvClientCode)TextView clientCode;
			@BindId(R.id.tvSide) TextView side;
			@BindId(R.id.tvPrice) TextView price;
			@BindId(R.id.tvSize)TextView size;
			
			@BindId(R.id.tvDurationValue)TextView duration;
			@BindId(R.id.tvInvestAmountValue)TextView investAmount;
			@BindId(R.id.tvTenorValue)	TextView tenor;
			@BindId(R.id.tvStrikeValue)	TextView strike;
			@BindId(R.id.tvTargetReturnValue) TextView targetReturn;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must cover values 0 to 2 from getItemViewType so recycled rows always come from a
			// layout of the same type.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Adjusted is tested before settled, so a trade that is both gets type 2.
			if (getItem(position).getPosition().isAdjusted()) {
				return 2;
			}
			else if (getItem(position).getPosition().isSettled()) {
				return 1;
			} else {
				return 0;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PositionItem item = getItem(position);
			ViewHolder viewHolder;
			View row = null;
			// New rows are inflated for their view type and hold their bound views in the tag.
			// Recycled rows reuse that holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = getLayoutInflater();
				switch (getItemViewType(position)) {
				case 1:
					row = inflater.inflate(
							R.layout.pending_position_option_itemrow, parent,
							false);
					break;
				case 0:
					row = inflater.inflate(R.layout.pending_position_itemrow,
							parent, false);
					break;
				case 2:
					row = inflater.inflate(
							R.layout.pending_position_pri_itemrow, parent,
							false);
					break;
				default:
					Log.e("PendingPosition", "unknown view type:" +getItemViewType(position));
					return null;
				}
				UiHelper.injectViews(viewHolder, row);
				// Set only when a row is inflated, since showClientCode does not change after
				// onCreate.
				viewHolder.clientCode.setVisibility(showClientCode ? View.VISIBLE : View.GONE);
				row.setTag(viewHolder);
			}
			else {
				row = convertView;
				viewHolder = (ViewHolder) row.getTag();
			}
			
			viewHolder.product.setText(item.getContractName());
			viewHolder.clientCode.setText(item.getSymbol());
			
			
			switch (getItemViewType(position)) {
			case 0:
				bindDefaultRow(viewHolder, item);
				break;
			case 1:
				bindBinaryRow(viewHolder, item);
				break;
			case 2:
				bindOptionRow(viewHolder, item);
				break;
			}
				
			return row;
		}

		/**
		 * Adds an Open or Settle prefix when the trade is unsettled, or when decimals is 8, or
		 * sell count is 8 with decimals 2. Style 1 reads Sell and any other style Buy. The option
		 * type is appended for decimals 8 or 12, or for sell count 8 with decimals 2. For example,
		 * an unsettled limit order with style 1 and null decimals gives the localized "Open Sell".
		 */
		private String describeOrder(FxOptionTrade order) {
			StringBuilder sb = new StringBuilder();
			if (!order.isSettled()
					|| order.getDecimals() != null
					&& (order.getSellCount() == 8 && order.getDecimals() == 2 || order.getDecimals() == 8)) {
				sb.append((order.isLimitOrder() || order.isLimitOrder()? localize("Open") : localize("Settle") ) + " ");
			}
			sb.append(order.getStyle() == 1 ? localize("Sell"): localize("Buy"));
			if (order.getDecimals() != null
					&& (order.getSellCount() == 8 && order.getDecimals() == 2
					|| order.getDecimals() == 8
					|| order.getDecimals() == 12)) {
				sb.append(" " +localize(order.getOptionType()));
			}
			return sb.toString();

		}

		private void bindDefaultRow(ViewHolder viewHolder, PositionItem item) {
			FxOptionTrade order = item.getPosition();
			// The trigger price is the adjustment scaled to the price decimals, as Open Positions shows it. A null result shows
			// N/A.
			BigDecimal triggerPrice = DisplayFormat.scaleOrNull(order.getAdjustment(), item.getPrecision());
			viewHolder.price.setText(triggerPrice == null ? localize("N/A") : triggerPrice.toString());
			
			viewHolder.side.setText(localize(describeOrder(order)));
			// The size is the trade amount in BigDecimal string form, with no scaling.
			viewHolder.size.setText(order.getAmount().toString());

		}

		private void bindOptionRow(ViewHolder viewHolder, PositionItem item) {
			FxOptionTrade order = item.getPosition();
			viewHolder.duration.setText(order.getComment());
			// A null invest amount clears the field. Otherwise the value is truncated using the revision
			// value.
			viewHolder.investAmount.setText(order.getInterest() != null ? 
					DecimalUtil.truncate(order.getInterest(), order.getReturnRateDecimals()).toString() : null);
			// A null adjusted strike shows the literal N/A, unlocalized. Otherwise it shows a
			// percentage using the return-rate decimals.
			viewHolder.targetReturn.setText(order.getAdjustedStrike() != null? 
					DecimalUtil.formatPercent(order.getAdjustedStrike(), order.getReturnRateDecimals(), true): "N/A");
		}

		/**
		 * Fills side, tenor and strike. The strike is truncated to the return-rate decimals, and a
		 * null strike clears the field.
		 */
		private void bindBinaryRow(ViewHolder viewHolder, PositionItem item) {
			FxOptionTrade order = item.getPosition();
			viewHolder.side.setText(describeOrder(order));
			viewHolder.tenor.setText(formatter.formatTenor(order));
			viewHolder.strike.setText(order.getStrikeValue() != null? 
					DecimalUtil.truncate(order.getStrikeValue(), order.getReturnRateDecimals()).toString() : null);
			
			int decimals = item.getPosition().getDecimals();
			// With decimals 2 the target return is the raw adjustment. Otherwise it is the
			// adjusted strike as a percentage, using the leg count as the number of decimals.
			if (decimals == 2) {
				viewHolder.targetReturn.setText(order.getAdjustment() == null ? null : order.getAdjustment().toString());
			} else {
				viewHolder.targetReturn.setText(order.getAdjustedStrike() != null? 
						DecimalUtil.formatPercent(order.getAdjustedStrike(), order.getLegCount(), true): "N/A");
			}
		}		
	}
	
	/**
	 * Profit and loss updates trigger no refresh of this list.
	 */
	@Override
	public void onOrderPLChange() {

	}
	
	/**
	 * Its ordinal is sent as Message.what, and the handler maps it back through values().
	 */
	enum PendingAction {
		ORDER_LIST_CHANGE
	}
	/**
	 * Built when the activity is constructed, so it runs refreshOrders on that thread's looper,
	 * the main thread, whatever thread asked for the refresh.
	 */
	private final Handler handler = new Handler()
 {
		public void handleMessage(Message msg) {

			switch (PendingAction.values()[msg.what]) {
			case ORDER_LIST_CHANGE:
				refreshOrders();
				break;
			}
		}
	};

	/**
	 * The order matters. Views are bound before the adapter is set, and tradeManager is read
	 * before the product scan. The scan sets the flags that loadOrderTypes reads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pending_position);
		bindViews();
		translateViews(R.id.tvEmpty);
		
		this.appContext = getAppContext();
		this.tradeManager = appContext.getState();
		showClientCode = appContext.getLoginInfo().getActive();

		adapter = new PendingAdapter(this);
		setListAdapter(adapter);

		productUtil.setSortMode(PositionSorter.SortMode.DATE);
		
		List<ProductInfo> products = tradeManager.getProducts();
		for (int i = 0; i < products.size(); ++i) {
			ProductInfo product = products.get(i);
			// When the login is not an agent (isAgent false), only products of the configured client code count.
			if (!tradeManager.getClient().isAgent()
					&& !product.getClientCode().equals(appContext.getLoginInfo().getName())) {
				continue;
			}
			if (!hasPri) {
				hasPri = tradeManager.isProductAvailable(product, 11);
			}
			if (!hasShortBinary) {
				hasShortBinary = tradeManager.isProductAvailable(product, 12);
			}
			if (!hasLongBinary) {
				hasLongBinary = tradeManager.isProductAvailable(product, 8);
			}
			if (!hasOptionTab) {
				hasOptionTab = tradeManager.isProductAvailable(product, 2);
			}
			if (!hasCfdTab) {
				hasCfdTab = tradeManager.isProductTradable(product);
			}
			
			// The scan stops early once all five flags are true.
			if (hasPri && hasShortBinary && hasLongBinary && hasOptionTab && hasCfdTab) {
				break;
			}
		}
		
		loadOrderTypes();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with addOrderListener in onResume, so order events only arrive while the screen is
		// in the foreground.
		tradeManager.removeOrderListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refreshRequested = false;
		tradeManager.addOrderListener(this);
		handler.sendEmptyMessage(PendingAction.ORDER_LIST_CHANGE.ordinal());
	}
	
	@Override
	public void onOrderListChange() {
		refreshRequested = false;
		handler.sendEmptyMessage(PendingAction.ORDER_LIST_CHANGE.ordinal());
	}
	
	/**
	 * Builds the spinner entries in a fixed order: CFD (101), PRI (11), Short Binary (12), Long
	 * Binary (8) and Option (2). An entry is only added when its has* flag is set. A failure
	 * stores loadError and returns null, and onPostExecute dismisses the dialog and reports the
	 * error.
	 */
	class OrderProductTypeInitTask extends AsyncTask<Void, Void, List<OrderTypeItem>>
	{
		private ProgressDialog progressDialog;
		private final Context context;

		public OrderProductTypeInitTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected List<OrderTypeItem> doInBackground(Void... arg0)
		{
			List<OrderTypeItem> orderTypes = new ArrayList<OrderTypeItem>();
			try {
				if( hasCfdTab )
					orderTypes.add(new OrderTypeItem(101, Localizer.lookup("CFD-Tab")));
				if( hasPri )
					orderTypes.add(new OrderTypeItem(11, Localizer.lookup("PRI")));
				if( hasShortBinary )
					orderTypes.add(new OrderTypeItem(12, Localizer.lookup("Short Binary")));
				if( hasLongBinary )
					orderTypes.add(new OrderTypeItem(8, Localizer.lookup("Long Binary")));
				if( hasOptionTab )
					orderTypes.add(new OrderTypeItem(2, Localizer.lookup("Option-Tab")));
				
			} catch (Throwable e) {
				// Written on the background thread and read in onPostExecute, which runs after
				// doInBackground has finished.
				loadError = e;
				return null;
			}

			return orderTypes;
		}		
		private Throwable loadError;
		
		
		public String getErrorMessage(Throwable throwable)
		{
			String msg;
			// RetryableException and UserException map to "Network Failure", ServiceException to
			// "Err_System_Busy", and anything else to "Error". The key is then localized.
			if( throwable instanceof RetryableException || throwable instanceof UserException)
				msg = "Network Failure";
			else if( throwable instanceof ServiceException )
				msg = "Err_System_Busy";
			else
				msg = "Error";
			
			return Localizer.lookup(msg);
		}
		
		public void dismissProgress()
		{
			// Returns early if the dialog was never shown or is already gone. Clearing the
			// reference makes a second call do nothing.
			if( progressDialog == null || !progressDialog.isShowing() )
				return;
			try
			{
				progressDialog.dismiss();				
			}
			catch(Throwable t)
			{
				Log.e("OrderProductTypeInitTask", "Failed to dismiss progress dialog", t);
			}
			progressDialog = null;	
		}
		
		@Override
		protected void onPostExecute(List<OrderTypeItem> orderTypes)
		{
			dismissProgress();
			
			if( loadError != null ) {
				Log.e("OrderProductTypeInitTask", "Error in Short Term Init", loadError);
				showError(loadError, context);
			}
			
		}
		
		/**
		 * Any failure to build or show the dialog is only logged.
		 */
		public void showErrorDialog(String message, Context context)
		{
			try {
				new AlertDialog.Builder(context)
						.setMessage(message)
						.setTitle(Localizer.lookup("Error"))
						.setNeutralButton(Localizer.lookup("OK"), null).show();
			} catch (Throwable e) {
				Log.e("OrderProductTypeInitTask", "Failed to show error in a dialog", e);
			}
		}
		
		public void showError(Throwable throwable, Context context)
		{
			String msg = getErrorMessage(throwable);
			showErrorDialog(msg, context);
		}

		public void showProgressDialog(Context context, String title, String message, DialogInterface.OnCancelListener onCancel)
		{
			progressDialog = new ProgressDialog(context);			
			if( title != null ) 
				progressDialog.setTitle(title);
			if( message != null )  {
				progressDialog.setMessage(message);
			} else {
				AppContext appContext = (AppContext) context.getApplicationContext();
				// With no message given, partner builds show "Processing" and others show
				// "Waiting...".
				progressDialog.setMessage((AppContext.isPrimaryPartner() || AppContext.isSecondaryPartner()) ? Localizer.lookup("Processing") : Localizer.lookup("Waiting")+"..." );
			}
			progressDialog.setIndeterminate(true);
			// The dialog is cancellable only when a listener is given. onPreExecute passes null,
			// so the user cannot dismiss the init dialog.
			progressDialog.setCancelable(onCancel != null);
			if (onCancel != null) {
				progressDialog.setOnCancelListener(onCancel);
			}
			try {
				progressDialog.show();
			} catch (Throwable t) {
				Log.e("OrderProductTypeInitTask", "Failed to show progress dialog", t);
			}
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog(context, Localizer.lookup("Order Type Init"), null, null);
		}
	}
	
}
