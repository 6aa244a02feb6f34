/*
 * An activity that shows a live quote list limited to a product set read from a remote properties
 * file. On each resume a background task loads that file, and on success a QuoteStreamConnector is
 * started with the parsed hosts, ports and branch code, with this activity passed as its view.
 * Calls to update are posted to the main thread. The first non-empty batch fills the rows in
 * product-list order, and later batches append newly seen products and merge changes into existing
 * rows. Rows are located through a rank-to-index map, and pausing cancels the load and shuts the
 * session down.
 */
package com.zalrilio.quote;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.UiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class QuoteOnly extends BaseActivity2 implements QuoteView {

	private QuoteStreamConnector session;
	private String[] hosts;
	private int[] fromPorts;
	private int[] toPorts;
	private int branchCode;
	private boolean retrying = false;
	private String[] productList;
	private int[] productPipettes;

	@BindId(R.id.tvAsk)
	private TextView askView;

	@BindId(R.id.empty)
	private TextView emptyView;

	private ArrayAdapter<Quote2> adapter;

	private AsyncTask<Void, Void, Boolean> loadTask;

	private final List<Quote2> rows = new ArrayList<Quote2>();

	/**
	 * Maps a record's rank to its index in rows. Rows are only ever appended, so a stored index
	 * stays valid once written.
	 */
	private final SparseIntArray positions = new SparseIntArray();

	@Override
	public void update(final Map snapshot, final ArrayList mDeletePack,
			final ArrayList mPortion) {
		// Posting runs every row and adapter change on the main looper, because the handler is
		// created when the activity is constructed.
		handler.post(new Runnable() {

			@Override
			public void run() {
				updateRows(snapshot, mDeletePack, mPortion);
			}

		});
	}

	private void addMatchingRows(ArrayList<QuoteRecord> newRecords) {
		// Starts at the current row count, so each appended row's stored index matches the slot it
		// lands in.
		int newPosition = rows.size();
		for (QuoteRecord record : newRecords) {

			boolean allowed = false;
			// Linear scan over productList: a record whose symbol is not configured is dropped.
			for (String product : productList) {
				if (product.equals(record.getSymbol())) {
					allowed = true;
					break;
				}
			}			
			
			if (!allowed)
				continue;
			
			int rank = record.getRank();
			int old = positions.get(rank, -1);
			// A rank already in positions already has a row, so it is skipped instead of being
			// added twice.
			if (old != -1)
				continue;
			rows.add(new Quote2(record));
			positions.put(rank, newPosition++);
		}

		adapter.notifyDataSetChanged();
	}

	private void loadInitialRows(Map<String, QuoteRecord> records) {
		// Walks productList instead of the map, so rows appear in configured order and configured
		// symbols absent from the snapshot are skipped.
		for (int i = 0; i < productList.length; i++) {
			QuoteRecord src = records.get(productList[i]);
			if (src == null)
				continue;
			Quote2 row = new Quote2(src);
			// productPipettes is index-aligned with productList, because loadConfig drops it when
			// the lengths differ.
			if (productPipettes != null)
				row.setDecimals(productPipettes[i]);
			// Put before add, so the first row maps to 0, the second to 1, and so on.
			positions.put(src.getRank(), rows.size());
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
	}
	
	private int[] parseIntArray(String[] s) {
		// For example {"8000","8001"} gives {8000, 8001}. A non-numeric or space-padded entry
		// throws NumberFormatException, which makes the config load report failure.
		int[] result = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			result[i] = Integer.parseInt(s[i]);
		}
		return result;
	}

	private void updateRows(Map records, ArrayList mDeletePack,
			ArrayList mPortion) {
		// With no rows yet, the whole snapshot is treated as the initial load and this call's
		// portion and pack are ignored. If none of the products are present, rows stays empty and
		// the next update tries again.
		if (rows.isEmpty()) {
			loadInitialRows(records);
			return;
		}

		if (mPortion != null && !mPortion.isEmpty()) {
			addMatchingRows(mPortion);
		}

		// Each record in mDeletePack is merged into an existing row rather than removed.
		applyUpdates(mDeletePack);
	}

	private final Handler handler = new Handler();

	private void setupAdapter() {
		// getView is overridden to inflate quote_itemrow itself, so the -1 resource is not used to
		// build rows.
		setListAdapter(adapter = new ArrayAdapter<Quote2>(this, -1, rows) {

			// Caches the row's bound views in the row's tag, so recycled rows skip the view
			// lookups.
			class RowHolder {
				@BindId(R.id.tvProduct)
				TextView productView;

				@BindId(R.id.tvHighBid)
				TextView highBidLabel;

				@BindId(R.id.tvHighBidVal)
				TextView highBidView;

				@BindId(R.id.tvLowBid)
				TextView lowBidLabel;

				@BindId(R.id.tvLowBidVal)
				TextView lowBidView;
				
				@BindId(R.id.ptBid)
				PriceText bidView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RowHolder holder;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.quote_itemrow, parent, false);
					holder = new RowHolder();
					UiHelper.injectViews(holder, convertView);
					convertView.setTag(holder);
				} else
					holder = (RowHolder) convertView.getTag();

				// Odd positions get ROW and even ones get ALT_ROW, so row 0 is ALT_ROW.
				convertView.setBackgroundColor(position % 2 != 0 ? QuoteColor.ROW
						.getColor2() : QuoteColor.ALT_ROW.getColor2());

				Quote2 row = getItem(position);
				holder.productView.setText(row.getSymbol());
				holder.bidView.setPriceParts(row.getClosePrice(), row.getDecimals(), 2);
				holder.highBidView.setText(row.getAsk());
				holder.lowBidView.setText(row.getName());
				
				// Only exchange "A" rows are colored by their last trend; any other value greys
				// out the whole row.
				if ("A".equals(row.getExchange())) {
					holder.productView.setTextColor(QuoteColor.TEXT.getColor2());
					holder.bidView.setPriceColor(row.getLastTrend());
					holder.highBidLabel.setTextColor(row.getLastTrend().getColor2());
					holder.highBidView.setTextColor(row.getLastTrend().getColor2());
					holder.lowBidLabel.setTextColor(row.getLastTrend().getColor2());
					holder.lowBidView.setTextColor(row.getLastTrend().getColor2());
				} else {
					holder.productView.setTextColor(QuoteColor.INACTIVE.getColor2());
					holder.bidView.setPriceColor(QuoteColor.INACTIVE);
					holder.highBidLabel.setTextColor(QuoteColor.INACTIVE.getColor2());
					holder.highBidView.setTextColor(QuoteColor.INACTIVE.getColor2());
					holder.lowBidLabel.setTextColor(QuoteColor.INACTIVE.getColor2());
					holder.lowBidView.setTextColor(QuoteColor.INACTIVE.getColor2());
				}
				
				return convertView;
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from being shown.
		return false;
	}

	public void refreshStatus() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// While retrying, a half-transparent banner with a localized notice covers the
				// list; otherwise the banner is cleared.
				if (retrying) {
					emptyView.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.half_transparent));
					emptyView.setText(localize("Quote-Quote Data is not available now, Retrying..."));
				} else {
					emptyView.setBackgroundColor(Color.TRANSPARENT);
					emptyView.setText("");
				}
			}
		});
	}

	@Override
	public void refresh() {
	}

	@Override
	public void clear() {
		// clear turns the retrying banner on and pause turns it off.
		retrying = true;
		refreshStatus();
	}

	@Override
	public void showMessage(String msgDetail) {
	}

	@Override
	public void setLoading(boolean toggle) {
	}

	@Override
	public void pause() {
		retrying = false;
		refreshStatus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote);
		getActionBar().hide();
		
		bindViews();
		translateViews(R.id.tvProduct, R.id.tvBid, R.id.tvAsk);

		// Hide the ask column header
		askView.setVisibility(View.INVISIBLE);

		setupAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new AsyncTask is built on every resume, because an AsyncTask instance can only be
		// executed once.
		runOnUiThread(startTask);
	}

	private Runnable startTask = new Runnable() {

		@Override
		public void run() {
			loadTask = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// The network read runs off the main thread. The fields it sets are read
						// in onPostExecute after the task completes.
						loadConfig(); // sync
						return true;
					} catch (Exception e) {
						Log.e("QuoteOnly", "initQuoteParameter", e);
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// On failure, such as a missing key causing a NullPointerException on split,
					// no session starts until the next resume.
					if (result) {
						session = new QuoteStreamConnector(QuoteOnly.this, hosts, fromPorts, toPorts,
								true, "C", "NOTRADESESSIONID", branchCode, 800L);
						session.setAsyncMode(true);
						session.setBinaryMode(true);
						session.start();
					}
				}
			};
			loadTask.execute();
		}
	};
	
	private void loadConfig() throws IOException {
		InputStream input = new URL(AppContext.getServerConfig().getQuoteOnlyUrl()).openStream();
		Properties properties = new Properties();
		properties.load(input);
		input.close();

		hosts = properties.getProperty("hostquoteserver").split(",");
		fromPorts = parseIntArray(properties.getProperty("fromportsquoteserver").split(","));
		toPorts = parseIntArray(properties.getProperty("toportsquoteserver").split(","));
		branchCode = Integer.parseInt(properties.getProperty("branchcode"));
		// split takes a regex, so the + separator must be escaped.
		productList = properties.getProperty("productlist").split("\\+");
		if (properties.getProperty("productpipette") != null) {
			productPipettes = parseIntArray(properties.getProperty("productpipette").split("\\+"));
			// A count mismatch discards all pipettes and rows keep their own decimals.
			if (productPipettes.length != productList.length) {
				productPipettes = null;
			}
		}
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		// A cancelled AsyncTask does not run onPostExecute, so cancelling before it finishes also
		// prevents a session from starting.
		if (loadTask != null)
			loadTask.cancel(true);
		if (session != null)
			session.shutdown();
	}
	
	private void applyUpdates(ArrayList<QuoteRecord> mDeletePack) {
		// Records whose rank has no row are ignored.
		for (QuoteRecord updated : mDeletePack) {
			int rank = updated.getRank();
			int pos = positions.get(rank, -1);
			if (pos == -1)
				continue;
			Quote2 existing = rows.get(pos);
			existing.update(updated);
			// Every row's symbol came from productList, so indexOf finds the matching pipette
			// index.
			if (productPipettes != null)
				existing.setDecimals(productPipettes[Arrays.asList(productList).indexOf(existing.getSymbol())]);
		}
		adapter.notifyDataSetChanged();
	}

}
