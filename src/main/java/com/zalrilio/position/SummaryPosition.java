/*
 * Lists the user's open orders as summary rows, merging orders that share a product and side into
 * one row with a total size, a size-weighted average price and a summed floating P/L. Between
 * onResume and onPause the activity is registered as an order listener on the FEControlManager
 * from app state. Each change callback, resume and refresh click posts an UpdateType message to
 * eventHandler, which rebuilds the rows from a copy of the open orders. reloadItems drops type-8
 * orders, then either splits the orders by client code first or merges them directly. It refills
 * the shared items list that PositionAdapter renders with one of two row layouts.
 */
package com.zalrilio.position;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SummaryPosition extends BaseActivity2 implements OrderListener
{
	/**
	 * Backs PositionAdapter directly; reloadItems clears and refills it in place, then notifies
	 * the adapter.
	 */
	private final List<PositionEntry> items = new ArrayList<PositionEntry>();
	/**
	 * Taken from app state in onCreate; supplies open orders, per-order balances, agent decimals
	 * and polling control.
	 */
	private FEControlManager orderManager;

	private AppContext appContext;
	/**
	 * Copied from the login's active flag. When true, orders are split by client code and each row
	 * shows its client code.
	 */
	private boolean groupByTicket;

	/**
	 * Merges with a linear search through the entries built so far. Orders A buy, A buy, A sell, B
	 * buy give three entries: the two A buys merged, then A sell, then B buy, in order of first
	 * appearance. A null list returns an empty list.
	 */
	public List<PositionEntry> buildItems(List<OrderDetail> items2)
	{
		final List<PositionEntry> entries = new ArrayList<PositionEntry>();
		
		if(items2 == null)
			return entries;

		// Orders of the same product and side are merged into one entry
		for(int i = 0; i < items2.size(); i++)
		{
			OrderDetail o = items2.get(i);
			int found;
			for(found = 0; found < entries.size(); found++)
			{
				if(entries.get(found).getRecord().getProductName().equals(o.getProductName()) && entries.get(found).getRecord().getSide() == o.getSide())
				{
					entries.get(found).merge(o);
					break;
				}
			}

			// found reaches entries.size() only when the search ran to the end without a match, so
			// the order starts a new entry.
			if(found >= entries.size())
				entries.add(new PositionEntry(o));
		}
		
		return entries;
	}

	/**
	 * Splits the list into runs of consecutive orders with the same client code and merges each
	 * run separately. Only adjacent orders are grouped, so clients A, A, B, A give three runs: [A,
	 * A], [B] and [A].
	 */
	private List<PositionEntry> groupOrders(List<OrderDetail> items2)
	{
		List<PositionEntry> l = new ArrayList<>();
		if(items2.isEmpty())
			return l;
		List<OrderDetail> group;
		List<PositionEntry> entries;
		String currentClient = items2.get(0).getClientCode();
		int i, start;
		for(i = 1, start = 0; i < items2.size(); i++)
		{
			if(currentClient.equals(items2.get(i).getClientCode()))
				continue;

			group = new ArrayList<>();
			for(; start < i; start++)
				group.add(items2.get(start));

			entries = new ArrayList<>();
			List<PositionEntry> e = buildItems(group);
			l.addAll(e);
			currentClient = items2.get(i).getClientCode();
			start = i;
		}

		// The loop flushes a run only when the client changes, so the last run is built here.
		group = new ArrayList<>();
		for(; start < items2.size(); start++)
			group.add(items2.get(start));
		entries = new ArrayList<>();
		List<PositionEntry> e = buildItems(group);
		l.addAll(e);
		return l;
	}

	/**
	 * One summary row. The first merged order stays as the representative record for product,
	 * side, client code and decimals.
	 */
	private class PositionEntry
	{
		private BigDecimal averagePrice, floatingPl;
		private OrderDetail record;
		private BigDecimal totalSize;

		PositionEntry(OrderDetail record1)
		{
			record = record1;
			totalSize = record1.getSize();
			averagePrice = record1.getPrice();
			// Starts from the manager's balance for this order, which may be null.
			floatingPl = orderManager.getBalanceFor(record1.getId());
		}

		public BigDecimal getTotalSize()
		{
			return totalSize;
		}

		/**
		 * Folds another order into this row. With an average of 1.10 over size 2, merging price
		 * 1.20 with size 3 gives (2.20 + 3.60) / 5 = 1.16, kept at the first record's decimals
		 * plus two places and rounded up.
		 */
		public void merge(OrderDetail record)
		{
			// Size-weighted average of the prices
			averagePrice = averagePrice.multiply(totalSize).add(record.getPrice().multiply(record.getSize()))
				.divide(totalSize.add(record.getSize()), this.record.getDecimals() + 2, BigDecimal.ROUND_UP);
			// Updated only after the average, because the formula above needs the old total size.
			totalSize = totalSize.add(record.getSize());

			// Once the floating P/L is null it stays null. A merged order whose balance is null is
			// skipped instead of clearing the sum.
			if(floatingPl != null)
			{
				BigDecimal balance = orderManager.getBalanceFor(record.getId());
				if(balance != null)
					floatingPl = floatingPl.add(balance);
			}
		}

		public BigDecimal getAveragePrice()
		{
			return averagePrice;
		}

		public OrderDetail getRecord()
		{
			return record;
		}

		public BigDecimal getFloatingPl()
		{
			return floatingPl;
		}

	}

	/**
	 * Shows the loading state and queues the same reload that an order-list change triggers.
	 */
	public void ibtnRefresh_onClick(View view)
	{
		setLoading(true);
		eventHandler.sendEmptyMessage(UpdateType.ORDER_LIST_CHANGE.ordinal());
	}

	private class PositionAdapter extends ArrayAdapter<PositionEntry>
	{
		public PositionAdapter(Context context)
		{
			// The resource id is unused because getView inflates its own layouts; the shared items
			// list is the adapter's data.
			super(context, -1, items);
		}

		private class ViewHolder
		{
			@BindId(R.id.tvFloatingPLVal)
			TextView floatingPl;

			@BindId(R.id.tvSide)
			TextView side;

			@BindId(R.id.tvSize)
			TextView size;

			@BindId(R.id.tvProduct)
			TextView product;

			@BindId(R.id.tvPrice)
			TextView price;

			@BindId(R.id.tvOrderDetail)
			TextView orderDetail;

			@BindId(R.id.tvPremium)
			TextView premium;

			@BindId(R.id.progressBar)
			ProgressBar progressBar;

			@BindId(R.id.tvPayoutRate)
			TextView payoutRate;

			@BindId(R.id.tvClientCode)
			TextView clientCode;
		}

		private void bindPositionRow(ViewHolder holder, PositionEntry e)
		{
			// Floating P/L is scaled to the agent's decimals, not to the record's.
			BigDecimal floatingPl = DisplayFormat.scaleOrNull(e.getFloatingPl(), orderManager.getAgentInfo().getDecimals());

			holder.side.setText(localize(DisplayFormat.formatSideLabel(e.getRecord().getSide())));
			holder.size.setText(e.getTotalSize().toString());
			// Primary and secondary partners pass labelColor as the color override; everyone else
			// passes null.
			UiHelper.setColoredDecimal(holder.floatingPl, floatingPl, getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? Integer.valueOf(R.color.labelColor) : null, null);
		}

		/**
		 * Premium is shown with 2 places and payout rate with 1, and the progress bar is set to a
		 * fixed 50.
		 */
		private void bindOptionRow(ViewHolder holder, PositionEntry e)
		{
			BigDecimal premium = DisplayFormat.scaleOrNull(e.getRecord().getPremium(), 2);
			BigDecimal payoutRate = DisplayFormat.scaleOrNull(e.getRecord().getPayoutRate(), 1);
			holder.orderDetail.setText(e.getRecord().getOptionType().toString());
			holder.premium.setText(premium.toString());
			holder.progressBar.setProgress(50);
			holder.payoutRate.setText(payoutRate.toString());
		}

		@Override
		public int getItemViewType(int position)
		{
			PositionEntry e = getItem(position);
			// Orders with type code 8 use the option layout (1); every other order uses the
			// position layout (0).
			return e.getRecord().getOrderType().getCode() != 8 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount()
		{
			// Must equal the number of values getItemViewType returns, so that the list only
			// recycles a row into the same layout.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row;
			ViewHolder holder;
			// A new row is inflated for its view type, its BindId fields are injected into the
			// holder, and the floating P/L label is translated.
			if(convertView == null)
			{
				holder = new ViewHolder();

				switch(getItemViewType(position))
				{
					case 0:
						row = getLayoutInflater().inflate(R.layout.summary_position_itemrow, parent, false);
						UiHelper.injectViews(holder, row);
						UiHelper.translateViewsById(row, R.id.tvFloatingPL);
						break;
					case 1:
						row = getLayoutInflater().inflate(R.layout.open_position_option_itemrow, parent, false);
						UiHelper.injectViews(holder, row);
						UiHelper.translateViewsById(row, R.id.tvFloatingPL);
						break;
					default:
						Log.e("PortfolioSummary", "unknown view type:" + getItemViewType(position));
						return null;
				}

				// Client codes are visible only when orders are grouped by client.
				holder.clientCode.setVisibility(groupByTicket ? View.VISIBLE : View.GONE);
				row.setTag(holder);
			} else
			{
				row = convertView;
				// A recycled row keeps its holder in the tag, so no view lookups are repeated.
				holder = (ViewHolder)convertView.getTag();
			}

			PositionEntry e = items.get(position);
			Integer scale = e.getRecord().getDecimals();
			// The average price is scaled to the representative record's decimals and shown as
			// "N/A" when that gives null.
			BigDecimal average = DisplayFormat.scaleOrNull(e.getAveragePrice(), scale);
			holder.product.setText(e.getRecord().getProductName());
			holder.clientCode.setText(e.getRecord().getClientCode());
			holder.price.setText(average == null ? localize("N/A") : average.toString());

			switch(getItemViewType(position))
			{
				case 0:
					bindPositionRow(holder, e);
					break;
				case 1:
					bindOptionRow(holder, e);
				default:
					break;
			}
			return row;
		}
	}

	/**
	 * Created with the activity, so it handles messages on the UI thread. msg.what carries an
	 * UpdateType ordinal, and both kinds of change lead to a full reload.
	 */
	private final Handler eventHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			UpdateType updateType = UpdateType.values()[msg.what];
			switch(updateType)
			{
				case ORDER_LIST_CHANGE:
				case ORDER_PL_CHANGE:
					// Works on the manager's copy of the open orders, so the rebuild does not
					// share the manager's own list.
					reloadItems(SummaryPosition.this.orderManager.getOpenOrdersCopy());
					break;
				default:
					break;
			}
		}
	};

	enum UpdateType
	{
		ORDER_LIST_CHANGE, ORDER_PL_CHANGE,
	}

	private void reloadItems(List<OrderDetail> items2)
	{
		// Clears the loading state before rebuilding, so a refresh that returns nothing still
		// shows the empty view.
		setLoading(false);
		items.clear();
		if(items2 != null && items2.size() > 0)
		{
			List<OrderDetail> l = new ArrayList<OrderDetail>();
			for(int i = 0; i < items2.size(); i++)
			{
				OrderDetail order = items2.get(i);
				// Type-8 orders are left out of the summary.
				if(order.getOrderType().getCode() != 8)
					l.add(order);
			}

			items.addAll(groupByTicket ? groupOrders(l) : buildItems(l));
		}
		((PositionAdapter)this.getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary_position);
		bindViews();
		setEmptyViewId(android.R.id.empty);

		appContext = getAppContext();
		orderManager = appContext.getState();
		// Fixed for this activity's lifetime; it decides both the grouping in reloadItems and
		// client-code visibility in getView.
		groupByTicket = appContext.getLoginInfo().getActive();
		setListAdapter(new PositionAdapter(this));
		// Shows the loading state until the first reload posted by onResume finishes.
		setLoading(true);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops updates while paused; onResume registers the listener and starts polling again.
		orderManager.removeOrderListener(this);
		orderManager.disablePolling();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		orderManager.addOrderListener(this);
		orderManager.enablePolling();
		// Reloads at once on resume instead of waiting for the next change callback.
		eventHandler.sendEmptyMessage(UpdateType.ORDER_LIST_CHANGE.ordinal());
		getListView().invalidateViews();
	}

	@Override
	public void onOrderPLChange()
	{
		// Callbacks only post a message, so the reload and adapter update run on the handler's
		// thread.
		eventHandler.sendEmptyMessage(UpdateType.ORDER_PL_CHANGE.ordinal());
	}

	@Override
	public void onOrderListChange()
	{
		eventHandler.sendEmptyMessage(UpdateType.ORDER_LIST_CHANGE.ordinal());
	}
}
