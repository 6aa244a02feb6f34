/*
 * Lets the user settle an open trade, loaded from the launching intent, with either a market
 * settle order or a limit settle order, while live quotes for its product refresh the screen. A
 * QuoteSubscriber is started in onResume and stopped in onPause, each on a background task. Its
 * callbacks are posted to a Handler, which stores the latest quote in currentQuote and redraws the
 * quote rows and the suggested limit and stop prices. Pressing submit checks the inputs and shows
 * a confirmation dialog. Confirming hands everything to a SubmitTask, which calls the session in
 * the background and shows the reply.
 */
package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.chart.Chart;
import com.zalrilio.trade2.AccountSummary;
import com.zalrilio.trade2.OrderRequest;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.PriceType;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade2.TimeInForce;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade.LimitSettleOrder;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DecimalInputFilter;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;

public class SettleOrder extends BaseActivity implements QuoteSubscriber.Listener {
	/**
	 * Quote callbacks are routed through this Handler so view updates run on the thread that
	 * created the activity. msg.what carries a QuoteUpdateType ordinal. UPDATE_CHANGE carries a
	 * Quote2 and STATUS_CHANGE carries a text to show as a toast.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			QuoteUpdateType type = QuoteUpdateType.values()[msg.what];

			switch (type) {
			case UPDATE_CHANGE:
				applyQuote((Quote2) msg.obj);
				break;

			case STATUS_CHANGE:
				String status = (String) msg.obj;
				Toast.makeText(parentActivity, status, Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	private QuoteOrderHelper priceHelper;
	/**
	 * Latest quote received. It stays null until the first UPDATE_CHANGE, so refreshQuote does
	 * nothing and an inline market order returns early until then.
	 */
	private Quote2 currentQuote;

	@BindId(R.id.tvProduct)
	private TextView productView;
	@BindId(R.id.tvCreateTrade)
	private TextView createTradeView;
	@BindId(R.id.tvOrder)
	private TextView orderView;
	@BindId(R.id.tvSide)
	private TextView sideView;
	@BindId(R.id.tvPrice)
	private TextView priceView;
	@BindId(R.id.tvSize)
	private TextView sizeView;

	@BindId(R.id.ptBid)
	private PriceText bidPriceText;
	@BindId(R.id.ptAsk)
	private PriceText askPriceText;
	@BindId(R.id.tvPrevCloseVal)
	private TextView prevCloseView;
	@BindId(R.id.tvPipsChangeVal)
	private TextView pipsChangeView;
	@BindId(R.id.tvHighBidVal)
	private TextView highBidView;
	@BindId(R.id.tvLowBidVal)
	private TextView lowBidView;
	@BindId(R.id.tvTodayOpenVal)
	private TextView todayOpenView;
	@BindId(R.id.tvPipsChgPctVal)
	private TextView pipsChgPctView;

	@BindId(R.id.rgrpMarketLimitSettle)
	private RadioGroup marketLimitGroup;

	@BindId(R.id.lytMaxDeviation)
	private LinearLayout maxDeviationLayout;
	@BindId(R.id.lytSpnMaxDeviation)
	private FrameLayout maxDeviationSpinnerHolder;
	private Spinner maxDeviationSpinner;

	@BindId(R.id.lytLimit)
	private LinearLayout limitLayout;
	@BindId(R.id.lytSpnLimitType)
	private FrameLayout limitTypeSpinnerHolder;
	private Spinner limitTypeSpinner;

	@BindId(R.id.chbOco)
	private CheckBox ocoCheckBox;

	@BindId(R.id.etLimitPrice)
	private EditText limitPriceField;
	@BindId(R.id.btnLimitPrice)
	private Button limitPriceButton;

	@BindId(R.id.etStopPrice)
	private EditText stopPriceField;
	@BindId(R.id.btnStopPrice)
	private Button stopPriceButton;

	@BindId(R.id.spnLotSize)
	private NumberSpinner lotSizeSpinner;

	@BindId(R.id.btnSubmit)
	private Button submitButton;

	@BindId(R.id.rbtnLimitSettle)
	private GESRadioButton limitSettleRadio;

