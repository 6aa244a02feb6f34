/*
 * Shows a price chart for one product and lets the user change its product, sample count, bar
 * interval and chart style. Spinner and button changes call stopChartTask and then reloadChart,
 * which marks a request pending and starts a background task that calls the market control
 * manager. Series callbacks and live quote snapshots are wrapped as QueuedUpdate entries in a
 * synchronized queue. A Handler message then drains that queue and applies each entry to the
 * ChartView as a full load, a repair of existing bars, or a one-quote update. Settings are read
 * from Preferences in onCreate and written back in onPause, under keys prefixed with the login
 * name, and connection state is reported through two message views using a shared error counter.
 */
package com.zalrilio.chart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.chart.indicator.ChartView;
import com.zalrilio.chart.indicator.ChartView.ChartType;
import com.zalrilio.chart.indicator.ChartView.DateType;
import com.zalrilio.chart.indicator.ChartView.Orientation;
import com.zalrilio.chart.indicator.OhlcPoint;
import com.zalrilio.chart2.ChartData;
import com.zalrilio.chart2.SymbolEntry;
import com.zalrilio.chart2.Bar;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.listener.SessionListener;
import com.zalrilio.quote.OpenOrder;
import com.zalrilio.quote.Quote2;
import com.zalrilio.quote.QuoteRecord;
import com.zalrilio.trade.LoginInfo;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.ChartControl;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.MarketControlManager;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TabActivityGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Activity hosted inside a TabActivityGroup parent. It acts as the ChartControl callback target
 * that the market control manager feeds with series data and failures.
 */
public class Chart extends BaseActivity implements ChartControl {
	/**
	 * Incremented once per created chart, and each value is handed to its StudyManager.
	 */
	private static int instanceCounter;

	@BindId(R.id.chart_spinner_points)
	private Spinner pointsSpinner;
	@BindId(R.id.chart_spinner_intervals)
	private Spinner intervalSpinner;
	@BindId(R.id.chart_spinner_types)
	private Spinner typeSpinner;
	@BindId(R.id.chart_refresh)
	private ImageButton refreshButton;
	@BindId(R.id.progressBar)
	private ProgressBar progressBar;
	@BindId(R.id.empty_top)
	private TextView topMessageView;
	@BindId(R.id.empty_center)
	private TextView centerMessageView;
	
	@BindId(R.id.chart_spinners)
	private LinearLayout spinnerContainer;
	
	private  AppContext appContext;
	private  TabActivityGroup parentActivity;
	private  MarketControlManager sessionManager;
	private  TradeFacade tradeFacade;
	private  FEControlManager quoteManager;
	private  LoginInfo optionPosition;

	private ChartView chartView;
	private StudyManager studyManager;

	
	/**
	 * Cleared to 0 on each reload, and reported by getRequestOptions.
	 */
	private long lastRequestTime;
	private int chartId;
	
