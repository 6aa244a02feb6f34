/*
 * Shows trade history for a date range, filtered by an order-type code the user picks. onCreate
 * sets both range ends to the login's expiry date, which starts a first load. It then scans the
 * products to set flags that a background task turns into the spinner's entries. Each range or
 * type change runs loadPositions, which fetches the range's trades from the session, buckets them
 * by option type, filters the selected bucket and refills the list the adapter wraps. The from/to
 * dialog checks picked days against that same today before applying them, and useFullAdapter picks
 * which of two adapters draws the rows.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.trade.OrderRecord;
import com.zalrilio.trade.OrderStatus2;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.ConsolidateFieldFormatter;
import com.zalrilio.ui.util.DateFormats;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.LocalizedDatePicker;
import com.zalrilio.ui.util.OrderListUtil;
import com.zalrilio.ui.util.OrderTypeItem;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class HistoricalPosition extends BaseActivity2 {

	/**
	 * Its label shows the current range and is rewritten by setDateRange; a click opens the date
	 * dialog through btnFromToDate_onClick.
	 */
	@BindId (R.id.btnFromToDate)
	private Button fromToDateButton;
	
	@BindId(R.id.lytSpnOrderProductType)
	private FrameLayout orderTypeContainer;
	@BindId(R.id.tvEmpty)
	private TextView emptyView;
	/**
	 * Created by populateOrderTypes once the order-type task finishes, so it stays null until
	 * then; onOrderTypeChanged reads it and must not run before that.
	 */
	private Spinner orderTypeSpinner;
	private AppContext appContext;
	private FEControlManager tradeManager;
	private boolean showPL;
	/**
	 * Each flag starts false, is turned on in onCreate when a considered product offers that order
	 * type, and is read by the order-type task to decide which spinner entries to build.
	 */
	private boolean isPri = false;
	private boolean isShortBinary = false;
	private boolean isLongBinary = false;
	private boolean isOptionTab = false;
	private boolean isCfd = false;
	
	/**
	 * Result of checkDateRange: OK applies the range, INVALID means from is after to,
	 * EXCEEDS_TODAY means either end is after today.
	 */
	private enum DateRangeStatus { OK, INVALID, EXCEEDS_TODAY }
	/**
	 * Backing list handed to the adapter in onCreate; ArrayAdapter keeps this same list object, so
	 * showPositions clears and refills it in place instead of replacing it.
	 */
	private final List<OrderRecord> positions = new ArrayList<OrderRecord>();
	/**
	 * Set in onCreate to the login's expiry date in the login label's time zone; checkDateRange
	 * treats its day as the latest one allowed.
	 */
	private final Calendar today = new GregorianCalendar();
	/**
	 * Range ends sent to getTradesBetween; setDateRange keeps each at midnight of its day, and
	 * onPrepareDialog seeds the pickers from them.
	 */
	private final Calendar fromDate = new GregorianCalendar();
	private final Calendar toDate = new GregorianCalendar();
    /**
     * Rebuilt on every successful load; keys are option-type codes, with 101 for records that have
     * none.
     */
    private Map<Integer, List<OrderRecord>> positionsByType = new HashMap<>();

	/**
	 * Non-static inner task: it reads the activity's product flags in the background and reports
	 * failures in dialogs, while the success path is left to subclasses such as
	 * OrderTypeSpinnerTask.
	 */
	class OrderProductTypeInitTask extends AsyncTask<Void, Void, List<OrderTypeItem>> {
		private ProgressDialog progressDialog;
		private Throwable error;

		private final Context context;
		public OrderProductTypeInitTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected List<OrderTypeItem> doInBackground(Void... params) {
			// Entries are added in a fixed order, so the first enabled type in this sequence
			// becomes the spinner's first item. Example: with only isPri and isOptionTab set, the
			// list holds codes 11 then 2.
			List<OrderTypeItem> list = new ArrayList<OrderTypeItem>();
			try {
				if (isCfd)               list.add(new OrderTypeItem( 101, Localizer.lookup("CFD-Tab")));
				if (isPri)               list.add(new OrderTypeItem( 11, Localizer.lookup("PRI")));
				if (isShortBinary)       list.add(new OrderTypeItem( 12, Localizer.lookup("Short Binary")));
				if (isLongBinary)        list.add(new OrderTypeItem( 8, Localizer.lookup("Long Binary")));
				if (isOptionTab)         list.add(new OrderTypeItem( 2, Localizer.lookup("Option-Tab")));
				return list;
			} catch (Throwable e) {
				error = e;
				return null;
			}
		}

		/**
		 * Get the error message.
		 *
		 * @param error error
		 * @return error message
		 */
		public String errorMessage(Throwable error) {
			// Retryable and user exceptions both map to the network-failure text, service
			// exceptions to the busy text, and anything else to the generic error text.
			if ((error instanceof RetryableException) || (error instanceof UserException)) {
				return Localizer.lookup("Network Failure");
			} else if (error instanceof ServiceException){
				return Localizer.lookup("Err_System_Busy");
			} else {
				return Localizer.lookup("Error");
			}
		}

		/**
		 * Can be called repeatedly: the dialog is dismissed only while showing, the field is
		 * cleared afterwards, and a failing dismiss is logged instead of thrown.
		 */
		public void dismissProgress() {
			// UI handling
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					// Request is finished. Remove the progress message.
					try {
						progressDialog.dismiss();
					} catch (Throwable t) {
						Log.e("OrderProductTypeInitTask", "Failed to dismiss progress dialog", t);
					}
					progressDialog = null;
				}
			}
		}

		@Override
		protected void onPostExecute(List<OrderTypeItem> result) {
			// UI handling
			dismissProgress();
			// Only the failure path is handled here; a successful list does nothing unless a
			// subclass overrides this method.
			if (error != null) {
				Log.e("OrderProductTypeInitTask", "Error in Short Term Init", error);
				showError(error, context);
			}
		}
		/**
		 * Display an error dialog.
		 *
		 * @param error error message
		 * @param context the activity context
		 */
		public void showErrorDialog(String error, Context context) {
			try {
				// The neutral OK button has no listener, so it only closes the dialog; a failure
				// while building or showing is logged instead of thrown.
				new AlertDialog.Builder(context).setMessage(error)
						.setTitle(Localizer.lookup("Error")).setNeutralButton(Localizer.lookup("OK"), null).show();
			} catch (Throwable t) {
				Log.e("OrderProductTypeInitTask", "Failed to show error in a dialog", t);
			}
		}

		/**
		 * Display the error dialog.
		 *
		 * @param error error
		 * @param context context
		 */
		public void showError(Throwable error, Context context) {
			showErrorDialog(errorMessage(error), context);
		}

		/**
		 * Display the progress dialog.
		 *
		 * @param context the activity context
		 * @param title title of the progress dialog (optional)
		 * @param message message of the progress dialog (optional)
		 * @param cancelListener cancel listener to listen for user press the back button
		 */
		public void showProgress(Context context, String title, String message, DialogInterface.OnCancelListener cancelListener) {
			// UI handling
			progressDialog = new ProgressDialog(context);
			// Title and message are optional; with no message, a primary or secondary partner gets
			// the localized Processing text and others the Waiting text followed by an ellipsis.
			if (title != null) {
				progressDialog.setTitle(title);
			}
			// Display the progress dialog
			if (message != null) {
				progressDialog.setMessage(message);
			} else {
				AppContext appContext = (AppContext)context.getApplicationContext();
				if (AppContext.isPrimaryPartner()|| AppContext.isSecondaryPartner()) {
					progressDialog.setMessage(Localizer.lookup("Processing"));
				} else {
					progressDialog.setMessage(Localizer.lookup("Waiting") + "...");
				}
			}
			progressDialog.setIndeterminate(true);
			// The dialog can be cancelled with back only when a listener is given; this task
			// passes null in onPreExecute, while loadPositions passes one that cancels its fetch.
			progressDialog.setCancelable(cancelListener != null);
			if (cancelListener != null) {
				progressDialog.setOnCancelListener(cancelListener);
			}
			try {
				progressDialog.show();
			} catch (Throwable t) {
				Log.e("OrderProductTypeInitTask", "Failed to show progress dialog", t);
			}

		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress dialog is up while the
			// list is built.
			showProgress(context, Localizer.lookup("Order Type Init"), null, null);
		}

	}
	/**
	 * Buckets the fetched records by getOptionType3, using 101 when it is null, and keeps the
	 * fetched order inside each bucket. Example: records with types 12, null, 12 give {12: [first,
	 * third], 101: [second]}. The map is cleared first so types absent from this response keep no
	 * records from an earlier one.
	 */
	private void groupPositionsByType(List<OrderRecord> orders) {
		positionsByType.clear();
		for (int i = 0; i < orders.size(); i++ ) {
			OrderRecord orderRecord = orders.get(i);
			int key = (orderRecord.getOptionType3() != null)? orderRecord.getOptionType3() : 101;

			List<OrderRecord> byType =  positionsByType.get(key);
			if (byType == null) {
				byType = new ArrayList<OrderRecord>();
				positionsByType.put(key, byType );
			}
			byType.add(orderRecord);
		}
	}

	/**
	 * Built once on the parent activity by onCreateDialog for id 0; onPrepareDialog refreshes its
	 * pickers each time it opens. The OK listener validates before applying, so a bad range shows
	 * a toast and keeps the dialog open.
	 */
	private Dialog createDateDialog() {
		final Dialog dialog = new Dialog(getParent());
		dialog.setContentView(R.layout.date_picker_from_to);
		dialog.setTitle(localize("Date"));
		View root = dialog.getWindow().getDecorView();
		// Localizes the OK and Cancel labels inside the dialog's content.
		UiHelper.translateViewsById(root, R.id.btnOK, R.id.btnCancel);

		final LocalizedDatePicker fromPicker =  (LocalizedDatePicker) dialog.findViewById(R.id.datePickerFrom);
		final LocalizedDatePicker toPicker = (LocalizedDatePicker) dialog.findViewById(R.id.datePickerTo);
		final Button okButton = (Button) dialog.findViewById(R.id.btnOK);
		final Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an OK status applies the dates and closes the dialog; the other two
				// statuses leave it open with a toast so the user can correct the pick.
				final DateRangeStatus status = checkDateRange(fromPicker, toPicker);

				switch (status) {
				case INVALID:
					Toast.makeText(HistoricalPosition.this, localize("Val_Date_Range"), Toast.LENGTH_SHORT).show();
					break;
				case EXCEEDS_TODAY:
					Toast.makeText(HistoricalPosition.this, localize("Date exceeds today"), Toast.LENGTH_SHORT).show();
					break;
				default:
					// applyPickedDates goes through setDateRange, which also reloads the positions
					// for the new range.
					applyPickedDates(fromPicker, toPicker);
					dialog.dismiss();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		return dialog;
	}
	/**
	 * Stores the selected item's code and refetches from the session rather than regrouping the
	 * last response, so each type change costs a new request.
	 */
	private void onOrderTypeChanged() {
        final int selectedOrderType = ((OrderTypeItem)orderTypeSpinner.getSelectedItem()).getCode();
        this.selectedOrderType = selectedOrderType;
		loadPositions();
	}

    // Populates the control
    final void populateOrderTypes(Context context, List<OrderTypeItem> orderTypeList) {
        if (orderTypeList == null) {
            return;
        }
        // Each call adds a new spinner to the container.
        orderTypeSpinner = UiHelper.createSpinner(context, orderTypeList);
        orderTypeSpinner.setPrompt( localize("Val_Select_Order_Type"));
        orderTypeContainer.addView(orderTypeSpinner);

        // With one entry or none, the spinner is hidden and the user cannot pick, so a single
        // entry is applied here directly.
        if (orderTypeList.size() <= 1) {
            orderTypeSpinner.setVisibility(View.GONE);
            if (!orderTypeList.isEmpty()) {
                onOrderTypeChanged();
            }
        }
        // Any later selection change reloads positions for the newly picked code.
        orderTypeSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onOrderTypeChanged();
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent) {
            }
        });
    }

    // Loads the available order product types into the spinner
    private void loadOrderTypes() {
       // Must run after onCreate has set the product flags, because the task reads them in
       // doInBackground; getParent() is the context its dialogs use.
       OrderTypeSpinnerTask task = new OrderTypeSpinnerTask(this, getParent());
        task.execute();
    }

    /**
     * Fetches every trade between fromDate and toDate on a background thread and shows the bucket
     * for selectedOrderType. A thrown failure becomes an error dialog, a result whose status is
     * not 1 shows its title in a dialog, and a null result with no error shows nothing and leaves
     * the list as it was.
     */
    private void loadPositions() {
		final ProgressTask task = new ProgressTask() {
			private Throwable error;
			@Override
			protected StatusResult doInBackground(Void... emptyParams) {
				try {
					// Reads the shared range fields off the UI thread; they are written only by
					// setDateRange, which starts a new load right after.
					return getAppContext().getSession().getTradesBetween(fromDate.getTime(), toDate.getTime());
				} catch (Throwable t) {
					this.error = t;
					return null;
				}
			}

			@Override
			protected void onPostExecute(StatusResult result) {
				dismissProgress();

				if (error != null) {
					Log.e("HistoricalPosition", "Error in getConsolidateHistoricalOrderList()", error);
					showError(error, getParent());
				} else if (result != null) {
					if (result.getStatus() == 1) {
                        // The payload is cast unchecked to a list of OrderRecord; grouping it
                        // replaces positionsByType.
                        List<OrderRecord> orders = (List<OrderRecord>) result.getPayload();
                        groupPositionsByType(orders);
                        // The group for the selected type may be null when the server returned no
                        // record of that type.
                        // Done (filled) and cancelled records are what a trading log lists, with their
                        // P/L and hit fields, so the state filter keeps them.
                        List<OrderRecord> filtered = OrderListUtil.filterOrders(positionsByType.get(selectedOrderType),true, true, true );
                        showPositions(filtered);
					} else {
						showErrorDialog(result.getTitle(), getParent());
					}
				}
			}

			@Override
			protected void onCancelled() {
				dismissProgress();
			}

			@Override
			protected void onPreExecute() {
				// The progress dialog uses the parent activity and can be cancelled; backing out
				// calls cancel(true), and AsyncTask then runs onCancelled instead of
				// onPostExecute, so no list update or error dialog follows.
				showProgress(getParent(), null, null, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
			}

		};
		task.execute();

	}
    /**
     * Months follow Calendar's zero-based numbering, as the pickers supply them. Calendar.set with
     * six fields leaves milliseconds unchanged, so the next line zeroes them to make each end
     * exactly midnight. Every call reloads positions, including the first one from onCreate.
     */
    private void setDateRange( int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay) {
		fromDate.set(fromYear, fromMonth, fromDay, 0, 0, 0);
		fromDate.set(Calendar.MILLISECOND, 0);
		toDate.set(toYear, toMonth, toDay, 0, 0, 0);
		toDate.set(Calendar.MILLISECOND, 0);

		// The localized template's %1 and %2 placeholders receive the formatted from and to dates.
		fromToDateButton.setText(localize("From: %1 to: %2", UiHelper.formatCalendarDate(fromDate), UiHelper.formatCalendarDate(toDate)));
		loadPositions();

	}
	private void applyPickedDates(LocalizedDatePicker fromPicker, LocalizedDatePicker toPicker) {
        setDateRange(fromPicker.getYear(), fromPicker.getMonth(), fromPicker.getDayOfMonth(), toPicker.getYear(), toPicker.getMonth(), toPicker.getDayOfMonth());
	}

	/**
	 * Sets a one-day range: both ends become midnight of the given calendar's day. The fields are
	 * read in that calendar's own zone (the login zone for today) and then set on fromDate and
	 * toDate.
	 */
	private void setDateRangeToCalendar(Calendar fromToDate) {
		int year = fromToDate.get(Calendar.YEAR);
		int month = fromToDate.get(Calendar.MONTH);
		int day = fromToDate.get(Calendar.DATE);

        setDateRange(year, month, day, year, month, day);
	}
    /**
     * Fixed true here, so onCreate installs PositionListAdapter; false would install
     * SimplePositionAdapter.
     */
    private boolean useFullAdapter = true;
    /**
     * Code of the bucket shown. It starts at 101, the bucket for records without an option type
     * and the code of the CFD-Tab spinner item, so the first load from onCreate shows that bucket.
     */
    private int selectedOrderType = 101;
    /**
     * Runs from onPostExecute: the list is refilled first, then the posted runnable notifies the
     * adapter and shows the empty text when nothing matched. INVISIBLE rather than GONE keeps the
     * empty view's space in the layout.
     */
    private void showPositions(List<OrderRecord> positions) {
		this.positions.clear();
		if (positions != null)
			this.positions.addAll(positions);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((PositionListAdapter)getListAdapter()).notifyDataSetChanged();
				emptyView.setVisibility(getListAdapter().isEmpty() ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
	/**
	 * Compares whole days. Each end is rebuilt at midnight from the picker fields, and today is
	 * rebuilt from this.today's year, month and day as read in the login zone. The today check
	 * runs first, so a range with either end after today reports EXCEEDS_TODAY even if it is also
	 * reversed. Example: with today on day 10, from 12 to 8 gives EXCEEDS_TODAY, from 8 to 5 gives
	 * INVALID, and from 5 to 5 gives OK.
	 */
	private DateRangeStatus checkDateRange(LocalizedDatePicker fromPicker, LocalizedDatePicker toPicker) {
		final Calendar fromDate = new GregorianCalendar(fromPicker.getYear(), fromPicker.getMonth(), fromPicker.getDayOfMonth());
		final Calendar toDate = new GregorianCalendar(toPicker.getYear(), toPicker.getMonth(), toPicker.getDayOfMonth());
		final Calendar today = new GregorianCalendar(this.today.get(Calendar.YEAR), this.today.get(Calendar.MONTH), this.today.get(Calendar.DAY_OF_MONTH));
		if (fromDate.compareTo(today) <= 0 && toDate.compareTo(today) <= 0) {
			if (fromDate.compareTo(toDate) > 0) {
				return DateRangeStatus.INVALID;
			} else {
				return DateRangeStatus.OK;
			}
		} else {
			return DateRangeStatus.EXCEEDS_TODAY;
		}
	}
	/**
	 * Id 0 is the from/to date dialog handled by onCreateDialog and onPrepareDialog.
	 */
	public void btnFromToDate_onClick(View v) {
		showDialog(0);
	}
	/**
	 * Reloads with the current range and order type without changing either.
	 */
	public void ibtnSearch_onClick(View v) {
		loadPositions();
	}

	/**
	 * Setup order matters. The adapter is installed before setDateRangeToCalendar starts a load
	 * that will notify it, and the product flags are computed before loadOrderTypes starts the
	 * task that reads them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historical_position);
		bindViews();
		translateViews(R.id.tvEmpty);

		appContext = getAppContext();
		tradeManager = appContext.getState();
		// Drives the client-code column: PositionListAdapter hides that view when false, and
		// SimplePositionAdapter leaves its text null.
		showPL = getAppContext().getLoginInfo().getActive();

		ListAdapter adapter = null;
		if (useFullAdapter) {
			adapter = new PositionListAdapter(this, positions);
		} else {
			adapter = new SimplePositionAdapter(this, positions);
		}
		setListAdapter(adapter);

		// today holds the login's expiry date, read in the zone named by the login label, and
		// seeds the initial one-day range.
		today.setTimeZone(TimeZone.getTimeZone(getAppContext().getLoginInfo().getLabel()));
		today.setTime(getAppContext().getLoginInfo().getExpiryDate());
		setDateRangeToCalendar(today);

    	final List<ProductInfo> products = tradeManager.getProducts();
    	for (int i = 0 ; i < products.size(); i++) {
    		final ProductInfo product = products.get(i);
    		// An agent login considers every product. Otherwise only products of the
    		// default client code count.
    		if (tradeManager.getClient().isAgent() || product.getClientCode().equals(appContext.getLoginInfo().getName())) {

        		// Once a flag is true it is not checked again; isCfd alone comes from
        		// isProductTradable instead of a code lookup.
        		if (!isPri) isPri = tradeManager.isProductAvailable(product, 11);
        		if (!isShortBinary) isShortBinary = tradeManager.isProductAvailable(product, 12);
        		if (!isLongBinary) isLongBinary = tradeManager.isProductAvailable(product, 8);
        		if (!isOptionTab) isOptionTab = tradeManager.isProductAvailable(product, 2);
        		if (!isCfd) isCfd = tradeManager.isProductTradable(product);

        		// Stops scanning once all five flags are true, since further products cannot
        		// change any of them.
        		if (isPri && isShortBinary && isLongBinary && isOptionTab && isCfd) {
        			break;
        		}

    		}

    	}


		// Pull up the available product types from State
		loadOrderTypes();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return createDateDialog();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 0:
			LocalizedDatePicker fromPicker =  (LocalizedDatePicker) dialog.findViewById(R.id.datePickerFrom);
			LocalizedDatePicker toPicker = (LocalizedDatePicker) dialog.findViewById(R.id.datePickerTo);

			// Copies the stored range into the pickers each time the dialog opens, so a cancelled
			// edit is discarded and the next opening shows the last applied range.
			fromPicker.setDate(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
			toPicker.setDate(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * One holder class serves every row layout. The BindId fields are injected from whichever
	 * layout was inflated, and each bind method uses the fields of its own layout: common, option
	 * or Pri.
	 */
	private static class ViewHolder {
		// Common
		@BindId(R.id.tvCreateTrade)
		TextView createTradeView;
		@BindId(R.id.tvClientCode)
		TextView clientCodeView;
		@BindId(R.id.tvProductName)
		TextView productNameView;
		@BindId(R.id.tvOrder)
		TextView orderView;
		@BindId(R.id.tvStatus)
		TextView statusView;
		@BindId(R.id.tvSide)
		TextView sideView;
		@BindId(R.id.tvOrderDetail)
		TextView orderDetailView;
		@BindId(R.id.tvPL)
		TextView plView;
		// Option extensions
		@BindId(R.id.tvProcessedDateValue)
		TextView processedDateView;
		@BindId(R.id.tvExpiryDateValue)
		TextView expiryDateView;
		@BindId(R.id.tvExpiryPriceValue)
		TextView expiryPriceView;
		@BindId(R.id.tvHitTimeValue)
		TextView hitTimeView;
		@BindId(R.id.tvOpenPremiumValue)
		TextView openPremiumView;
		@BindId(R.id.tvClosePLValue)
		TextView closePLView;
		@BindId(R.id.tvOrderPLValue)
		TextView orderPLView;
		@BindId(R.id.tvDeliveryTypeValue)
		TextView deliveryTypeView;
		// Pri extensions
		@BindId(R.id.tvDurationValue)
		TextView durationView;
		@BindId(R.id.tvTakeProfitValue)
		TextView takeProfitView;
		@BindId(R.id.tvUpperNTLValue)
		TextView upperNTLView;
		@BindId(R.id.tvLowerNTLValue)
		TextView lowerNTLView;
		@BindId(R.id.tvPositionValue)
		TextView positionView;
		@BindId(R.id.tvInvestSeqValue)
		TextView investSeqView;
		@BindId(R.id.tvHitPriceValue)
		TextView hitPriceView;

	}

	/**
	 * Full row adapter: it picks one of three layouts per record and fills it through the matching
	 * bind method. Its backing list is the activity's positions list.
	 */
	private class PositionListAdapter extends ArrayAdapter<OrderRecord> {
		private ConsolidateFieldFormatter orderFormatter;

		public PositionListAdapter(Context context, List<OrderRecord> orders) {
			super(context, -1, orders);
			orderFormatter = new ConsolidateFieldFormatter(appContext);
		}

		@Override
		public int getItemViewType(int position) {
			// Unsettled records use type 0 (base row) and settled ones type 1, or type 2 when also
			// adjusted. Example: isSettled true with isAdjusted false gives 1.
			return ((OrderRecord)getItem(position)).isSettled() ?
					(((OrderRecord)getItem(position)).isAdjusted() ? 2 : 1) : 0;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns (0 to 2) so that ListView hands
			// getView only recycled views of the same type, whose tags hold a matching holder.
			return 3;
		}

    	/**
    	 * Base row: the status view shows the status text from formatPrice, the side text is
    	 * passed through localize, and P/L uses labelColor for primary or secondary partners and
    	 * no color otherwise.
    	 */
    	private void bindBaseRow(ViewHolder holder, OrderRecord item) {
			holder.createTradeView.setText(DateFormats.dateFormat.format(item.getCreateTime()));
			String orderIdStr;
			Integer orderId = item.getOrderNumber();

			// A record without an order number shows the localized N/A text.
			if (orderId == null) {
				orderIdStr = localize("N/A");
			} else
				orderIdStr = Integer.toString(orderId.intValue());
			holder.orderView.setText(orderIdStr);
			holder.statusView.setText(formatPrice(item));
			holder.sideView.setText(localize(describeSide(item)));
			holder.orderDetailView.setText(describeAmount(item));
			UiHelper.setColoredDecimal(holder.plView, item.getPL(), getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? R.color.labelColor : null , null);

    	}

    	/**
    	 * Option row: the processed time is the record's local time in the login zone; optional
    	 * dates and prices show null text when absent, and prices are truncated with getDecimals3.
    	 */
    	private void bindOptionRow(ViewHolder holder, OrderRecord item) {
			holder.createTradeView.setText(DateFormats.dateFormat.format(item.getCreateTime()));
			String orderIdStr;
			Integer orderId = item.getOrderNumber();
			if (orderId == null ) {
				orderIdStr = localize("N/A");
			} else
				orderIdStr = Integer.toString(orderId.intValue());
			holder.orderView.setText(orderIdStr);
			holder.statusView.setText(describeStatus(item));
			holder.orderDetailView.setText(describeAmount(item));

			// EXTENSION VIEWS
			final Timestamp processedDate = item.getLocalTime(TimeZone.getTimeZone(getAppContext().getLoginInfo().getLabel()));


			holder.processedDateView.setText(DateFormats.dateTimeFormat.format(processedDate));
			holder.expiryDateView.setText(item.getOptionExpiry() != null ? DateFormats.dateTimeFormat.format(item.getOptionExpiry()) : null);
			holder.expiryPriceView.setText(item.getExpiryPrice() != null ? DecimalUtil.truncate(item.getExpiryPrice(), item.getDecimals3()).toString() : null);
			holder.hitTimeView.setText(item.getEndTime() != null ? DateFormats.dateTimeFormat.format(item.getEndTime()) : null);
			holder.hitPriceView.setText(item.getOptionHitPrice() != null ? DecimalUtil.truncate(item.getOptionHitPrice(), item.getDecimals3()).toString() : null);
			holder.sideView.setText(describeSide(item));
			UiHelper.setColoredDecimal(holder.openPremiumView, item.getOptionPremium(), null, null );

			// Close p/L
			if(item.isSwap()) {
				UiHelper.setColoredDecimal(holder.closePLView, item.getOrderPL(), getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? R.color.labelColor : null , null);
			} else {
				holder.closePLView.setText("");
			}

			// Order p/L
			if(item.isSwap()) {
				UiHelper.setColoredDecimal(holder.orderPLView, item.getPL(), getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? R.color.labelColor : null , null);
			} else {
				holder.orderPLView.setText("");
			}

			holder.deliveryTypeView.setText(localize(item.getSettlementType()));
    	}

    	/**
    	 * Pri row: the detail line is the formatted quantity, then the adjusted strike as a
    	 * percent, or nothing after the @ when there is none.
    	 */
    	private void bindPriRow(ViewHolder holder, OrderRecord item) {
			holder.createTradeView.setText(DateFormats.dateFormat.format(item.getCreateTime()));

			holder.positionView.setText(String.valueOf(item.getQuantity()));
			holder.investSeqView.setText(String.valueOf(item.getLotSize()));
			holder.durationView.setText(item.getTenorDays() + item.getTypeName() + "X" + String.valueOf(item.getTenor()));

			holder.statusView.setText(describeStatus(item));
			holder.orderDetailView.setText(String.format("%s @ %s",
					orderFormatter.formatQuantity(item),
					item.getAdjustedStrike() != null ? DecimalUtil.formatPercent(item.getAdjustedStrike(), item.getDecimals3(), true) : ""));

			// EXTENSION VIEWS
			if (item.isSwap()) {
				UiHelper.setColoredDecimal(holder.takeProfitView, item.getPL(), getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? R.color.labelColor : null , null );
			} else {
				UiHelper.setColoredDecimal(holder.takeProfitView, new BigDecimal("0"), getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? R.color.labelColor : null , null );
			}

			holder.upperNTLView.setText(item.getHedgeAmount() != null ? DecimalUtil.truncate(item.getHedgeAmount(), item.getDecimals3()).toString() : null);
			holder.lowerNTLView.setText(item.getDelta() != null ? DecimalUtil.truncate(item.getDelta(), item.getDecimals3()).toString() : null);
			holder.processedDateView.setText(item.getProcessedTime() != null ? DateFormats.dateTimeFormat.format(item.getProcessedTime()) : null);
			holder.expiryDateView.setText(item.getOptionExpiry() != null ? DateFormats.dateTimeFormat.format(item.getOptionExpiry()) : null);
			UiHelper.setColoredDecimal(holder.hitPriceView, item.getOptionHitPrice(),  getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? R.color.labelColor : null , null );
			holder.hitTimeView.setText(item.getEndTime() != null ? DateFormats.dateTimeFormat.format(item.getEndTime()) : null);
    	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			OrderRecord item = (OrderRecord)getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();

				switch (getItemViewType(position)) {
				case 0:
					view = getLayoutInflater().inflate(R.layout.historical_position_itemrow, parent, false);
					UiHelper.injectViews(holder, view);
					UiHelper.translateViewsById(view, R.id.tvPLLabel);
					break;
				case 1:
					view = getLayoutInflater().inflate(R.layout.historical_position_option_itemrow, parent, false);
					UiHelper.injectViews(holder, view);
					UiHelper.translateViewsById(view,
							R.id.tvProcessedDateTitle,
							R.id.tvExpiryDateTitle,
							R.id.tvExpiryPriceTitle ,
							R.id.tvHitTimeTitle,
							R.id.tvHitPriceTitle,
							R.id.tvOpenPremiumTitle,
							R.id.tvClosePLTitle,
							R.id.tvOrderPLTitle,
							R.id.tvDeliveryTypeTitle);
					break;
				case 2:
					view = getLayoutInflater().inflate(R.layout.historical_position_pri_itemrow, parent, false);
					UiHelper.injectViews(holder, view);

					UiHelper.translateViewsById(view,
							R.id.tvPosition,
							R.id.tvSession,
							R.id.tvUpperNTLTitle,
							R.id.tvLowerNTLTitle,
							R.id.tvProcessedDateTitle,
							R.id.tvExpiryDateTitle,
							R.id.tvHitPriceTitle,
							R.id.tvHitTimeTitle);
					break;
				default:
					// An unknown type logs and returns no view.
					Log.e("HistoricalPosition", "unknown view type:" + getItemViewType(position));
					return null;
				}

				// Visibility is decided once per inflated view from showPL, which is set only in
				// onCreate.
				holder.clientCodeView.setVisibility(showPL ? View.VISIBLE : View.GONE);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			holder.productNameView.setText(item.getProductName());
			holder.clientCodeView.setText(item.getClientCode());
			switch (getItemViewType(position)) {
			case 0:
				bindBaseRow(holder, item);
				break;
			case 1:
				bindOptionRow(holder, item);
				break;
			case 2:
				bindPriRow(holder, item);
				break;
			}


			return view;
		}

		/**
		 * Settled records give "@ rate @ strike @ limit", where limit is the amount for option
		 * type 2, else the adjusted strike as a percent with return-rate decimals, else empty.
		 * Other records give "@ price x amount", with a null price treated as zero.
		 */
		private String describeAmount(OrderRecord item) {
			final BigDecimal netAmount = item.getPrice() != null ? item.getPrice() : new BigDecimal("0");
			final BigDecimal quantity = item.getAmount();

			String value = "";

			if (item.isSettled()) {
				String limitLevel = "";
				if ((item.getOptionType3().intValue() == 2 && item.getAmount() != null)){
					limitLevel = item.getAmount().toString();
				} else if (item.getAdjustedStrike() != null) {
					limitLevel = DecimalUtil.formatPercent(item.getAdjustedStrike(),item.getReturnRateDecimals(), true);
				}

				value = String.format("@ %s @ %s @ %s",
					orderFormatter.formatRate(item),
					DecimalUtil.truncate(item.getStrikePrice(), item.getDecimals3()),
					limitLevel);
			} else {
				value = String.format("@ %s x %s", DecimalUtil.truncate(netAmount, item.getDecimals3()),quantity.toString());
			}

			return value;
		}
		/**
		 * Builds prefix, side and suffix. The Open/Settle prefix appears for unsettled records,
		 * option type 8, or order type 8 with option type 2, and reads Open for fxo or limit
		 * orders. Side 1 is Sell and anything else Buy. The localized option type is appended for
		 * option types 8 and 12 and for order type 8 with option type 2. Example: an unsettled
		 * limit order with side 2 and no option type gives "Open Buy".
		 */
		private String describeSide(OrderRecord item) {
			final StringBuilder sb = new StringBuilder();
			if (!item.isSettled() || ((item.getOptionType3() != null)
					&&((item.getOrderType() == 8 && item.getOptionType3().intValue() == 2)
							|| item.getOptionType3().intValue() == 8))) {
				sb.append(item.isFxo() || item.isLimitOrder() ? localize("Open") : localize("Settle")).append(" ");
			}
			sb.append(item.getSide3().intValue() == 1 ? localize("Sell") : localize("Buy"));

			if (item.getOptionType3() != null && (
					((item.getOrderType() == 8 && item.getOptionType3().intValue() == 2)
					|| (item.getOptionType3().intValue() == 8) 
					|| (item.getOptionType3().intValue() == 12)))) {
				sb.append(" " + localize(item.getOptionType()));
			}

			return sb.toString();
		}

    	/**
    	 * Returns status text despite its name. Warrant records (order type 8) use the option
    	 * status code, others the order status code. fxo is tested before swap, so a record that
    	 * is both gets settlement text, and one that is neither returns null, leaving the status
    	 * cell empty.
    	 */
    	private String formatPrice(OrderRecord order) {
    		final Localizer translator = getAppContext().getTranslator();
    		boolean isWarrant = (order.getOrderType().intValue() == 8);
    		Integer value = order.getOrderStatusType();
    		if (isWarrant)
    			value = order.getOptionStatusType();

    		// this is settlement record
    		if (order.isFxo())
    			return isWarrant ? DateFormats.getWarrantStatusText(translator, value) : DateFormats.getSettlementStatusText(translator, value);
    		if (order.isSwap())
    			return isWarrant ? DateFormats.getWarrantStatusText(translator, value) : DateFormats.getOrderStatusText(translator, value);
    		// this is PRI, binary record
    		return null;
    	}
		/**
		 * For swap or fxo records, a missing option type or an unknown status code yields null.
		 * Binary records (option type 12) read Processing when effective but past expiry by server
		 * time, or when the amount is positive and not effective. Otherwise the status label, or
		 * the record's own status text for other records, is localized.
		 */
		public String describeStatus(OrderRecord item) {
			String statusText = "";
			// this is settlement record
			if (item.isSwap() || item.isFxo()) {
				if (item.getOptionType3() == null) {
					return null;
				}
				final OrderStatus2 status =  OrderStatus2.fromCode(item.getOptionStatusType());
				if (status == null) {
					return null;
				}
				if (item.getOptionType3().intValue() == 12) {	// binary
					if (status.getCode() == OrderStatus2.effective.getCode() && tradeManager.getServerTime().compareTo(item.getOptionExpiry()) > 0) {
						return Localizer.lookup("Processing");
					}
					if (item.getAmount() != null && item.getAmount().compareTo(new BigDecimal("0")) > 0 && status.getCode() != OrderStatus2.effective.getCode()) {
						return Localizer.lookup("Processing");
					}
				}

				statusText = status.getLabel();

			} else {

				statusText = item.getStatusText();

			}

			return Localizer.lookup(statusText);

		}

	}
	/**
	 * Single-layout adapter: its helper methods all read currentPosition, which getView sets
	 * before calling them, so they hold only during getView.
	 */
	private class SimplePositionAdapter extends ArrayAdapter<OrderRecord> {
		private OrderRecord currentPosition;

		public SimplePositionAdapter(Context context, List<OrderRecord> orders) {
			super(context, -1, orders);
		}

		private String getClientCode() {
			return currentPosition.getClientCode();
		}
		private String getProductName() {
			return  currentPosition.getProductName();
		}
		private String getOrderNumber() {
			String orderIdStr;
			Integer orderId = currentPosition.getOrderNumber();
			if (orderId == null ) {
				orderIdStr = localize("N/A");
			} else
				orderIdStr = Integer.toString(orderId.intValue());
			return orderIdStr;
		}
		/**
		 * Unlike describeStatus, only fxo records take the option-status path; all others use
		 * their own status text.
		 */
		public String getStatusText() {
			// this is settlement record
			if (currentPosition.isFxo()) {

				if (currentPosition.getOptionType3() == null) {
					return null;
				}

				final OrderStatus2 status =  OrderStatus2.fromCode(currentPosition.getOptionStatusType());

				if (status == null) {
					return null;
				}

				if (currentPosition.getOptionType3().intValue() == 12) {
					if (status.getCode() == OrderStatus2.effective.getCode() && tradeManager.getServerTime().compareTo(currentPosition.getOptionExpiry()) > 0) {
						return Localizer.lookup("Processing");
					}
					if (currentPosition.getAmount() != null && currentPosition.getAmount().compareTo(new BigDecimal("0")) > 0 && status.getCode() != OrderStatus2.effective.getCode()) {
						return Localizer.lookup("Processing");
					}
				}

				return Localizer.lookup(status.getLabel());
			} else {
				return Localizer.lookup(currentPosition.getStatusText());
			}
		}

		/**
		 * The Open/Settle prefix here depends only on the option and order types, not on
		 * settlement.
		 */
		private String getSideText() {
			final StringBuilder sb = new StringBuilder();
			if (currentPosition.getOptionType3() != null &&
					((currentPosition.getOrderType().intValue() == 8 && currentPosition.getOptionType3().intValue() == 2)
					|| currentPosition.getOptionType3().intValue() == 8)) {
				sb.append(currentPosition.isFxo() || currentPosition.isLimitOrder() ? localize("Open") : localize("Settle")).append(" ");
			}
			sb.append(currentPosition.getSide3().intValue() == 1 ? localize("Sell") : localize("Buy"));

			if (currentPosition.getOptionType3() != null &&
					((currentPosition.getOrderType().intValue() == 8 && currentPosition.getOptionType3().intValue() == 2)
							|| currentPosition.getOptionType3().intValue() == 8
							|| currentPosition.getOptionType3().intValue() == 12)) {
				sb.append(" " + localize(currentPosition.getOptionType()));
			}

			return sb.toString();
		}
		/**
		 * Settled records end with the adjusted strike truncated to getDecimals3 rather than shown
		 * as a percent; a new formatter is created on each call.
		 */
		private String getDetailText() {
			final BigDecimal netAmount = currentPosition.getPrice();
			final BigDecimal quantity = currentPosition.getAmount();

			String value = "";

			if (currentPosition.isSettled()) {
				value = String.format("@ %s @ %s @ %s",
					new ConsolidateFieldFormatter(appContext).formatRate(currentPosition),
					DecimalUtil.truncate(currentPosition.getStrikePrice(), currentPosition.getDecimals3()),
					currentPosition.getAdjustedStrike() != null ? DecimalUtil.truncate(currentPosition.getAdjustedStrike(), currentPosition.getDecimals3()) : "");
			} else {
				value = String.format("@ %s x %s", DecimalUtil.truncate(netAmount, currentPosition.getDecimals3()),quantity.toString());
			}


			return value;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();


				view = getLayoutInflater().inflate(R.layout.historical_position_itemrow, parent, false);
				UiHelper.translateViewsById(view, R.id.tvPLLabel);
				UiHelper.injectViews(holder, view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			// Must be set before any helper call below.
			currentPosition = (OrderRecord)getItem(position);

			final Timestamp createTrade = currentPosition.getLocalTime(TimeZone.getTimeZone(getAppContext().getLoginInfo().getLabel()));
			holder.createTradeView.setText(createTrade != null ? DateFormats.dateTimeFormat.format(createTrade) : null);
			holder.clientCodeView.setText(showPL ? getClientCode() : null);
			holder.productNameView.setText(getProductName());
			holder.orderView.setText(getOrderNumber());
			holder.statusView.setText(getStatusText());
			holder.sideView.setText(getSideText());
			holder.orderDetailView.setText(getDetailText());

			// EXTENSION VIEWS
			if (currentPosition.isSettled()) {
				final Timestamp processedDate = currentPosition.getLocalTime(TimeZone.getTimeZone(getAppContext().getLoginInfo().getLabel()));
				final Timestamp expiryDate = currentPosition.getOptionExpiry();
				final BigDecimal expiryPrice = currentPosition.getExpiryPrice();
				final Timestamp hitTime = currentPosition.getEndTime();
				final BigDecimal hitPrice = currentPosition.getOptionHitPrice();
				final BigDecimal premiumValue = currentPosition.getOptionPremium();

				holder.processedDateView.setText(processedDate != null ? DateFormats.dateTimeFormat.format(processedDate) : null);
				holder.expiryDateView.setText(expiryDate != null ? DateFormats.dateTimeFormat.format(expiryDate) : null);
				holder.expiryPriceView.setText(expiryPrice != null ? DecimalUtil.truncate(expiryPrice, currentPosition.getDecimals3()).toString() : null);
				holder.hitTimeView.setText(hitTime != null ? DateFormats.dateTimeFormat.format(hitTime) : null);
				holder.hitPriceView.setText(hitPrice != null ? DecimalUtil.truncate(hitPrice, currentPosition.getDecimals3()).toString() : null);
				holder.openPremiumView.setText(premiumValue != null ? DecimalUtil.truncate(premiumValue, currentPosition.getDecimals3()).toString() : null);

				UiHelper.setColoredDecimal(holder.closePLView, currentPosition.getOrderPL(), getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? R.color.labelColor : null , null);
				UiHelper.setColoredDecimal(holder.orderPLView, currentPosition.getPL(), getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? R.color.labelColor : null, null);
				holder.deliveryTypeView.setText(currentPosition.getSettlementType());
			} else {
				UiHelper.setColoredDecimal(holder.plView, currentPosition.getPL(), getAppContext().isPrimaryPartner() ? Integer.valueOf(R.color.labelColor) : getAppContext().isSecondaryPartner() ? R.color.labelColor : null , null);
			}



			return view;
		}

	}

}