	private AppContext appContext;
	private FEControlManager tradeService;
	private QuoteSubscriber quoteSubscription;

	/**
	 * Open trade being settled, read from the intent in onCreate. Every later step dereferences
	 * it, so the extra must be present.
	 */
	private TradeRecord order;

	/**
	 * Minimum lot and lot step of the product, set in onCreate before resetLotRange first uses
	 * them to configure the lot spinner.
	 */
	private BigDecimal minSize;
	private BigDecimal sizeStep;

	/**
	 * Hosting tab group. Dialogs, toasts and the chart launch use it rather than this activity.
	 */
	private TabActivityGroup parentActivity;

	/**
	 * Opens the chart for this trade's product and market inside the parent tab group, not as a
	 * separate task.
	 */
	public void btnChart_onClick(View source) {
		UiHelper.hideKeyboard(this);

		Intent i = new Intent(this, Chart.class);
		i.putExtra("com.zalrilio.sProduct", order.getProductName());

		i.putExtra("com.zalrilio.nMarketCode", order.getMarketCode());

		parentActivity.launchActivity(i.getComponent().getClassName(), i);
	}

	public void btnLimitPrice_onClick(View source) {
		resetLimitInput();
	}

	public void btnStopPrice_onClick(View source) {
		resetStopInput();
	}