	/**
	 * Previous last close, compared with each live quote to pick the price line colour; null right
	 * after a reload.
	 */
	private Double lastClosePrice;
	/**
	 * True when the launching intent supplies both a product name and a market code; the product
	 * spinner is then locked and the product list listener is never registered.
	 */
	private boolean isProductFixed;
	/**
	 * Series currently on screen, set only by a NEW update. REPAIR and UPDATE entries and quote
	 * snapshots are matched against its symbol and period.
	 */
	private ChartSeries currentSeries;
	private int productCode;
	private int intervalValue;
	private int pointsValue;
	private ChartType chartType;
	@BindId(R.id.chart_spinner_products)
	private Spinner productSpinner;
	/**
	 * Runs queued work on the thread that created the activity; message.what carries a MessageType
	 * ordinal.
	 */
	private final Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			// Converts the ordinal sent with sendEmptyMessage or obtainMessage back into its
			// MessageType constant.
			switch (MessageType.values()[message.what]) {
			case UPDATE:
				processUpdateQueue();
				break;
			case UPDATE_PRODUCT_LIST:
				updateProductList((List<ProductInfo>) message.obj);
				break;
			}
		}
	};
	
	/**
	 * Counts consecutive disconnected status checks, capped at 4 and reset in onResume and
	 * whenever the session manager reports a connection.
	 */
	private int errorCount =0;

	/**
	 * Filled by setChartSeries and onSnapshot and drained by processUpdateQueue; every access is
	 * inside synchronized(updateQueue).
	 */
	private final LinkedList<QueuedUpdate> updateQueue = new LinkedList<QueuedUpdate>();

	@Override
	public int getRequestId() {
		return chartId;
	}

	@Override
	public void setRequestId(int chartId) {
		this.chartId = chartId;
	}
	/**
	 * REQUEST from reloadChart until the first non-empty series arrives; that series is treated as
	 * a NEW load and later ones as repairs.
	 */
	private RequestState requestState = RequestState.NONE;
	/**
	 * Passed to applyChartType whenever the chart style is applied to non-tick data.
	 */
	private boolean useTradingHours = false;

	/**
	 * One pending change to the chart: its kind, plus either a full point list or a single quote
	 * point.
	 */
	private static class QueuedUpdate {
		UpdateKind kind;
		ChartSeries series;

		QueuedUpdate(UpdateKind kind, ChartSeries series) {
			this.kind = kind;
			this.series = series;
		}
	}

	/**
	 * Shows a cancellable progress dialog over the parent activity while requestUpdate runs off
	 * the UI thread; cancelling the dialog cancels the task.
	 */
	private class StartChartTask extends ProgressTask {

		@Override
		protected StatusResult doInBackground(Void... unused) {
			// Chart data is not returned here; it arrives later through setChartSeries, so the
			// result is always null.
			sessionManager.requestUpdate(Chart.this);
			return null;
		}

		@Override
		protected void onPostExecute(StatusResult result) {
			dismissProgress();
		}

		@Override
		protected void onCancelled() {
			dismissProgress();
		}

		@Override
		protected void onPreExecute() {
			showProgress(Chart.this.getParent(), null, null,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
		}
	}

	/**
	 * Same progress handling as StartChartTask, but the background step calls requestInfo on the
	 * session manager.
	 */
	private class StopChartTask extends ProgressTask {

		@Override
		protected StatusResult doInBackground(Void... unused) {
			// stopChartTask waits on this task with get(), so this call finishes before the caller
			// moves on to a reload.
			sessionManager.requestInfo(Chart.this);
			return null;
		}

		@Override
		protected void onPostExecute(StatusResult result) {
			dismissProgress();
		}

		@Override
		protected void onCancelled() {
			dismissProgress();
		}

		@Override
		protected void onPreExecute() {
			showProgress(Chart.this.getParent(), null, null,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
		}
	}

	/**
	 * Spinner entry whose equality and hash use only the numeric value, so
	 * ArrayAdapter.getPosition(new SpinnerItem(code, null)) finds an entry by code alone. toString
	 * supplies the label the spinner shows.
	 */
	private static class SpinnerItem {
		int value;
		String label;

		SpinnerItem(int v, String l) {
			value = v;
			label = l;
		}

		@Override
		public boolean equals(Object obj) {
			return (obj instanceof SpinnerItem && value == ((SpinnerItem) obj).value);
		}

		@Override
		public int hashCode() {
			return value;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Chart data plus the metadata used to match later updates: decimals, period (0 means tick
	 * data), symbol and description.
	 */
	private static class ChartSeries {
		Vector<OhlcPoint> points;
		OhlcPoint point;
		int decimals;
		int period;
		String symbol;
		String description;

		/**
		 * Builds a single-quote update that copies the metadata of an existing series; points
		 * stays null.
		 */
		ChartSeries(OhlcPoint point, ChartSeries other) {
			this.point = point;
			decimals = other.decimals;
			period = other.period;
			symbol = other.symbol;
			description = other.description;
		}

		/**
		 * Builds a full series from converted points, taking the period from the source series'
		 * getType().
		 */
		ChartSeries(Vector<OhlcPoint> points, com.zalrilio.chart2.ChartSeries series) {
			this.points = points;
			decimals = series.getDecimals();
			period = series.getType();
			symbol = series.getSymbol();
			description = series.getDescription();
		}
	}

	/**
	 * Loads the saved or intent-supplied settings before building the spinners, because the
	 * spinner setup selects entries from productCode, pointsValue, intervalValue and chartType.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutInflater.from(getParent()).inflate(R.layout.chart,
				null));
		bindViews();
		bindViews();
		this.appContext = getAppContext();
		parentActivity = (TabActivityGroup) getParent();
		sessionManager = appContext.getMarketControl();
		tradeFacade = appContext.getSession();
		quoteManager = appContext.getState();
		optionPosition = appContext.getLoginInfo();
		
		this.chartView = new ChartView(appContext, null);
		this.studyManager = new StudyManager(chartView, instanceCounter++);
		// Decides whether applyChartType is told to use trading hours.
		useTradingHours = AppContext.isPrimaryPartner();


		String intentProduct = getIntent().getStringExtra("com.zalrilio.sProduct");
		int intentMarketCode = getIntent().getIntExtra("com.zalrilio.nMarketCode", -1);
		// If either extra is missing, the product comes from preferences instead (market code -1
		// counts as missing).
		isProductFixed = intentProduct != null && intentMarketCode != -1;
		ChartType chartType = ChartType.CANDLE;
		if (!isProductFixed) {
			String prefix = optionPosition.getName();
			Preferences pref = Preferences.getInstance();
			// Defaults when nothing is stored: product 7, 100 points, interval 5, CANDLE style.
			// The keys carry the login name, so each login keeps its own settings.
			productCode = Integer.parseInt(pref.getString(String.format("%sChartProduct",prefix),"7"));
			pointsValue = Integer.parseInt(pref.getString(String.format("%sChartPoint",prefix),"100"));
			intervalValue = Integer.parseInt(pref.getString(String.format("%sChartInterval",prefix),"5"));
			chartType = ChartType.valueOf(pref.getString(String.format("%sChartType",prefix),"CANDLE"));
		} else {
			intervalValue = 5;
			pointsValue=100;
		}
		this.chartType = chartType;


		// The product spinner goes first; with a fixed product it sets productCode and starts a
		// reload right away.
		setupProductSpinner(intentProduct, intentMarketCode);
		setupPointsSpinner();
		setupIntervalSpinner();
		setupChartTypeSpinner();
		// A manual refresh waits for the stop request to finish, then clears the chart and
		// requests it again.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopChartTask();
				reloadChart();
			}
		});
		// Puts the code-built ChartView into the layout container in place of any children it had.
		ViewGroup chartViewGroup = (ViewGroup) findViewById(R.id.chart_viewgroup);
		chartViewGroup.removeAllViews();
		chartViewGroup.addView(chartView);
	}

	/**
	 * Hides the spinner row in landscape to give the chart more room, and shows it again in
	 * portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			spinnerContainer.setVisibility(View.GONE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			spinnerContainer.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Detaches all listeners and stops the chart feed before saving the current settings for the
	 * next onCreate.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!isProductFixed) {
			quoteManager.getProductListeners().removeListener(productListListener);
		}
		stopChartTask();
		sessionManager.removeSecondaryView(this);
		tradeFacade.removeTradeListener(quoteListener);
		chartView.clearData();
		
		// These keys must match the ones read in onCreate; chartType is stored by enum name so
		// valueOf can restore it.
		String prefix = optionPosition.getName();
		Preferences pref = Preferences.getInstance();
		pref.putString(String.format("%sChartProduct",prefix),String.valueOf(productCode));
		pref.putString(String.format("%sChartPoint",prefix),String.valueOf(pointsValue));
		pref.putString(String.format("%sChartInterval",prefix),String.valueOf(intervalValue));
		pref.putString(String.format("%sChartType",prefix),chartType.name());
	}

	/**
	 * Resets the error counter, refreshes the product list, re-registers the listeners removed in
	 * onPause, and starts a fresh load.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		errorCount =0;
		if (!isProductFixed) {
			quoteManager.getProductListeners().addListener(productListListener);
			updateProductList(quoteManager.getProducts());
		}


		sessionManager.addSecondaryView(this);
		tradeFacade.addTradeListener(quoteListener);
		reloadChart();
	}

	/**
	 * Turns a received series into OhlcPoints and queues it. While a request is pending it becomes
	 * a NEW load. Otherwise it is queued as a REPAIR only if it has the same symbol and period as
	 * the series on screen. Any other series is dropped.
	 */
	@Override
	public void setChartSeries(boolean isCacheResponse, com.zalrilio.chart2.ChartSeries series) {
		setProgressVisible(false, false);
		if (series == null || series.getCount() == 0) {
			return;
		}
		// The product's sort order overrides the series' own decimal count before prices are
		// rounded.
		series.setDecimals(quoteManager.findProductParam(productCode).getSortOrder());
		// Rounding multiple is 10^decimals; for example, 3 decimals gives 1000.
		long decimalMultiple = (long) Math.pow(10, series.getDecimals());
		// Period 0 marks tick data, which has only one price row.
		boolean isTick = series.getType() == 0;
		Vector<OhlcPoint> points = new Vector<OhlcPoint>(series.getCount());
		for (int i = 0; i < series.getCount(); ++i) {
			double[][] data = series.getSeries();
			// Row 0 of getSeries() holds timestamps; OHLC rows follow in rows 1 to 4.
			long timestamp = (long) data[0][i];
			double open = DisplayFormat.roundTo(isTick ? 0 : data[1][i], decimalMultiple);
			double high = DisplayFormat.roundTo(isTick ? 0 : data[2][i], decimalMultiple);
			double low = DisplayFormat.roundTo(isTick ? 0 : data[3][i], decimalMultiple);
			// For ticks the row-1 price becomes close, with open, high and low set to 0; for bars
			// close comes from row 4.
			double close = DisplayFormat.roundTo(isTick ? data[1][i] : data[4][i], decimalMultiple);
			points.add(new OhlcPoint(timestamp, open, high, low, close, 0.));
		}
		// Resetting the state first means only the first series after a reload replaces the chart;
		// later ones fall through to the repair branch.
		if (requestState == RequestState.REQUEST) {
			requestState = RequestState.NONE;
			synchronized (updateQueue) {
				updateQueue.add(new QueuedUpdate(UpdateKind.NEW,
						new ChartSeries(points, series)));
			}
			uiHandler.sendEmptyMessage(MessageType.UPDATE.ordinal());
			// Remembers the timestamp of the last returned sample, reported through
			// getRequestOptions.
			lastRequestTime = (long) series.getSlice(series.getCount() - 1, series.getCount())[0][0];
		} else if (requestState == RequestState.NONE
				&& currentSeries != null
				&& currentSeries.symbol.equals(series.getSymbol())
				&& currentSeries.period == series.getType()) {
			// Repairs are only queued after the on-screen series matches in symbol and period;
			// processUpdateQueue checks the match again before applying it.
			synchronized (updateQueue) {
				updateQueue.add(new QueuedUpdate(UpdateKind.REPAIR,
						new ChartSeries(points, series)));
			}
			uiHandler.sendEmptyMessage(MessageType.UPDATE.ordinal());
		}
	}

	@Override
	public void setMessage(String message) {
	}

	/**
	 * NEW replaces the whole chart, REPAIR merges corrected or missing bars, and UPDATE applies
	 * one live quote.
	 */
	private enum UpdateKind {
		NEW, UPDATE, REPAIR
	}

	/**
	 * Used as Message.what values, so the order of these constants must match the ordinal lookup
	 * in uiHandler.
	 */
	private enum MessageType {
		UPDATE, UPDATE_PRODUCT_LIST
	}

	private enum RequestState {
		NONE, REQUEST
	}

	/**
	 * The Open item appears only for a product chosen from the spinner, when consolidated
	 * positions are not shown and the product's tradability is 2 or 3. It is enabled only when the
	 * product's quote flag is "A". The Studies item is always added.
	 */
	private void addMenuItems(Menu menu) {
		String productName = optionPosition.getName();
		// Add "Open" menu item
		boolean isOpenOrderEnabled = false;
		boolean isOpenOrderItemVisible = false;
		if ( !isProductFixed && productName != null && quoteManager != null) {
			ProductInfo productInfo = quoteManager.findProduct(productName, productCode);
			if (!ServerConfig.getInstance().isShowConsolidatedPosition() && productInfo != null) {
				int tradability = productInfo.getTradability();
				// Any other tradability value hides the Open item entirely.
				isOpenOrderItemVisible = tradability == 2 || tradability == 3;
				String productDesc = productInfo.getQsDescription();
				QuoteRecord quote = (QuoteRecord) tradeFacade.getQuoteMap().get(productDesc);
				isOpenOrderEnabled = quote != null && "A".equals(quote.getFlag());
			}
		}
		if(isOpenOrderItemVisible){
			MenuItem menuItem = menu.add(0, R.id.miOpenOrder, 0,localize("Open"));
			menuItem.setEnabled(isOpenOrderEnabled);
		}
		// Add "Studies" menu
		menu.add(0, R.id.miStudies, 0,localize("Studies"));
	}

	/**
	 * Fills the style spinner with plain String labels, unlike the other spinners.
	 * itemSelectedListener uses that difference to recognise a style change.
	 */
	private void setupChartTypeSpinner() {
		String[] chartTypeNames = MarketControlManager.CHART_TYPE_NAMES;
		String[] labels = new String[chartTypeNames.length];
		for (int i = 0; i < chartTypeNames.length; ++i) {
			labels[i] = localize(chartTypeNames[i]);
		}
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				R.layout.chart_spinner_text, labels);
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setPrompt(localize("Chart Type"));
		// Selection is by ordinal, so CHART_TYPE_NAMES must list styles in ChartType declaration
		// order.
		typeSpinner.setSelection(chartType.ordinal());
		typeSpinner.setOnItemSelectedListener(itemSelectedListener);
	}

	/**
	 * Pairs each interval in minutes with its localized label; the two arrays are read index by
	 * index.
	 */
	private void setupIntervalSpinner() {
		int[] intervals = MarketControlManager.PERIODS_MINUTES;
		String[] periodLabels = MarketControlManager.PERIOD_LABELS;
		List<SpinnerItem> itemList = new ArrayList<SpinnerItem>(
				intervals.length);
		for (int i = 0; i < intervals.length; ++i) {
			itemList.add(new SpinnerItem(intervals[i], localize(periodLabels[i])));
		}
		ArrayAdapter<SpinnerItem> intervalAdapter = new ArrayAdapter<SpinnerItem>(
				this, R.layout.chart_spinner_text, itemList);
		intervalAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		intervalSpinner.setAdapter(intervalAdapter);
		intervalSpinner.setPrompt(localize("Interval"));
		// Looks up the row by value through SpinnerItem.equals; a value not in PERIODS_MINUTES
		// gives -1.
		int intervalPos = intervalAdapter.getPosition(new SpinnerItem(intervalValue, null));
		intervalSpinner.setSelection(intervalPos);
		intervalSpinner.setOnItemSelectedListener(itemSelectedListener);
	}

	/**
	 * Each sample count is both the spinner value and its label.
	 */
	private void setupPointsSpinner() {
		int[] counts = MarketControlManager.SAMPLE_COUNTS;
		List<SpinnerItem> itemList = new ArrayList<SpinnerItem>(counts.length);
		for (int i : counts) {
			itemList.add(new SpinnerItem(i, String.valueOf(i)));
		}
		ArrayAdapter<SpinnerItem> countAdapter = new ArrayAdapter<SpinnerItem>(
				this, R.layout.chart_spinner_text, itemList);
		countAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pointsSpinner.setAdapter(countAdapter);
		pointsSpinner.setPrompt(localize("Chart-Points"));
		// Finds the saved count by value, as the interval spinner does.
		int selectedItem = countAdapter.getPosition(new SpinnerItem(
				pointsValue, null));
		pointsSpinner.setSelection(selectedItem);
		pointsSpinner.setOnItemSelectedListener(itemSelectedListener);
	}

	/**
	 * With a fixed product, the spinner holds one disabled entry built from the intent extras.
	 * Otherwise it starts empty and is filled by updateProductList.
	 */
	private void setupProductSpinner(String mapName, int sampleCode) {
		List<SpinnerItem> values = null;
		if (isProductFixed) {
			values = Arrays.asList(new SpinnerItem(sampleCode, mapName));
		} else {
			values = new ArrayList<SpinnerItem>();
		}
		ArrayAdapter<SpinnerItem> codeAdapter = new ArrayAdapter<SpinnerItem>(
				this, R.layout.chart_spinner_text, values);
		codeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		productSpinner.setAdapter(codeAdapter);
		productSpinner.setPrompt(localize("Product"));
		// productCode is assigned before reloadChart so the new request sees the fixed product.
		if (isProductFixed) {
			productSpinner.setEnabled(false);
			productSpinner.setSelection(0);
			stopChartTask();
			productCode = sampleCode;
			reloadChart();
		} else {
			productSpinner.setEnabled(true);
			int selectedItem = codeAdapter.getPosition(new SpinnerItem(
					productCode, null));
			productSpinner.setSelection(selectedItem);
			productSpinner.setOnItemSelectedListener(itemSelectedListener);
			updateProductList(quoteManager.getProducts());
		}
	}

	/**
	 * Clears the chart and last close and marks a request pending before starting the task, so the
	 * first series that arrives is loaded as NEW.
	 */
	private void reloadChart() {
		setProgressVisible(true, false);
		lastRequestTime = 0;
		chartView.clearData();
		lastClosePrice = null;
		requestState = RequestState.REQUEST;
		startChartTask();
	}

	/**
	 * Posts to the handler so it can be called from any thread; only visibility changes.
	 */
	private void setProgressVisible(final boolean visible, boolean errorMsg) {
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				
			}
		});
	}

	/**
	 * Starts the request without waiting for it; the chart data comes back later through
	 * setChartSeries.
	 */
	private void startChartTask() {
		try {
			// The request runs in the background; a failure to start it shows an error dialog.
			new StartChartTask().execute();
		} catch (Throwable th) {
			Log.e("Chart", "Error in chart start.", th);
			new AlertDialog.Builder(parentActivity)
					.setMessage(Localizer.lookup("Start Chart Fail"))
					.setTitle(Localizer.lookup("Error"))
					.setNeutralButton(Localizer.lookup("OK"), null).show();
		}
	}

	/**
	 * Blocks the calling thread with get() until the background requestInfo call returns. An
	 * exception, including an interrupted or failed task, is logged and shown in an error dialog.
	 */
	private void stopChartTask() {
		try {
			new StopChartTask().execute().get();
		} catch (Throwable th) {
			Log.e("Chart", "Error in chart stop.", th);
			new AlertDialog.Builder(parentActivity)
					.setMessage(Localizer.lookup("Stop Chart Fail"))
					.setTitle(Localizer.lookup("Error"))
					.setNeutralButton(Localizer.lookup("OK"), null).show();
		}
	}

	/**
	 * Handler-side consumer of updateQueue. It polls one entry at a time under the lock and
	 * applies each to the view until the queue is empty. It then schedules refreshErrorStatus to
	 * run one second later.
	 */
	private void processUpdateQueue() {
		while (true) {
			QueuedUpdate update;
			// Only the poll is locked, so producers can add entries while an earlier entry is
			// being drawn.
			synchronized (updateQueue) {
				update = updateQueue.poll();
			}
			if (update == null) {
				break;
			}
			if (update.kind == UpdateKind.NEW) {
				// Maps the period in minutes to the chart's date axis; 32767 and 31 are the codes
				// for weekly and monthly, and any other value is shown as daily.
				switch (update.series.period) {
				case 0:
					chartView.setDateType(DateType.TICK);
					break;
				case 1:
					chartView.setDateType(DateType.ONE_MINUTE);
					break;
				case 5:
					chartView.setDateType(DateType.FIVE_MINUTES);
					break;
				case 15:
					chartView.setDateType(DateType.FIFTHTEEN_MINUTES);
					break;
				case 30:
					chartView.setDateType(DateType.THIRTY_MINUTES);
					break;
				case 60:
					chartView.setDateType(DateType.HOURLY);
					break;
				case 240:
					chartView.setDateType(DateType.FOUR_HOURS);
					break;
				case 32767:
					chartView.setDateType(DateType.WEEKLY);
					break;
				case 31:
					chartView.setDateType(DateType.MONTHLY);
					break;
				default:
					chartView.setDateType(DateType.DAILY);
					break;
				}
				ProductInfo productInfo = quoteManager.findProduct(optionPosition.getName(), productCode);
				if ( productInfo!= null) {
					chartView.setDecimalPlace(productInfo.getDecimal());
				}
				chartView.setChartCaption(update.series.description);
				chartView.setOrientation(Orientation.HORIZONTAL, true);
				chartView.setOrientation(Orientation.VERTICAL, true);
				chartView.setEnableCrossHair(true);
				// Tick data is always drawn as a line, whatever style the user selected.
				if (update.series.period == 0) {
					chartView.setChartType(ChartType.LINE);
				} else {
					chartView.applyChartType(chartType, useTradingHours);
				}
				// Becomes the reference series for later REPAIR and UPDATE entries.
				currentSeries = update.series;
				chartView.setData(currentSeries.points);
                // Starts the colour comparison from the last close of the loaded data, drawn in
                // neutral grey.
                lastClosePrice = currentSeries.points.get(currentSeries.points
						.size() - 1).close;
				chartView.setValueRange(lastClosePrice, Color.LTGRAY,
						Color.BLACK);

			} else if (update.kind == UpdateKind.REPAIR) {
				// REPAIR and UPDATE are both skipped if the series on screen has changed symbol or
				// period, or if the view has no data.
				ChartSeries newSeries = update.series;
				if (!currentSeries.symbol.equals(newSeries.symbol)
						|| currentSeries.period != newSeries.period
						|| chartView == null
						|| chartView.getDataSet().isEmpty()) {
					continue;
				}
				// Walks new points and stored points from newest to oldest. A stored point with
				// the same timestamp is replaced and redrawn only if one of its OHLC values
				// differs. A point whose timestamp falls between two stored neighbours is inserted
				// between them.
				for (int i = newSeries.points.size() - 1; i >= 0; --i) {
					OhlcPoint point = newSeries.points.get(i);
					for (int j = currentSeries.points.size() - 1; j >= 0; --j) {
						OhlcPoint old = currentSeries.points.get(j);
						if (point.timestamp == old.timestamp) {
							if (point.high != old.high
									|| point.low != old.low
									|| point.open != old.open
									|| point.close != old.close) {
								currentSeries.points.set(j, point);
								chartView.replaceData(point, j, false);
							}
							break;
						} else if (point.timestamp < old.timestamp && j > 0) {
							OhlcPoint previous = currentSeries.points.get(j - 1);
							if (point.timestamp > previous.timestamp) {
								currentSeries.points.add(j, point);
								chartView.insertData(point, j, false);
							}
						}
					}
				}

			} else if (update.kind == UpdateKind.UPDATE) {
				// A single live quote either extends the last bar, starts a new bar, or, for
				// ticks, slides the window by one point.
				ChartSeries newSeries = update.series;
				if (!currentSeries.symbol.equals(newSeries.symbol)
						|| currentSeries.period != newSeries.period
						|| chartView == null
						|| chartView.getDataSet().isEmpty()) {
					continue;
				}
				boolean isTick = newSeries.period == 0;
				OhlcPoint point = newSeries.point;
				
				int lastIndex = currentSeries.points.size();
				// The oldest point is removed as the new one is appended, so the number of points
				// stays fixed. The view changes are grouped under the view's lock.
				if (isTick) {
					// Tick data: drop the oldest point and append the new one
					currentSeries.points.remove(0);
					currentSeries.points.add(point);
					synchronized(chartView){
						chartView.removeFirstData();
						chartView.addData(point, true);
						chartView.reloadFrom(0);
					}
				} else if (lastIndex > 0) {
					// ChartData.alignTime uses the last bar's time, the period, the login's time
					// zone label and expiry time to find the bar that the quote's timestamp
					// belongs to.
					OhlcPoint last = currentSeries.points.get(lastIndex - 1);
					int period = currentSeries.period ;
					// Timestamp of the bar the quote falls into
					long newTimeStamp = ChartData.alignTime(last.timestamp, period,
							TimeZone.getTimeZone(optionPosition.getLabel()), optionPosition.getExpiryDate().getTime(),
							point.timestamp);
					// A later aligned time opens a new bar at that time, and the oldest bar is
					// dropped to keep the count.
					if (newTimeStamp > last.timestamp) {//add a new point
						point.timestamp = newTimeStamp;
						currentSeries.points.remove(0);
						currentSeries.points.add(point);
						synchronized(chartView){
							chartView.removeFirstData();
							chartView.addData(point, true);
							chartView.reloadFrom(0);
						}
					} else {//update current data
						// Otherwise the quote updates the last bar. For example, a bar with high
						// 1.25 and low 1.20 that receives 1.27 gets close 1.27 and high 1.27, and
						// its low stays the same.
						long decimalMultiple = (long) Math.pow(10, currentSeries.decimals);
						last.close = DisplayFormat.roundTo(point.close, decimalMultiple);
						if (point.close > last.high) {
							last.high = DisplayFormat.roundTo(point.close, decimalMultiple);
						}
						if (point.close < last.low) {
							last.low = DisplayFormat.roundTo(point.close, decimalMultiple);
						}
						currentSeries.points.set(lastIndex - 1, last);
						chartView.replaceLastData(last, false);

					}

				}
				// The price line is green when the quote is above the previous close, red when
				// below, and grey when equal or when there is no previous close.
				int lineColor = Color.LTGRAY;
				double newLastColsePrice = point.close;
				if (lastClosePrice != null) {
					if (newLastColsePrice > lastClosePrice) {
						lineColor = Color.GREEN;
					} else if (newLastColsePrice < lastClosePrice) {
						lineColor = Color.RED;
					}
				}
				chartView.setValueRange(newLastColsePrice, lineColor,
						Color.BLACK);
				lastClosePrice = newLastColsePrice;
			}
		}
		// Re-checks the error banner after each batch of updates.
		uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshErrorStatus();
			}
		},1000);

	}

	/**
	 * Rebuilds the product spinner from the product list, keeping only products with visibility 2
	 * or 3. If the current product is no longer listed, it takes the code of whatever the spinner
	 * now has selected.
	 */
	private void updateProductList(List<ProductInfo> productList) {
		if (isProductFixed || productList == null) {
			return;
		}
		ArrayAdapter<SpinnerItem> adapter = (ArrayAdapter<SpinnerItem>) productSpinner
				.getAdapter();
		adapter.clear();
		// Deduplicates by quote description. Iterating from the end means the last listed entry
		// with a given description is the one checked, even if it is hidden.
		Set<String> productSet = new HashSet<String>(productList.size());
		// Inserting at index 0 while walking backwards keeps the spinner in the same order as
		// productList.
		for (int i = productList.size() - 1; i >= 0; --i) {
			try {
				ProductInfo product = productList.get(i);
				if (productSet.add(product.getQsDescription())) {
					int visibility = product.getVisibility();
					// Visibility values other than 2 and 3 leave the product out of the spinner.
					if (visibility == 2 || visibility == 3) {
						adapter.insert(new SpinnerItem(product.getMarketCode(),
								product.getQsDescription()), 0);
					}
				}
			} catch (NullPointerException e) {
				Log.e(getClass().getSimpleName(), "updateProductList", e);
			}
		}
		int selectedItemIndex = adapter
				.getPosition(new SpinnerItem(productCode, null));
		if (selectedItemIndex >= 0) {
			productSpinner.setSelection(selectedItemIndex);
		} else if (productSpinner.getSelectedItemPosition() >= 0) {
			productCode = ((SpinnerItem) productSpinner.getSelectedItem()).value;
		}
	}

	/**
	 * Shared by all four spinners. SpinnerItem selections change product, points or interval and
	 * restart the feed. A String selection from the style spinner only restyles the current chart,
	 * without fetching data again.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			int sampleCode;
			Object selected = parent.getItemAtPosition(position);
			if (selected instanceof SpinnerItem) {
				sampleCode = ((SpinnerItem) selected).value;
				stopChartTask();
				if (parent == productSpinner) {
					productCode = sampleCode;
				} else if (parent == pointsSpinner) {
					pointsValue = sampleCode;
				} else if (parent == intervalSpinner) {
					intervalValue = sampleCode;
				}
				reloadChart();
			} else {
				// The position is used as the ChartType ordinal; for an interval of 0 (ticks) the
				// chart stays a line.
				chartType = ChartType.values()[position];
				if ( getPeriod()==0){
					chartView.setChartType(ChartType.LINE);
				}else{
					chartView.applyChartType(chartType, useTradingHours);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Connection open and close events refresh the status messages on the handler thread.
	 * Snapshots become UPDATE entries for the symbol on screen.
	 */
	private SessionListener quoteListener = new SessionListener() {

		@Override
		public void onOpen() {
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					refreshQuoteStatus();
				}
			});
		}

		@Override
		public void onClose() {
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					refreshQuoteStatus();
				}
			});
		}

		@Override
		public void onSnapshot(Map map, ArrayList insertions, ArrayList removals) {
			if (currentSeries == null){
				return;
			}
			// Nothing is queued until a NEW load has set currentSeries, or if this snapshot did
			// not insert the record for that symbol.
			QuoteRecord record = (QuoteRecord) map.get(currentSeries.symbol);
			if (record != null && insertions.contains(record)) {
				long decimalMultiple = (long) Math.pow(10, currentSeries.decimals);
				long timestamp = record.getTime();
				// The record's getName() string is parsed as the price and rounded to the series
				// decimals. It becomes a point whose open, high, low and close are all equal.
				double value = DisplayFormat.roundTo(Double.parseDouble(record.getName()), decimalMultiple);
				OhlcPoint point = new OhlcPoint(timestamp, value, value, value,
						value, 0.);
				synchronized (updateQueue) {
					updateQueue.add(new QueuedUpdate(UpdateKind.UPDATE,
							new ChartSeries(point, currentSeries)));
				}
				uiHandler.sendEmptyMessage(MessageType.UPDATE.ordinal());
			}
		}
	};

	@Override
	public void updateTickers(List<Bar> records) {

	}

	@Override
	public void showLoading() {

	}

	/**
	 * Hides the progress bar and refreshes the error banner five seconds later.
	 */
	@Override
	public void onChartFailed() {
		setProgressVisible(false, true);
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("onChartFailed");
				refreshErrorStatus();
			}
		}, 5000);
	}

	@Override
	public void onChartReady() {

	}

	@Override
	public void onDisconnected() {
		setProgressVisible(false, true);
	}

    /**
     * Rebuilds the menu each time it opens, so the Open item reflects the current product and
     * quote flag.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        super.onPrepareOptionsMenu(menu);
        addMenuItems(menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String selectedItem;
        QuoteRecord quoteRecord;
        Intent mIntent = new Intent();

		switch (item.getItemId()) {

			case R.id.miOpenOrder:
				// The spinner label is the product's quote description, which is also the key used
				// for the quote map lookup.
				selectedItem = productSpinner.getSelectedItem().toString();
				quoteRecord = (QuoteRecord) tradeFacade.getQuoteMap().get(selectedItem);
				mIntent.setClass(this, OpenOrder.class);
				mIntent.putExtra("com.zalrilio.ProductQuote", new Quote2(quoteRecord));
				mIntent.putExtra("com.zalrilio.isFromChart", true);
				break;
			case R.id.miStudies:
				mIntent.setClass(Chart.this, TAStudies.class);
				// Hands this chart's StudyManager to the studies screen as an intent extra.
				mIntent.putExtra("com.zalrilio.TAStudyManager", studyManager);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Both menu actions open their screen inside the parent tab group instead of starting a
		// separate activity.
		parentActivity.pushActivity(mIntent);
        return true;
    }

	@Override
	public int getProductId() {
		return productCode;
	}

	@Override
	public int getPeriod() {
		return intervalValue;
	}

	/**
	 * Reports pointsValue, the selected sample count, through this ChartControl accessor.
	 */
	@Override
	public int getChartType() {
		return pointsValue;
	}

	@Override
	public void setHistory(boolean cached, boolean isLoaded, List<Bar> detail) {
	}
	
	/**
	 * Shows the centre message while the trading settings report no connection. It also shows the
	 * top message at once if the session manager is disconnected too. When quotes are connected,
	 * the top message is cleared unless the counter has already passed 3.
	 */
	public void refreshQuoteStatus() {
		boolean isFailToQuoteData = !quoteManager.getTradingSettings().isConnected();
		boolean isFaiToOptionData = !sessionManager.isConnected();
		if (!isFaiToOptionData){
			errorCount = 0;
			
		}
		if (isFailToQuoteData) {
			centerMessageView.setBackgroundColor(AppContext
					.getInstance().getResources()
					.getColor(R.color.half_transparent));
			centerMessageView.setText(localize("Quote-Quote Data is not available now, Retrying..."));
			
			if (isFaiToOptionData) {
				topMessageView
						.setBackgroundColor(AppContext
								.getInstance().getResources()
								.getColor(R.color.half_transparent));
				topMessageView.setText(localize("Err_Fail_To_Get_Chart_Data"));
			}
		} else {
			centerMessageView.setBackgroundColor(0);
			centerMessageView.setText("");
			
			if (!(isFaiToOptionData&&errorCount>3)) {
				topMessageView.setBackgroundColor(0);
				topMessageView.setText("");
			}
		}
		// Stops counting at 4; counting only happens while the session manager is disconnected.
		if (isFaiToOptionData&&errorCount<=3) {
			errorCount++;
		}
	}

	/**
	 * Shows the chart-data error only after repeated failed checks. Starting from 0, checks one to
	 * four find the count at 0 to 3 and clear the banner. The fifth consecutive disconnected check
	 * finds 4 and shows it.
	 */
	public void refreshErrorStatus() {
		boolean isFaiToOptionData = !sessionManager.isConnected();
		
		if (!isFaiToOptionData){
			errorCount = 0;
		}
		if (isFaiToOptionData&&errorCount>3) {
			topMessageView
					.setBackgroundColor(AppContext
							.getInstance().getResources()
							.getColor(R.color.half_transparent));
			topMessageView.setText(localize("Err_Fail_To_Get_Chart_Data"));
			
		} else {
			topMessageView.setBackgroundColor(0);
			topMessageView.setText("");
		}
		if (isFaiToOptionData&&errorCount<=3) {
			errorCount++;
		}
	}
    
	@Override
	public void onHistoryFinished() {
	}

	@Override
	public void onHistoryFailed() {
	}

	/**
	 * Returns the last sample time recorded by setChartSeries, or 0 after a reload.
	 */
	@Override
	public long getRequestOptions() {
		return lastRequestTime;
	}

	@Override
	public String getLocale() {
		return null;
	}

	@Override
	public void setSymbolEntry(SymbolEntry entry) {
	}

	/**
	 * Product list changes are sent to uiHandler as messages, so updateProductList touches the
	 * spinner only from the handler's thread.
	 */
	private FEControlManager.ProductListener productListListener = new FEControlManager.ProductListener() {
		@Override
		public void onProductsChanged(List<ProductInfo> products) {
			// The list travels as the message object and is cast back to List<ProductInfo> in
			// handleMessage.
			uiHandler.obtainMessage(MessageType.UPDATE_PRODUCT_LIST.ordinal(), products).sendToTarget();
		}
	};

}