	/**
	 * Validates step by step and returns silently at each failure: the order type must be chosen,
	 * the size must not be the -1 sentinel, a time in force must be selected, and for limit
	 * settles validateInputs must return prices. It then builds a confirmation dialog, and only
	 * its positive button submits.
	 */
	public void btnSubmit_onClick(View source) {
		final String dialogTitle = localize("Error");
		final ProductInfo product = tradeService.findProduct(order.getClientCode(), order.getMarketCode());

		UiHelper.hideKeyboard(this);

		int type = getOrderType();

		if (type == -1) {
			return;
		}

		if (order == null) {
			return;
		}

		final BigDecimal size = lotSizeSpinner.getValue();

		if (size.compareTo(BigDecimal.ONE.negate()) == 0) {
			Toast.makeText(parentActivity, localize("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();

			return;
		}

		final TimeInForce timeInForce = QuoteOrderHelper.getOrderTypeFromSpinner(appContext, limitTypeSpinner);

		if (timeInForce == null) {
			return;
		}

		BigDecimal limit = null;
		BigDecimal stop = null;

		// Limit and stop prices are validated only for limit settle. For market settle both stay
		// null.
		if (marketLimitGroup.getCheckedRadioButtonId() == R.id.rbtnLimitSettle) {
			final BigDecimal[] prices = validateInputs();

			if (prices == null) {
				return;
			}

			limit = prices[0];
			stop = prices[1];
		}

		BigDecimal marketPrice = null;
		PriceType priceType = null;
		int useQuantity = 0;

		if (type == 1) {
			// Inline means the max deviation row is shown and a non-zero entry is picked. Only
			// then is a concrete price sent with a variation.
			boolean isInline = (maxDeviationLayout.getVisibility() == View.VISIBLE) && (maxDeviationSpinner.getSelectedItemPosition() != 0);

			if (maxDeviationLayout.getVisibility() == View.VISIBLE) {
				useQuantity = priceHelper.getSelectedQuantity(maxDeviationSpinner);
			}

			if (!isInline) {
				// -1 means no provided price and pairs with LATEST_PRICE below.
				marketPrice = BigDecimal.ONE.negate();
			} else {
				if (currentQuote == null) {
					return;
				}

				// A BUY open order takes the quote's close price and any other side takes its bid.
				// These are the same two values refreshQuote shows in bidPriceText and
				// askPriceText.
				BigDecimal priceTemp = new BigDecimal(order.getSide2() == OrderSide.BUY.getValue() ? currentQuote.getClosePrice() : currentQuote.getBid());
				marketPrice = priceTemp;
			}

			priceType = !isInline ? PriceType.LATEST_PRICE : PriceType.PROVIDED_PRICE_WITH_VARIATION;
		}

		String title = (type == 1) ? localize("Market Settle") : localize("Limit Settle");

		// The dialog listener below captures these copies, so it sees the values as they were when
		// the dialog was built.
		BigDecimal orderPrice = marketPrice;
		int quoteType = useQuantity;
		PriceType orderPriceType = priceType;
		BigDecimal openOrder = limit;
		BigDecimal stopOrder = stop;
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(localize("Val_Confirm_Order"))
				.setMessage(title + ' ' + order.getProductName() + " x " + size);

		String positive = localize("Yes-Order");

		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			private final int orderType = type;
			private final BigDecimal price = orderPrice;
			private final String remark = null;
			private final int flag = quoteType;
			private final PriceType flagType = orderPriceType;
			private final TimeInForce quoteInfo = timeInForce;
			private final BigDecimal limitValue = openOrder;
			private final BigDecimal stopValue = stopOrder;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Market status is looked up when the user confirms, not when the dialog opens. A
				// missing quote entry is treated like an inactive one.
				QuoteRecord quoteProperties = (QuoteRecord) tradeService.getTradingSettings().getQuoteMap().get(product.getQsDescription());

				// orders are only sent while the market's quote is not flagged "I"
				if ((quoteProperties != null) && !quoteProperties.getFlag().equals("I")) {
					// Arguments are positional: size fills the task's price slot and the market
					// price fills its stopPrice slot. settleByMarket and settleByLimit then
					// receive them in those same positions.
					new SubmitTask(parentActivity, orderType, order, size, price, remark, flag, flagType, quoteInfo, limitValue, stopValue).execute();
				} else {
					showMessage(parentActivity, dialogTitle, localize("Err_Market_Inactive_Fail"), false);
				}
			}

		}).setNegativeButton(localize("No-Order"), null)
				.show();
	}

	/**
	 * Call order matters. Views are bound before any field is used. priceHelper must exist before
	 * setupListeners builds the price input filters. minSize and sizeStep must be set before
	 * resetLotRange.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settle_order);

		bindViews();
		translateViews(R.id.tvPrevClose, R.id.tvPipsChange, R.id.tvHighBid, R.id.tvLowBid,
				R.id.rbtnMarketSettle, R.id.rbtnLimitSettle, R.id.tvMaxDeviation,
				R.id.tvLimitType, R.id.chbOco, R.id.tvLimitPrice, R.id.tvStopPrice,
				R.id.tvLotSize, R.id.btnSubmit, R.id.btnChart,
				R.id.tvTodayOpen, R.id.tvPipsChgPct);

		parentActivity = (TabActivityGroup) getParent();
		appContext = (AppContext) getApplicationContext();
		tradeService = appContext.getState();
		order = (TradeRecord) getIntent().getSerializableExtra("com.zalrilio.FXOrderConsolidate");
		quoteSubscription = new QuoteSubscriber(order.getProductName(), this);
		priceHelper = new QuoteOrderHelper(appContext, order.getClientCode(), order.getMarketCode());

		sideView.setText(localize("Open")
				+ ' '
				+ (order.getSide2() == OrderSide.BUY.getValue() ? localize("Buy") : localize("Sell")));

		// a position already fully covered by limit settle orders cannot take another one
		if (sumPositionSize(order.getId().longValue()).compareTo(order.getOutstandingSize()) == 0) {
			limitSettleRadio.setVisibility(View.GONE);
		}

		// Both spinners are created in code and placed into holder layouts from the XML.
		maxDeviationSpinner = UiHelper.createSpinner(parentActivity, priceHelper.getQuantityOptions());
		maxDeviationSpinnerHolder.addView(maxDeviationSpinner);

		if (AppContext.getServerConfig().isHideMaxDeviation()) {
			maxDeviationLayout.setVisibility(View.GONE);
		}

		limitTypeSpinner = UiHelper.createSpinner(parentActivity, priceHelper.getPriceLabels(false));
		limitTypeSpinnerHolder.addView(limitTypeSpinner);

		setupListeners();

		populateHeader();

		ProductInfo product = appContext.getState().findProduct(order.getClientCode(), order.getMarketCode());

		minSize = product.getMinTrade();
		sizeStep = product.getMinTradeMultiple();
		product.getMaxTrade();

		resetLotRange();
	}

	/**
	 * Stops the quote feed on a background task behind a progress dialog. Cancelling the dialog
	 * cancels the task, and onCancelled removes the dialog.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		try {
			new ProgressTask() {

				@Override
				protected void onPreExecute() {
					showProgress(
							SettleOrder.this.getParent(),
							null,
							null,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									cancel(true);
								}

							});
				}

				@Override
				protected StatusResult doInBackground(Void... params) {
					// Any failure from stop() is swallowed here. The dialog below only appears for
					// errors thrown while starting the task itself.
					try {
						quoteSubscription.stop();
					} catch (Throwable e) {
					}

					return null;
				}

				@Override
				protected void onCancelled() {
					dismissProgress();
				}

				@Override
				protected void onPostExecute(StatusResult result) {
					dismissProgress();
				}

			}.execute();
		} catch (Throwable e) {
			// Log the exception and display a warning message.

			Log.e("SettleOrder", "Error in advanced quote stop.", e);

			new AlertDialog.Builder(parentActivity)
					.setMessage(Localizer.lookup("Stop Quote Fail"))
					.setTitle(Localizer.lookup("Error"))
					.setNeutralButton(Localizer.lookup("OK"), null)
					.show();
		}
	}

	/**
	 * Mirrors onPause but starts the feed. Failures from start() are swallowed without a message;
	 * only errors from creating or launching the task reach the dialog below.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			new ProgressTask() {

				@Override
				protected void onPreExecute() {
					showProgress(
							SettleOrder.this.getParent(),
							null,
							null,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									cancel(true);
								}

							});
				}

				@Override
				protected StatusResult doInBackground(Void... params) {
					try {
						quoteSubscription.start();
					} catch (Throwable e) {
					}

					return null;
				}

				@Override
				protected void onCancelled() {
					dismissProgress();
				}

				@Override
				protected void onPostExecute(StatusResult result) {
					dismissProgress();
				}

			}.execute();
		} catch (Throwable e) {
			Log.e("SettleOrder", "Error in advanced quote start.", e);

			new AlertDialog.Builder(parentActivity)
					.setMessage(Localizer.lookup("Start Quote Fail"))
					.setTitle(Localizer.lookup("Error"))
					.setNeutralButton(Localizer.lookup("OK"), null)
					.show();
		}
	}

	@Override
	public void onQuoteChanged(Quote2 quote) {
		// Only posts the quote. applyQuote then runs on the handler's thread.
		handler.obtainMessage(QuoteUpdateType.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
	}

	@Override
	public void onQuoteUnavailable() {
		// Shown as a toast by the handler's STATUS_CHANGE branch.
		handler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(), localize("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
	}

	@Override
	public void onQuoteAvailable() {

	}

	/**
	 * An exchange value of "A" marks the quote as active: prices are coloured by trend and submit
	 * is enabled. Any other value greys the product and prices and disables submit, overriding the
	 * trend colours refreshQuote has just set.
	 */
	private void applyQuote(Quote2 quote) {
		currentQuote = quote;

		refreshQuote();

		if ("A".equals(quote.getExchange())) {
			productView.setTextColor(QuoteColor.TEXT.getColor2());
			bidPriceText.setPriceColor(quote.getLastTrend());
			askPriceText.setPriceColor(quote.getBidTrend());
		} else {
			productView.setTextColor(QuoteColor.INACTIVE.getColor2());
			bidPriceText.setPriceColor(QuoteColor.INACTIVE);
			askPriceText.setPriceColor(QuoteColor.INACTIVE);
		}

		submitButton.setEnabled("A".equals(quote.getExchange()));
	}

	private void populateHeader() {
		productView.setText(order.getProductName());
		createTradeView.setText(DisplayFormat.formatDate(order.getCreateTradeDate()));
		orderView.setText(order.getOpenOrder().toString());
		priceView.setText(
				DisplayFormat.scaleOrNull(order.getOpenPrice(), order.getDecimals2()).toString());
		sizeView.setText(order.getOutstandingSize().toString());
	}

	/**
	 * Called on each quote, on each edit of the limit price and on OCO toggles. With limit settle
	 * selected, it recomputes the suggested limit and stop prices into the price buttons' tags,
	 * which updatePriceButtonLabels and the fill-from-button helpers then read.
	 */
	private void refreshQuote() {
		if (currentQuote == null) {
			return;
		}

		bidPriceText.setPriceParts(currentQuote.getClosePrice(), currentQuote.getDecimals(), 2);
		askPriceText.setPriceParts(currentQuote.getBid(), currentQuote.getDecimals(), 2);
		bidPriceText.setPriceColor(currentQuote.getLastTrend());
		askPriceText.setPriceColor(currentQuote.getBidTrend());
		prevCloseView.setText(currentQuote.getLastPrice());
		pipsChangeView.setText(currentQuote.getChangeText());
		pipsChangeView.setTextColor(currentQuote.getChangeTrend().getColor2());
		highBidView.setText(currentQuote.getAsk());
		lowBidView.setText(currentQuote.getName());
		todayOpenView.setText(currentQuote.getOpenPrice());
		pipsChgPctView.setText(currentQuote.getChangePercentText());
		pipsChgPctView.setTextColor(currentQuote.getChangeTrend().getColor2());

		if (marketLimitGroup.getCheckedRadioButtonId() == R.id.rbtnLimitSettle) {
			limitPriceButton.setTag(computeLimitPrice());
			stopPriceButton.setTag(computeStopPrice());
		}

		updatePriceButtonLabels();
	}

	private void setupListeners() {
		RadioGroup.OnCheckedChangeListener typeListener = new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (group.getId() == R.id.rgrpMarketLimitSettle) {
					UiHelper.hideKeyboard(SettleOrder.this);
					updateForOrderType(checkedId == R.id.rbtnMarketSettle);
				}
			}

		};

		// Focusing an empty-handed field with OCO off fills it from the matching button's
		// suggested price. With OCO on, focus changes leave the fields untouched.
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (ocoCheckBox.isChecked()) {
					return;
				}

				if (hasFocus) {
					switch (v.getId()) {
					case R.id.etLimitPrice:
						resetLimitInput();
						break;

					case R.id.etStopPrice:
						resetStopInput();
						break;
					}
				}
			}

		};

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				refreshQuote();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		};

		// refreshQuote runs first so both button tags hold prices for the new OCO state before the
		// fields are refilled from them.
		CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.getId() == R.id.chbOco) {
					refreshQuote();
					resetStopInput();
					resetLimitInput();
				}
			}

		};

		marketLimitGroup.setOnCheckedChangeListener(typeListener);
		limitPriceField.setOnFocusChangeListener(focusChangeListener);
		stopPriceField.setOnFocusChangeListener(focusChangeListener);
		limitPriceField.addTextChangedListener(textWatcher);
		ocoCheckBox.setOnCheckedChangeListener(cbListener);

		/*
		 * at most 8 characters in total
		 */
		limitPriceField.setFilters(new InputFilter[] { new DecimalInputFilter(5, priceHelper.getInstrument().getDecimal().intValue(), limitPriceField), new InputFilter.LengthFilter(8) });
		stopPriceField.setFilters(new InputFilter[] { new DecimalInputFilter(5, priceHelper.getInstrument().getDecimal().intValue(), stopPriceField), new InputFilter.LengthFilter(8) });
	}

	/**
	 * Caps the size at what remains after existing limit settles on this trade, defaulting to that
	 * cap. When minSize differs from the step, sizes that would leave a remainder below minSize
	 * are excluded. Example: max 10, minSize 3, step 1 excludes 8 to 9, which would leave 2 or 1;
	 * 7 leaves 3 and stays allowed.
	 */
	private void updateSellLotRange() {
		BigDecimal max = order.getOutstandingSize().subtract(sumPositionSize(order.getId().longValue()));

		lotSizeSpinner.setStep(sizeStep);
		lotSizeSpinner.setRange(minSize, max);
		lotSizeSpinner.setValue(max);

		if (minSize.compareTo(sizeStep) != 0) {
			lotSizeSpinner.setExcludedRange(max.subtract(minSize).add(sizeStep), max.subtract(sizeStep));
		} else {
			lotSizeSpinner.setExcludedRange(null, null);
		}
	}

	/**
	 * Same rules as updateSellLotRange but over the full outstanding size. Used at start-up and
	 * for market settle.
	 */
	private void resetLotRange() {
		BigDecimal max = order.getOutstandingSize();

		lotSizeSpinner.setStep(sizeStep);
		lotSizeSpinner.setRange(minSize, order.getOutstandingSize());
		lotSizeSpinner.setValue(order.getOutstandingSize());

		if (minSize.compareTo(sizeStep) != 0) {
			lotSizeSpinner.setExcludedRange(max.subtract(minSize).add(sizeStep), max.subtract(sizeStep));
		} else {
			lotSizeSpinner.setExcludedRange(null, null);
		}
	}

	/**
	 * Each label is the comparison operator followed by the tag's price, or the operator alone
	 * while the tag is still null.
	 */
	private void updatePriceButtonLabels() {
		BigDecimal limit = (BigDecimal) limitPriceButton.getTag();
		BigDecimal stop = (BigDecimal) stopPriceButton.getTag();

		String limitPrice = (limit == null) ? "" : limit.toString();
		String stopPrice = (stop == null) ? "" : stop.toString();

		limitPriceButton.setText(getComparisonOperator(false) + limitPrice);
		stopPriceButton.setText(getComparisonOperator(true) + stopPrice);
	}

	/**
	 * The max deviation row appears only for market settle, and only when the server config does
	 * not hide it. Switching to limit settle prefills the limit price and narrows the lot range by
	 * existing limit settles.
	 */
	private void updateForOrderType(boolean marketOrder) {
		maxDeviationLayout.setVisibility((marketOrder && !AppContext.getServerConfig().isHideMaxDeviation()) ? View.VISIBLE : View.GONE);
		limitLayout.setVisibility(marketOrder ? View.GONE : View.VISIBLE);

		if (!marketOrder) {
			resetLimitInput();
			limitPriceField.clearFocus();
			updateSellLotRange();
		} else {
			resetLotRange();
		}
	}

	private void resetLimitInput() {
		QuoteOrderHelper.fillPriceFromButton(limitPriceField, limitPriceButton, stopPriceField, ocoCheckBox.isChecked());
	}

	private void resetStopInput() {
		QuoteOrderHelper.fillPriceFromButton(stopPriceField, stopPriceButton, limitPriceField, ocoCheckBox.isChecked());
	}

	private BigDecimal[] validateInputs() {
		return priceHelper.validateLimitStopInputs(parentActivity, ocoCheckBox.isChecked(), limitPriceField, limitPriceButton, stopPriceField, stopPriceButton);
	}

	// 1 = market settle, 3 = limit settle, -1 = nothing selected
	private int getOrderType() {
		switch (marketLimitGroup.getCheckedRadioButtonId()) {
		case R.id.rbtnMarketSettle:
			return 1;

		case R.id.rbtnLimitSettle:
			return 3;
		}

		return -1;
	}

	/**
	 * Suggested limit price from the current quote and the open order's side. No limit price is
	 * passed because this is the limit itself.
	 */
	private BigDecimal computeLimitPrice() {
		return priceHelper.calculatePrice(QuoteOrderHelper.PriceType.LIMIT_PRICE, ocoCheckBox.isChecked(), false, order.getSide2(), currentQuote, null);
	}

	/**
	 * The stop suggestion depends on the limit. It uses the typed limit price, or falls back to
	 * the suggested limit in the button tag when the field is empty or parses to the -1 sentinel.
	 */
	private BigDecimal computeStopPrice() {
		BigDecimal limitPrice = QuoteOrderHelper.parsePriceInput(parentActivity, limitPriceField.getText(), null);

		if (limitPrice == null || limitPrice.compareTo(BigDecimal.ONE.negate()) == 0) {
			limitPrice = (BigDecimal) limitPriceButton.getTag();
		}

		return priceHelper.calculatePrice(QuoteOrderHelper.PriceType.STOP_PRICE, ocoCheckBox.isChecked(), false, order.getSide2(), currentQuote, limitPrice);
	}

	/**
	 * XOR of stop and a BUY open order. For BUY, limit gives ">=" and stop gives "<=". For SELL,
	 * limit gives "<=" and stop gives ">=".
	 */
	private String getComparisonOperator(boolean stop) {
		return (stop ^ (order.getSide2().intValue() == OrderSide.BUY.getValue())) ? ">=" : "<=";
	}

	// total size of the limit settle orders placed against the given open order
	private BigDecimal sumPositionSize(long openId) {
		BigDecimal size = BigDecimal.ZERO;

		for (LimitSettleOrder limitOrder : appContext.getState().getLimits()) {
			if (openId == limitOrder.getOrderId().longValue()) {
				size = size.add(limitOrder.getSize());
			}
		}

		return size;
	}

	/**
	 * Sends one settle request off the UI thread. Errors are kept in error and reported in
	 * onPostExecute rather than thrown.
	 */
	private class SubmitTask extends ProgressTask {
		private Throwable error;
		private final Context context;
		private final int settleType;
		private final TradeRecord order;
		private final BigDecimal price;
		private final BigDecimal stopPrice;
		private final String remark;
		private final int flag;
		private final PriceType flagType;
		private final TimeInForce quoteInfo;
		private final BigDecimal limitValue;
		private final BigDecimal stopValue;

		public SubmitTask(Context context, int type, TradeRecord order, BigDecimal price, BigDecimal stopPrice,
				String remark, int flag, PriceType flagType, TimeInForce quoteInfo,
				BigDecimal limitValue, BigDecimal stopValue) {
			this.context = context;
			settleType = type;
			this.order = order;
			this.price = price;
			this.stopPrice = stopPrice;
			this.remark = remark;
			this.flag = flag;
			this.flagType = flagType;
			this.quoteInfo = quoteInfo;
			this.limitValue = limitValue;
			this.stopValue = stopValue;
		}

		@Override
		protected void onPreExecute() {
			String message = null;

			switch (settleType) {
			case 1:
				message = localize("Market Settle");
				break;

			case 3:
				message = localize("Limit Settle");
				break;
			}

			showProgress(context, message, null, null);
		}

		@Override
		protected StatusResult doInBackground(Void... params) {

			try {

				switch (settleType) {
				case 1:
					// Market settle passes price, stopPrice, remark and the deviation quantity and
					// type. Limit settle uses time in force and the limit and stop values.
					return appContext.getSession().settleByMarket(order, price, stopPrice, remark, flag, flagType);

				case 3:
					return appContext.getSession().settleByLimit(order, price, quoteInfo, limitValue, stopValue);

				default:
					// Caught just below and reported like any other error.
					throw new IllegalArgumentException();
				}
			} catch (Throwable e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(StatusResult result) {
			dismissProgress();

			// An error takes precedence; a null result without an error ends quietly.
			if (error != null) {
				Log.e("SettleOrder", "Error in settleOrder", error);

				showError(error, context);
				return;
			}

			if (result == null) {
				return;
			}

			String title = null;
			// Status 1 counts as success for the request. success2 is set only from a market
			// reply's filled flag.
			boolean success = (result.getStatus() == 1);
			boolean success2 = false;
			String status = "";

			switch (settleType) {
			case 1:
				title = localize("Add Market Settle Reply");

				OrderRequest orderRequest = (OrderRequest) result.getPayload();

				status = QuoteOrderHelper.marketReplyMessage(appContext.getTranslator(), orderRequest);

				if (orderRequest.getFilled() != null) {
					success2 = orderRequest.getFilled();
				}

				// A filled market reply replaces the built reply text with the localized
				// "Pending".
				if (success2) {
					status = localize("Pending");
				}
				break;

			case 3:
				title = localize("Add Limit Settle Reply");

				AccountSummary summary = (AccountSummary) result.getPayload();

				status = QuoteOrderHelper.limitReplyMessage(appContext.getTranslator(), summary, 3);
				break;
			}

			// The reply dialog receives both flags, so a limit settle always passes success2 as
			// false.
			QuoteOrderHelper.showOrderReply(SettleOrder.this, parentActivity, context, title, status, success, success2);
		}
	}
}
