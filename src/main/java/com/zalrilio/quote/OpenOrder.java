/*
 * Lets the user open a position in one product, either fresh from a quote or as a renewal of a PRI
 * order. onCreate resolves the client, market and product, builds spinners and listeners, then
 * checks the first allowed order type. That check runs updateForOrderType, which shows the type's
 * blocks and starts its loader task. Loaders report back through setupExpirySpinner,
 * setupTenorSpinner, setupDurationSpinner and showOptionDetail, and prices arrive from
 * QuoteSubscriber through handler into applyQuote. Submit validates the amount, packs a per-type
 * argument array and asks for confirmation. It then hands the array to SubmitTask, which places
 * the order and shows the reply.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.api.DntOrderDetail;
import com.zalrilio.trade.CutoffSchedule;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.trade.IntPair;
import com.zalrilio.trade.PriceSnapshot;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.ReturnPlan;
import com.zalrilio.trade.StructInfo;
import com.zalrilio.trade.StructPlan;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.trade2.AccountSummary;
import com.zalrilio.trade2.OrderDetail;
import com.zalrilio.trade2.OrderRequest;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.PriceType;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade2.TimeInForce;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.TradeStatusMessages;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Order entry for one product: the order types the product allows (101 CFD, 11 PRI, 12 short
 * binary, 8 long binary, 2 option). A CFD goes at market or as a limit/stop with optional
 * stop-loss/take-profit; the binaries, the option and PRI are built from their plans, return rates
 * and pricing, loaded by the inner tasks below, and go out as general option orders.
 */
public class OpenOrder extends BaseActivity implements QuoteSubscriber.Listener {
	/**
	 * Created with the activity, so handleMessage runs on the main thread. onQuoteChanged and
	 * onQuoteUnavailable post here, so the views are only touched on that thread.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the ordinal of a QuoteUpdateType, as in SettleOrder.
			switch (QuoteUpdateType.values()[msg.what]) {
			case UPDATE_CHANGE:
				applyQuote((Quote2) msg.obj);
				break;

			case STATUS_CHANGE:
				// The text was already localized by onQuoteUnavailable before it was posted.
				Toast.makeText(parentActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	// read by the loader tasks (OpenOrderListTask, OpenOrderTableTask, OpenOrderDetailTask,
	// OpenOrderPositionTask, RadioGroupTask)
	TabActivityGroup parentActivity;
	// short-binary tenors
	Spinner auxSpinnerA;
	// PRI durations
	Spinner auxSpinnerB;
	/**
	 * getSelectedPlan indexes this list by expiry-spinner position, so it has to hold the plans in
	 * the order setupExpirySpinner was given them.
	 */
	ArrayList<StructPlan> expiryDates;
	// lower-bound seqs (buttons of the lower table) and upper-bound seqs (upper table)
	ArrayList<Integer> optionIndexList;
	ArrayList<Integer> lowerNtlIndexes;
	// Integer -> ReturnPlan, and IntPair(upper seq, lower seq) -> ReturnPlan
	HashMap upperNtlQuotes;
	HashMap lowerNtlQuotes;
	/**
	 * Keyed by IntPair(upper seq, lower seq). refreshReturnRate, buildPriOrder and checkRenewedNtl
	 * read plans from it. While it is null, refreshReturnRate shows N/A for every type except
	 * short binary.
	 */
	HashMap strikeQuotes;
	@BindId(R.id.lytPriLowerNtl)
	TableLayout priLowerNtlTable;
	@BindId(R.id.lytPriUpperNtl)
	TableLayout priUpperNtlTable;
	@BindId(R.id.etInvestAmount)
	EditText priInvestmentInput;
	/**
	 * False while the NTL tables are being rebuilt. onNtlChecked then leaves the rates alone, and
	 * buildPriOrder refuses to build an order.
	 */
	boolean hasPriNtl;

	@BindId(R.id.tvProduct)
	private TextView productView;
	@BindId(R.id.ptBid)
	private PriceText bidPriceText;
	@BindId(R.id.ptAsk)
	private PriceText askPriceText;
	@BindId(R.id.lytSpnClient)
	private FrameLayout clientSpinnerHolder;
	/**
	 * Created even when it is not shown, so getSelectedClient can always read it; on a
	 * single-account login its only item is the login name.
	 */
	private Spinner clientSpinner;

	@BindId(R.id.rgrpOrderType)
	private RadioGroup orderTypeGroup;
	@BindId(R.id.rgrpBuySell)
	private RadioGroup buySellGroup;

	@BindId(R.id.lytCfd)
	private LinearLayout cfdLayout;
	@BindId(R.id.rgrpMarketLimit)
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
	@BindId(R.id.chbIfDone)
	private CheckBox ifDoneCheckBox;
	@BindId(R.id.etTakeProfit)
	private EditText takeProfitField;
	@BindId(R.id.btnTakeProfit)
	private Button takeProfitButton;
	@BindId(R.id.etStopLoss)
	private EditText stopLossField;
	@BindId(R.id.btnStopLoss)
	private Button stopLossButton;

	@BindId(R.id.lytExpiry)
	private LinearLayout expiryLayout;
	@BindId(R.id.lytSpnExpiry)
	private FrameLayout expirySpinnerHolder;
	/**
	 * Replaced by every setupExpirySpinner call and null before the first one, which
	 * getSelectedPlan treats as no plan.
	 */
	private Spinner expirySpinner;
	@BindId(R.id.lytShortBinary)
	private LinearLayout shortBinaryLayout;
	@BindId(R.id.lytSpnTenor)
	private FrameLayout tenorSpinnerHolder;
	@BindId(R.id.lytOption)
	private LinearLayout optionLayout;
	@BindId(R.id.lytSpnStrike)
	private FrameLayout strikeSpinnerHolder;
	/**
	 * Replaced on each expiry choice; while it is null, getStrikePct returns 0.
	 */
	private Spinner strikeSpinner;
	@BindId(R.id.tvStrikePriceValue)
	private TextView strikePriceView;
	@BindId(R.id.tvPremiumValue)
	private TextView premiumView;
	@BindId(R.id.tvPayoutRateValue)
	private TextView payoutRateView;
	@BindId(R.id.btnOptionOrder)
	private Button optionOrderButton;
	@BindId(R.id.lytPri)
	private LinearLayout priLayout;
	@BindId(R.id.lytSpnDuration)
	private FrameLayout durationSpinnerHolder;

	@BindId(R.id.lytLotSize)
	private LinearLayout lotSizeLayout;
	@BindId(R.id.spnLotSize)
	private NumberSpinner lotSizeSpinner;
	@BindId(R.id.lytInvestAmount)
	private LinearLayout investAmountLayout;
	@BindId(R.id.lytReturn)
	private TableLayout returnLayout;
	@BindId(R.id.tvReturnRateValue)
	private TextView returnRateView;
	@BindId(R.id.tvTargetReturnValue)
	private TextView targetReturnView;
	@BindId(R.id.btnSubmit)
	private Button submitButton;

	private AppContext appContext;
	private FEControlManager tradeService;
	private QuoteSubscriber quoteSubscription;
	private QuoteOrderHelper priceHelper;
	/**
	 * The latest quote: applyQuote overwrites it, and getMarketPrice reads it for order and option
	 * prices.
	 */
	private Quote2 currentQuote;
	private ProductInfo productParam;
	private String clientCode;
	private int marketCode;
	// the PRI order being renewed, null for a new order
	private TradeRecord renewOrder;

	/**
	 * Set by setupTenorSpinner and kept index-aligned with the items of auxSpinnerA.
	 */
	private ArrayList<CutoffSchedule> tenors;
	/**
	 * Only the structures for marketCode, index-aligned with the items of auxSpinnerB.
	 */
	private ArrayList<StructInfo> durations;
	/**
	 * The last pricing shown. updateForOrderType clears it, and buildOptionOrder refuses while it
	 * is null.
	 */
	private PriceSnapshot optionDetail;
	// the strike of the option last priced
	private BigDecimal optionStrike;
	// the seqs checked in the lower and upper PRI tables, -1 while none is
	private int lowerSeq = -1;
	private int upperSeq = -1;
	/**
	 * Null means no rate. Only refreshReturnRate sets it, every order-type change clears it, and
	 * updateTargetReturn and buildPriOrder check it.
	 */
	private BigDecimal returnRate;

	/**
	 * The limit button's tag holds the price refreshQuote last computed; the helper also receives
	 * the stop field and the OCO state.
	 */
	public void btnLimitPrice_onClick(View source) {
		QuoteOrderHelper.fillPriceFromButton(limitPriceField, limitPriceButton, stopPriceField, ocoCheckBox.isChecked());
	}

	public void btnStopPrice_onClick(View source) {
		QuoteOrderHelper.fillPriceFromButton(stopPriceField, stopPriceButton, limitPriceField, ocoCheckBox.isChecked());
	}

	/**
	 * The take-profit tag is offset from the open price in refreshQuote; with no open price it
	 * keeps its previous value.
	 */
	public void btnTakeProfit_onClick(View source) {
		QuoteOrderHelper.fillPriceFromButton(takeProfitField, takeProfitButton);
	}

	public void btnStopLoss_onClick(View source) {
		QuoteOrderHelper.fillPriceFromButton(stopLossField, stopLossButton);
	}

	/**
	 * The payout-rate list of the product's option (OptionOrder).
	 */
	public void btnOptionOrder_onClick(View source) {
		// The intent only supplies the class name and the extras; parentActivity does the
		// launching.
		Intent i = new Intent(this, OptionOrder.class);
		i.putExtra("com.zalrilio.ProductParam", productParam);
		i.putExtra("com.zalrilio.ProductQuote", currentQuote);
		parentActivity.launchActivity(i.getComponent().getClassName(), i);
	}

	/**
	 * Checks run in order: an order type, then a valid size or amount, then the type's own inputs.
	 * Each failure returns before the confirmation dialog.
	 */
	public void btnSubmit_onClick(View source) {
		UiHelper.hideKeyboard(this);

		int type = getOrderType();

		// nothing selected
		if (type == -1) {
			return;
		}

		final OrderSide side = getSelectedSide();
		final String client = getSelectedClient();
		final BigDecimal size;

		// CFD and option take a lot size, the binaries and PRI an investment amount.
		if (type == 101 || type == 2) {
			size = lotSizeSpinner.getValue();

			// The spinner reports -1 for an empty size or one outside the product's range or step.
			if (size.compareTo(BigDecimal.ONE.negate()) == 0) {
				Toast.makeText(parentActivity, localize("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			// Null covers empty text, text that is not a number, and zero or negative amounts.
			size = getInvestAmount();

			if (size == null) {
				Toast.makeText(parentActivity, localize("Invalid Investment Amount"), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		final Object[] args;
		String title;

		// type -1 has already returned, so default only sees 8 (long binary) and 2 (option), which
		// share one builder.
		switch (type) {
		case 101:
			args = buildCfdOrder(side, size);
			title = isMarketOrder() ? localize("Market Order") : localize("Limit Order");
			break;

		case 12:
			args = buildShortBinaryOrder(side);
			title = localize("Short Binary");
			break;

		case 11:
			args = buildPriOrder();
			title = localize("PRI");
			break;

		default:
			args = buildOptionOrder();
			title = (type == 8) ? localize("Long Binary") : localize("Option-Tab");
			break;
		}

		// buildPriOrder shows a toast and the CFD price helpers are handed messages, while the
		// short-binary and option builders return null without a message.
		if (args == null) {
			return;
		}

		// A final copy for the anonymous listener below.
		final int orderType = type;
		// The message is the title, the product description and the size, for example "Market
		// Order" followed by the description and " x 2".
		new AlertDialog.Builder(parentActivity)
				.setTitle(localize("Val_Confirm_Order"))
				.setMessage(title + ' ' + productParam.getDescription() + " x " + size)
				.setPositiveButton(localize("Yes-Order"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// As in SettleOrder, the market state is checked when Yes is pressed.
						QuoteRecord quoteProperties = (QuoteRecord) tradeService.getTradingSettings().getQuoteMap().get(productParam.getQsDescription());

						// A missing quote record, or one flagged "I", shows the market-inactive
						// error instead of sending.
						if ((quoteProperties != null) && !quoteProperties.getFlag().equals("I")) {
							// args, size, side and client were fixed when Submit was pressed, so
							// edits made while the dialog is open do not reach the order.
							new SubmitTask(parentActivity, orderType, client, side, size, args).execute();
						} else {
							showMessage(parentActivity, localize("Error"), localize("Err_Market_Inactive_Fail"), false);
						}
					}

				}).setNegativeButton(localize("No-Order"), null)
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.open_order);

		bindViews();
		translateViews(R.id.rbtnCfd, R.id.rbtnPri, R.id.rbtnShortBinary, R.id.rbtnLongBinary, R.id.rbtnOption,
				R.id.rbtnBuy, R.id.rbtnSell, R.id.rbtnMarket, R.id.rbtnLimit, R.id.tvMaxDeviation,
				R.id.tvLimitType, R.id.chbOco, R.id.tvLimitPrice, R.id.tvStopPrice, R.id.chbIfDone,
				R.id.tvTakeProfit, R.id.tvStopLoss, R.id.tvExpiry, R.id.tvTenor, R.id.tvStrike,
				R.id.tvStrikePriceTitle, R.id.tvPremiumTitle, R.id.tvPayoutRateTitle, R.id.btnOptionOrder,
				R.id.tvDuration, R.id.tvLowerNTL, R.id.tvUpperNTL, R.id.tvLotSize, R.id.tvInvestAmount,
				R.id.tvReturnRateTitle, R.id.tvTargetReturnTitle, R.id.btnSubmit);

		// The screen runs inside a TabActivityGroup; dialogs, toasts and launches go through it.
		parentActivity = (TabActivityGroup) getParent();
		appContext = (AppContext) getApplicationContext();
		tradeService = appContext.getState();

		// Renew on a PRI position passes the order; the quote board and the chart pass the quote.
		renewOrder = (TradeRecord) getIntent().getSerializableExtra("com.zalrilio.FXOrderConsolidate");
		if (renewOrder != null) {
			clientCode = renewOrder.getClientCode();
			marketCode = renewOrder.getMarketCode().intValue();
		} else {
			currentQuote = (Quote2) getIntent().getParcelableExtra("com.zalrilio.ProductQuote");
			marketCode = currentQuote.getInstrumentId();
			clientCode = getActiveAccounts().get(0);
		}

		productParam = tradeService.findProduct(clientCode, marketCode);
		// On a renewal no quote was passed, so one is built from the stored quote record for the
		// product.
		if (currentQuote == null) {
			currentQuote = new Quote2((QuoteRecord) tradeService.getTradingSettings().getQuoteMap().get(productParam.getQsDescription()));
		}

		productView.setText(productParam.getDescription());
		// Created here but only started in onResume and stopped in onPause.
		quoteSubscription = new QuoteSubscriber(productParam.getQsDescription(), this);
		priceHelper = new QuoteOrderHelper(appContext, clientCode, marketCode);

		// A multi-account login chooses the account; the spinner is only shown then.
		clientSpinner = UiHelper.createSpinner(parentActivity, getActiveAccounts());
		if (appContext.getLoginInfo().getActive()) {
			clientSpinnerHolder.addView(clientSpinner);
		}

		// Position 0 of this spinner means no inline price; buildCfdOrder reads it that way.
		maxDeviationSpinner = UiHelper.createSpinner(parentActivity, priceHelper.getQuantityOptions());
		maxDeviationSpinnerHolder.addView(maxDeviationSpinner);

		if (AppContext.getServerConfig().isHideMaxDeviation()) {
			maxDeviationLayout.setVisibility(View.GONE);
		}

		limitTypeSpinner = UiHelper.createSpinner(parentActivity, priceHelper.getPriceLabels(true));
		limitTypeSpinnerHolder.addView(limitTypeSpinner);

		// Both start empty; setupTenorSpinner and setupDurationSpinner fill them when their
		// loaders return.
		auxSpinnerA = UiHelper.createSpinner(parentActivity, new ArrayList<String>());
		tenorSpinnerHolder.addView(auxSpinnerA);
		auxSpinnerB = UiHelper.createSpinner(parentActivity, new ArrayList<String>());
		durationSpinnerHolder.addView(auxSpinnerB);

		// The lot size starts at the product's minimum trade, moves in steps of its minimum
		// multiple, and is limited to its min–max range.
		lotSizeSpinner.setStep(productParam.getMinTradeMultiple());
		lotSizeSpinner.setRange(productParam.getMinTrade(), productParam.getMaxTrade());
		lotSizeSpinner.setValue(productParam.getMinTrade());

		buySellGroup.check(R.id.rbtnBuy);
		// Shown only for products that have an option id.
		optionOrderButton.setVisibility(productParam.getOptionId() != null ? View.VISIBLE : View.GONE);
		// A renewal starts from the renewed order's investment.
		if (renewOrder != null && renewOrder.getInvest() != null) {
			priInvestmentInput.setText(renewOrder.getInvest().toString());
		}

		// Listeners must be attached before setupOrderTypes checks a type, since that check is
		// what runs updateForOrderType and starts the first loader.
		setupListeners();
		setupOrderTypes();
		// Runs last, so the prices, colours and Submit state reflect the quote once every view is
		// ready.
		applyQuote(currentQuote);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the feed while the screen is hidden; onResume starts it again.
		runQuoteTask(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		runQuoteTask(true);
	}

	@Override
	public void onQuoteChanged(Quote2 quote) {
		// The quote is handed to the main thread through handler. The ordinal travels in msg.what,
		// and handleMessage maps it back with values().
		handler.obtainMessage(QuoteUpdateType.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
	}

	@Override
	public void onQuoteUnavailable() {
		handler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(), localize("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
	}

	@Override
	public void onQuoteAvailable() {

	}

	/**
	 * Fills the tenor spinner from the cut-off schedule of the chosen short-binary plan.
	 */
	void setupTenorSpinner(Context context, Spinner spinner, ArrayList tenorList) {
		// The raw list is stored as CutoffSchedule entries, so every element has to be one.
		tenors = tenorList;

		ArrayList<String> labels = new ArrayList<String>();
		for (CutoffSchedule cutoff : tenors) {
			int seconds = cutoff.getTotalSeconds();
			// Seconds of the day as hh:mm:ss: 3725 gives 01:02:05.
			labels.add(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
		}

		UiHelper.populateSpinner(context, labels, spinner);
		// The rate is refreshed at once for the new list instead of waiting for the spinner's
		// selection callback.
		refreshReturnRate();
	}

	/**
	 * Fills the PRI duration spinner with the product's structures; choosing one loads its return
	 * plans into the NTL tables. A renewed order keeps its own structure.
	 */
	void setupDurationSpinner(Context context, Spinner spinner, ArrayList durationList) {
		// only this product's structures
		durations = new ArrayList<StructInfo>();
		// Keeps only this product's structures, so positions in durations match auxSpinnerB.
		for (Object duration : durationList) {
			if (((StructInfo) duration).getMarketCode() == marketCode) {
				durations.add((StructInfo) duration);
			}
		}

		UiHelper.populateSpinner(context, durations, spinner);

		// A renewal selects its own structure. If several match, the last one wins; if none does,
		// the spinner keeps its first item.
		if (renewOrder != null && renewOrder.getStructId() != null) {
			for (int i = 0; i < durations.size(); i++) {
				if (durations.get(i).getStructId() == renewOrder.getStructId().intValue()) {
					spinner.setSelection(i);
				}
			}
		}
	}

	/**
	 * Rebuilds the expiry spinner from the plans; the plan chosen drives the tenors (short binary)
	 * or the strikes (long binary, option).
	 */
	void setupExpirySpinner(Context context, ArrayList<StructPlan> plans) {
		// A fresh spinner per call, with its own listener, so no selection from an earlier plan
		// list survives.
		expirySpinnerHolder.removeAllViews();
		expirySpinner = UiHelper.createSpinner(context, plans);
		expirySpinnerHolder.addView(expirySpinner);

		expirySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// getSelectedPlan reads expiryDates, not the plans argument, at this position.
				onExpiryChosen(getSelectedPlan());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	/**
	 * Shows the priced strike, premium and payout rate of the option chosen.
	 */
	void showOptionDetail(PriceSnapshot detail) {
		// Stored even when null, so a cleared detail also blocks buildOptionOrder.
		optionDetail = detail;

		if (detail == null) {
			return;
		}

		// optionStrike was set by requestOptionPrice before the pricing was started.
		strikePriceView.setText(optionStrike.toString());
		premiumView.setText(detail.getOptPremium() == null ? "" : detail.getOptPremium().toString());
		// A payout rate of 0.85 is moved to 85 before it goes to formatPercent; a missing premium
		// or rate shows as empty.
		payoutRateView.setText(detail.getPayoutRate() == null ? "" : DecimalUtil.formatPercent(detail.getPayoutRate().movePointRight(2), 2, true));
	}

	/**
	 * Takes the seq of the button checked in the lower (true) or upper (false) PRI table.
	 */
	void updatePriRates(boolean lower) {
		TableLayout table = lower ? priLowerNtlTable : priUpperNtlTable;
		int seq = -1;

		// Scans every row. With none checked the seq stays -1; with several checked, the last one
		// found wins.
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);

			for (int j = 0; j < row.getChildCount(); j++) {
				RadioButton button = (RadioButton) row.getChildAt(j);

				if (button.isChecked()) {
					// Each button's tag holds its Integer seq.
					seq = ((Integer) button.getTag()).intValue();
				}
			}
		}

		if (lower) {
			lowerSeq = seq;
		} else {
			upperSeq = seq;
		}
	}

	/**
	 * The return rate of the chosen tenor (short binary) or of the chosen lower/upper pair (PRI).
	 */
	void refreshReturnRate() {
		// Cleared first, so any failed lookup ends as N/A rather than a stale rate.
		returnRate = null;

		// A short binary takes its rate from the chosen tenor; every other type looks up the
		// checked (upper, lower) pair.
		if (getOrderType() == 12) {
			CutoffSchedule cutoff = getSelectedTenor();

			if (cutoff != null) {
				returnRate = cutoff.getReturnRate();
			}
		} else if (strikeQuotes != null) {
			ReturnPlan plan = (ReturnPlan) strikeQuotes.get(new IntPair(upperSeq, lowerSeq));

			if (plan != null) {
				returnRate = plan.getReturnRate();
			}
		}

		// A rate of 0.125 goes to formatPercent as 12.5, and the target return is then recomputed
		// with it.
		returnRateView.setText(returnRate == null ? localize("N/A") : DecimalUtil.formatPercent(returnRate.movePointRight(2), 2, true));
		updateTargetReturn();
	}

	/**
	 * What the investment returns at the shown rate: amount x (1 + rate).
	 */
	void updateTargetReturn() {
		BigDecimal amount = getInvestAmount();

		if (amount == null || returnRate == null) {
			targetReturnView.setText("");
			return;
		}

		// Example: 1000 at a rate of 0.08 gives 1000 x 1.08 = 1080.00, rounded half up to two
		// places.
		targetReturnView.setText(amount.multiply(BigDecimal.ONE.add(returnRate)).setScale(2, RoundingMode.HALF_UP).toString());
	}

	/**
	 * A renewal keeps the renewed order's NTL pair: the plan whose deltas put its lower and upper
	 * NTL from its open price.
	 */
	private void checkRenewedNtl() {
		// A plan matches when the open price plus its lower delta equals getDelta and the open
		// price plus its upper delta equals getHedgeAmount. For example, open 100 with deltas -2
		// and +3 needs 98 and 103. compareTo ignores scale, so 98.0 matches 98.
		for (Object value : strikeQuotes.values()) {
			ReturnPlan plan = (ReturnPlan) value;

			if (renewOrder.getOpenPrice().add(plan.getLbDelta()).compareTo(renewOrder.getDelta()) == 0
					&& renewOrder.getOpenPrice().add(plan.getUbDelta()).compareTo(renewOrder.getHedgeAmount()) == 0) {
				checkNtl(priLowerNtlTable, plan.getLbSeq());
				checkNtl(priUpperNtlTable, plan.getUbSeq());
			}
		}
	}

	/**
	 * Checks every button whose tag equals seq and leaves the other buttons as they are.
	 */
	private void checkNtl(TableLayout table, int seq) {
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);

			for (int j = 0; j < row.getChildCount(); j++) {
				if (((Integer) row.getChildAt(j).getTag()).intValue() == seq) {
					((RadioButton) row.getChildAt(j)).setChecked(true);
				}
			}
		}
	}

	/**
	 * The lower-table buttons sit in table rows, not in a RadioGroup, so checking one unchecks the
	 * others here.
	 */
	void onCallStrikeChecked(GESRadioButton button) {
		onNtlChecked(priLowerNtlTable, button, true);
	}

	void onUpperNtlChecked(GESRadioButton button) {
		onNtlChecked(priUpperNtlTable, button, false);
	}

	private void onNtlChecked(TableLayout table, GESRadioButton button, boolean lower) {
		// Unchecking fires the listener too; only a check changes the selection.
		if (!button.isChecked()) {
			return;
		}

		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);

			for (int j = 0; j < row.getChildCount(); j++) {
				RadioButton other = (RadioButton) row.getChildAt(j);

				// Skips the button just checked and unchecks any other, giving radio-group
				// behaviour across all the rows.
				if (other != button && other.isChecked()) {
					other.setChecked(false);
				}
			}
		}

		// While RadioGroupTask is still building the tables it updates the rates itself.
		if (hasPriNtl) {
			updatePriRates(lower);
			refreshReturnRate();
		}
	}

	/**
	 * The order types the product allows, in the order CFD, PRI, short binary, long binary, option
	 * (as OpenPosition lists them); the first one offered is chosen, or PRI for a renewal.
	 */
	private void setupOrderTypes() {
		int[] ids = { R.id.rbtnCfd, R.id.rbtnPri, R.id.rbtnShortBinary, R.id.rbtnLongBinary, R.id.rbtnOption };
		// CFD is allowed when the product is tradable, and the others when it is available for
		// their type code, in the same order as ids.
		boolean[] allowed = { tradeService.isProductTradable(productParam),
				tradeService.isProductAvailable(productParam, 11), tradeService.isProductAvailable(productParam, 12),
				tradeService.isProductAvailable(productParam, 8), tradeService.isProductAvailable(productParam, 2) };
		int first = -1;

		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setVisibility(allowed[i] ? View.VISIBLE : View.GONE);

			if (allowed[i] && first == -1) {
				first = ids[i];
			}
		}

		// A renewal goes straight to PRI, but only when PRI is allowed; otherwise the first
		// allowed type stays.
		if (renewOrder != null && allowed[1]) {
			first = R.id.rbtnPri;
		}

		// With no type allowed nothing is checked, getOrderType stays -1, and Submit does nothing.
		if (first != -1) {
			orderTypeGroup.check(first);
		}
	}

	// 101 CFD, 11 PRI, 12 short binary, 8 long binary, 2 option, -1 nothing selected
	private int getOrderType() {
		switch (orderTypeGroup.getCheckedRadioButtonId()) {
		case R.id.rbtnCfd:
			return 101;

		case R.id.rbtnPri:
			return 11;

		case R.id.rbtnShortBinary:
			return 12;

		case R.id.rbtnLongBinary:
			return 8;

		case R.id.rbtnOption:
			return 2;
		}

		return -1;
	}

	/**
	 * Shows the blocks of the order type chosen and starts its loader.
	 */
	private void updateForOrderType(int type) {
		// Blocks by type: CFD for 101, expiry for 12, 8 and 2, tenor for 12, strike and pricing
		// for 8 and 2, and durations with the NTL tables for 11.
		cfdLayout.setVisibility(type == 101 ? View.VISIBLE : View.GONE);
		expiryLayout.setVisibility((type == 12 || type == 8 || type == 2) ? View.VISIBLE : View.GONE);
		shortBinaryLayout.setVisibility(type == 12 ? View.VISIBLE : View.GONE);
		optionLayout.setVisibility((type == 8 || type == 2) ? View.VISIBLE : View.GONE);
		priLayout.setVisibility(type == 11 ? View.VISIBLE : View.GONE);
		// PRI takes no side, so buy/sell is hidden for it.
		buySellGroup.setVisibility(type == 11 ? View.GONE : View.VISIBLE);
		// Lot size for CFD and option, investment amount for the binaries and PRI, matching what
		// btnSubmit reads.
		lotSizeLayout.setVisibility((type == 101 || type == 2) ? View.VISIBLE : View.GONE);
		investAmountLayout.setVisibility((type == 12 || type == 8 || type == 11) ? View.VISIBLE : View.GONE);
		returnLayout.setVisibility((type == 12 || type == 11) ? View.VISIBLE : View.GONE);

		// A rate or pricing left over from the previous type must not carry into this type's
		// order.
		returnRate = null;
		showOptionDetail(null);

		switch (type) {
		case 101:
			// CFD loads nothing; it only needs the market/limit layout.
			updateForMarket(isMarketOrder());
			break;

		case 11:
			// PRI first loads the structures for this market; the other option types load their
			// expiry plans.
			new OpenOrderTableTask(this, parentActivity, marketCode).execute();
			break;

		case 12:
		case 8:
		case 2:
			new OpenOrderDetailTask(this, parentActivity, marketCode, type, null).execute();
			break;
		}
	}

	private boolean isMarketOrder() {
		// Anything other than the limit button, including nothing checked, counts as market.
		return marketLimitGroup.getCheckedRadioButtonId() != R.id.rbtnLimit;
	}

	private void updateForMarket(boolean marketOrder) {
		// The max-deviation row is shown only at market, and only when the server config does not
		// hide it.
		maxDeviationLayout.setVisibility((marketOrder && !AppContext.getServerConfig().isHideMaxDeviation()) ? View.VISIBLE : View.GONE);
		limitLayout.setVisibility(marketOrder ? View.GONE : View.VISIBLE);

		if (!marketOrder) {
			// The tags are recomputed first, so the limit field is filled from a current price.
			refreshQuote();
			QuoteOrderHelper.fillPriceFromButton(limitPriceField, limitPriceButton, stopPriceField, ocoCheckBox.isChecked());
		}
	}

	private void onExpiryChosen(StructPlan plan) {
		if (plan == null) {
			return;
		}

		// A short binary loads the tenors of the chosen plan; long binary and option build their
		// strikes from the plan itself.
		if (getOrderType() == 12) {
			new OpenOrderListTask(this, parentActivity, marketCode, plan.getPlanId()).execute();
			return;
		}

		// The strike choices are the plan's offsets from spot, in percent ("0;0.1;0.2").
		ArrayList<String> strikes = new ArrayList<String>();
		if (plan.getAvailableStrikePcts() != null) {
			// Example: "0; 0.1;;0.2" gives 0, 0.1 and 0.2, with blank tokens dropped.
			for (String pct : plan.getAvailableStrikePcts().split(";")) {
				if (pct.trim().length() > 0) {
					strikes.add(pct.trim());
				}
			}
		}

		// The strike spinner is rebuilt each time, and choosing from it prices the option.
		strikeSpinnerHolder.removeAllViews();
		strikeSpinner = UiHelper.createSpinner(parentActivity, strikes);
		strikeSpinnerHolder.addView(strikeSpinner);
		strikeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				requestOptionPrice();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	/**
	 * Prices the chosen expiry, strike, side and amount (GENERAL_OPTION_ORDER_PRICING).
	 */
	private void requestOptionPrice() {
		StructPlan plan = getSelectedPlan();
		BigDecimal spot = getMarketPrice(getSelectedSide());
		int type = getOrderType();

		// Returns quietly for other types, so side and amount changes reprice only long binaries
		// and options, and also while no plan or quote price exists.
		if (plan == null || spot == null || (type != 8 && type != 2)) {
			return;
		}

		// An option is priced on its lot size and a long binary on its investment. An empty,
		// invalid or non-positive value, such as the lot spinner's -1, is priced as 1.
		BigDecimal amount = (type == 2) ? lotSizeSpinner.getValue() : getInvestAmount();
		if (amount == null || amount.signum() <= 0) {
			amount = BigDecimal.ONE;
		}

		BigDecimal pct = getStrikePct();
		boolean sell = getSelectedSide() == OrderSide.SELL;
		// Stored before the task starts, since showOptionDetail displays it with the result.
		optionStrike = getStrikePrice(spot, pct, sell);
		// A sell is priced as a put ("P") and a buy as a call ("C").
		new OpenOrderPositionTask(this, parentActivity, marketCode, type, plan.getPlanId(), plan.getOptionType(),
				plan.getPeriod(), plan.getExpiryDate(), amount, optionStrike, pct, null, null,
				pct, spot, getSelectedSide().getValue(), sell ? "P" : "C",
				productParam.getDecimal().intValue(), sell).execute();
	}

	private StructPlan getSelectedPlan() {
		// Null until the expiry loader has supplied both the spinner and its list.
		if (expirySpinner == null || expiryDates == null) {
			return null;
		}

		int position = expirySpinner.getSelectedItemPosition();

		// A position outside the list also gives null, for example -1 when nothing is selected.
		return (position < 0 || position >= expiryDates.size()) ? null : expiryDates.get(position);
	}

	private CutoffSchedule getSelectedTenor() {
		int position = auxSpinnerA.getSelectedItemPosition();

		// Same guard for the tenor spinner and its list.
		return (tenors == null || position < 0 || position >= tenors.size()) ? null : tenors.get(position);
	}

	private StructInfo getSelectedDuration() {
		int position = auxSpinnerB.getSelectedItemPosition();

		return (durations == null || position < 0 || position >= durations.size()) ? null : durations.get(position);
	}

	private BigDecimal getStrikePct() {
		if (strikeSpinner == null || strikeSpinner.getSelectedItem() == null) {
			// No strike chosen means 0%, which puts the strike at spot.
			return BigDecimal.ZERO;
		}

		// The items are the trimmed tokens from onExpiryChosen.
		return new BigDecimal((String) strikeSpinner.getSelectedItem());
	}

	/**
	 * Spot moved by the strike offset: up for a call (buy), down for a put (sell).
	 */
	private BigDecimal getStrikePrice(BigDecimal spot, BigDecimal pct, boolean sell) {
		// Example: spot 150.00 and 0.2 give an offset of 0.300, so a buy strikes at 150.30 and a
		// sell at 149.70, rounded half up to the product's decimals.
		BigDecimal offset = spot.multiply(pct).movePointLeft(2);

		return (sell ? spot.subtract(offset) : spot.add(offset)).setScale(productParam.getDecimal().intValue(), RoundingMode.HALF_UP);
	}

	private OrderSide getSelectedSide() {
		// Anything but the sell button, including nothing checked, is a buy.
		return (buySellGroup.getCheckedRadioButtonId() == R.id.rbtnSell) ? OrderSide.SELL : OrderSide.BUY;
	}

	/**
	 * A buy deals at the ask (Quote2.getBid), a sell at the bid (Quote2.getClosePrice).
	 */
	private BigDecimal getMarketPrice(OrderSide side) {
		if (currentQuote == null) {
			return null;
		}

		String price = (side == OrderSide.BUY) ? currentQuote.getBid() : currentQuote.getClosePrice();

		// A missing price string gives null, which callers treat as no quote.
		return (price == null) ? null : new BigDecimal(price);
	}

	private BigDecimal getInvestAmount() {
		Editable text = priInvestmentInput.getText();

		// Examples: empty gives null, "abc" fails to parse and gives null, "0" and "-5" give null,
		// and "100.5" gives 100.5.
		if (TextUtils.isEmpty(text)) {
			return null;
		}

		try {
			BigDecimal amount = new BigDecimal(text.toString());

			return (amount.signum() > 0) ? amount : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private List<String> getActiveAccounts() {
		// A multi-account login lists the session's accounts; otherwise the only account is the
		// login name.
		if (appContext.getLoginInfo().getActive()) {
			return appContext.getSession().getColumnNames();
		}

		return Arrays.asList(appContext.getLoginInfo().getName());
	}

	private String getSelectedClient() {
		// A renewal always uses the renewed order's client.
		if (renewOrder != null) {
			return clientCode;
		}

		String client = (String) clientSpinner.getSelectedItem();

		// With nothing selected, the default client from onCreate is used.
		return (client == null) ? clientCode : client;
	}

	/**
	 * [market price (-1 = latest), max deviation, price type, time in force, limit, stop, stop
	 * loss, take profit]; null when an input is refused.
	 */
	private Object[] buildCfdOrder(OrderSide side, BigDecimal size) {
		// Zero stop-loss and take-profit go out when if-done is unchecked.
		BigDecimal stopLoss = BigDecimal.ZERO;
		BigDecimal takeProfit = BigDecimal.ZERO;

		if (ifDoneCheckBox.isChecked()) {
			BigDecimal tp = QuoteOrderHelper.parsePriceInput(parentActivity, takeProfitField.getText(), localize("Val_Invalid_Price"));
			BigDecimal sl = QuoteOrderHelper.parsePriceInput(parentActivity, stopLossField.getText(), localize("Val_Invalid_Stop_Price"));

			// Either check failing refuses the whole order.
			if (!QuoteOrderHelper.validateButtonPrice(parentActivity, tp, takeProfitButton, localize("Val_Invalid_Price"), localize("Val_Invalid_Price"))
					|| !QuoteOrderHelper.validateButtonPrice(parentActivity, sl, stopLossButton, localize("Val_Invalid_Stop_Price"), localize("Val_Invalid_Stop_Price"))) {
				return null;
			}

			// -1 (empty) goes out as no price
			takeProfit = tp.max(BigDecimal.ZERO);
			stopLoss = sl.max(BigDecimal.ZERO);
		}

		if (isMarketOrder()) {
			// Inline pricing needs the max-deviation row to be shown and a choice other than
			// position 0.
			boolean isInline = (maxDeviationLayout.getVisibility() == View.VISIBLE) && (maxDeviationSpinner.getSelectedItemPosition() != 0);
			int maxDeviation = (maxDeviationLayout.getVisibility() == View.VISIBLE) ? priceHelper.getSelectedQuantity(maxDeviationSpinner) : 0;
			BigDecimal price = isInline ? getMarketPrice(side) : null;

			// Without a quote price, the order falls back to the latest price, with -1 as the
			// price and inline off.
			if (price == null) {
				price = BigDecimal.ONE.negate();
				isInline = false;
			}

			// args[0] is never null here, which is how SubmitTask.send recognises a market order.
			return new Object[] { price, maxDeviation, isInline ? PriceType.PROVIDED_PRICE_WITH_VARIATION : PriceType.LATEST_PRICE,
					TimeInForce.DAILY, null, null, stopLoss, takeProfit };
		}

		// The limit-type spinner gives the time in force; null refuses the order.
		TimeInForce timeInForce = QuoteOrderHelper.getOrderTypeFromSpinner(appContext, limitTypeSpinner);

		if (timeInForce == null) {
			return null;
		}

		// prices[0] is the limit and prices[1] the stop; -1 for an empty field goes out as 0.
		BigDecimal[] prices = priceHelper.validateLimitStopInputs(parentActivity, ocoCheckBox.isChecked(), limitPriceField, limitPriceButton, stopPriceField, stopPriceButton);

		if (prices == null) {
			return null;
		}

		// args[0] is null, so send takes the limit/stop path.
		return new Object[] { null, 0, null, timeInForce, prices[0].max(BigDecimal.ZERO), prices[1].max(BigDecimal.ZERO), stopLoss, takeProfit };
	}

	/**
	 * [plan, tenor, expiry]: the tenor is the cut-off time of day, the next one to come.
	 */
	private Object[] buildShortBinaryOrder(OrderSide side) {
		StructPlan plan = getSelectedPlan();
		CutoffSchedule cutoff = getSelectedTenor();

		// A quote price is required here, and send reads the spot again when the task runs.
		if (plan == null || cutoff == null || getMarketPrice(side) == null) {
			return null;
		}

		// Today's midnight plus the cut-off seconds. Example: a 50400-second cut-off (14:00)
		// checked at 15:30 has passed, so the expiry is 14:00 tomorrow. A cut-off at exactly the
		// current moment also moves to tomorrow.
		Calendar cut = Calendar.getInstance();
		cut.set(Calendar.HOUR_OF_DAY, 0);
		cut.set(Calendar.MINUTE, 0);
		cut.set(Calendar.SECOND, 0);
		cut.set(Calendar.MILLISECOND, 0);
		cut.add(Calendar.SECOND, cutoff.getTotalSeconds());

		if (cut.getTimeInMillis() <= System.currentTimeMillis()) {
			cut.add(Calendar.DAY_OF_MONTH, 1);
		}

		return new Object[] { plan, cutoff, new Timestamp(cut.getTimeInMillis()) };
	}

	/**
	 * [plan, strike, priced detail]; the option goes out as last priced.
	 */
	private Object[] buildOptionOrder() {
		StructPlan plan = getSelectedPlan();

		// Needs a priced detail; the strike sent is the one that pricing used.
		if (plan == null || optionDetail == null) {
			return null;
		}

		return new Object[] { plan, optionStrike, optionDetail };
	}

	/**
	 * [duration, lower plan, upper plan]: both NTL tables need a checked button.
	 */
	private Object[] buildPriOrder() {
		StructInfo duration = getSelectedDuration();

		// Needs a duration, rebuilt NTL tables and a rate for the checked pair.
		if (duration == null || !hasPriNtl || returnRate == null) {
			Toast.makeText(parentActivity, localize("Val_Invalid_Price"), Toast.LENGTH_SHORT).show();
			return null;
		}

		// args[1] is the ReturnPlan for the checked (upper, lower) pair; send reads only args[0]
		// and args[1].
		return new Object[] { duration, strikeQuotes.get(new IntPair(upperSeq, lowerSeq)) };
	}

	private void refreshQuote() {
		// There is nothing to price from before the first quote.
		if (currentQuote == null) {
			return;
		}

		OrderSide side = getSelectedSide();

		if (!isMarketOrder()) {
			// The limit tag is set first, since computeStopPrice falls back to it when the limit
			// field is empty.
			limitPriceButton.setTag(priceHelper.calculatePrice(QuoteOrderHelper.PriceType.LIMIT_PRICE, ocoCheckBox.isChecked(), true, side.getValue(), currentQuote, null));
			stopPriceButton.setTag(computeStopPrice(side));
		}

		// Stop-loss and take-profit are offset from the open price: the limit or stop entered, or
		// the market price at market.
		BigDecimal openPrice = isMarketOrder() ? getMarketPrice(side) : getEnteredOpenPrice();

		// With no open price, the previous stop-loss and take-profit tags stay.
		if (openPrice != null) {
			takeProfitButton.setTag(priceHelper.calculatePrice(QuoteOrderHelper.PriceType.TAKE_PROFIT, false, true, side.getValue(), currentQuote, openPrice));
			stopLossButton.setTag(priceHelper.calculatePrice(QuoteOrderHelper.PriceType.STOP_LOSS, false, true, side.getValue(), currentQuote, openPrice));
		}

		updatePriceButtonLabels();
	}

	private BigDecimal getEnteredOpenPrice() {
		// The open price is a positive typed limit, else a positive typed stop, else the suggested
		// limit on the button.
		BigDecimal limit = QuoteOrderHelper.parsePriceInput(parentActivity, limitPriceField.getText(), null);

		if (limit != null && limit.signum() > 0) {
			return limit;
		}

		BigDecimal stop = QuoteOrderHelper.parsePriceInput(parentActivity, stopPriceField.getText(), null);

		return (stop != null && stop.signum() > 0) ? stop : (BigDecimal) limitPriceButton.getTag();
	}

	private BigDecimal computeStopPrice(OrderSide side) {
		BigDecimal limitPrice = QuoteOrderHelper.parsePriceInput(parentActivity, limitPriceField.getText(), null);

		// An empty field (null or -1) falls back to the suggested limit on the button.
		if (limitPrice == null || limitPrice.compareTo(BigDecimal.ONE.negate()) == 0) {
			limitPrice = (BigDecimal) limitPriceButton.getTag();
		}

		return priceHelper.calculatePrice(QuoteOrderHelper.PriceType.STOP_PRICE, ocoCheckBox.isChecked(), true, side.getValue(), currentQuote, limitPrice);
	}

	private void updatePriceButtonLabels() {
		// For a buy the operators are: limit "<=", stop ">=", take profit ">=" and stop loss "<=";
		// a sell flips each one.
		setButtonLabel(limitPriceButton, getComparisonOperator(false));
		setButtonLabel(stopPriceButton, getComparisonOperator(true));
		// A buy takes profit above and stops the loss below the open price; a sell the reverse.
		setButtonLabel(takeProfitButton, getComparisonOperator(true));
		setButtonLabel(stopLossButton, getComparisonOperator(false));
	}

	private void setButtonLabel(Button button, String operator) {
		BigDecimal price = (BigDecimal) button.getTag();

		// Example: "<=1.2345", or just the operator when there is no price.
		button.setText(operator + ((price == null) ? "" : price.toString()));
	}

	/**
	 * A buy limit is at or below the market and a buy stop at or above it; a sell the reverse.
	 */
	private String getComparisonOperator(boolean stop) {
		// stop XOR buy: a buy limit (false ^ true) gives "<=", and a buy stop (true ^ true) gives
		// ">=".
		return (stop ^ (getSelectedSide() == OrderSide.BUY)) ? "<=" : ">=";
	}

	private void applyQuote(Quote2 quote) {
		// Stored even when incomplete, so getMarketPrice sees the missing price as null.
		currentQuote = quote;

		if (quote == null || quote.getClosePrice() == null) {
			return;
		}

		// bidPriceText shows getClosePrice and askPriceText shows getBid, the same pairing
		// getMarketPrice uses for sell and buy.
		bidPriceText.setPriceParts(quote.getClosePrice(), quote.getDecimals(), 2);
		askPriceText.setPriceParts(quote.getBid(), quote.getDecimals(), 2);

		// "A" on the exchange field is the active state; it drives the colours and Submit.
		boolean active = "A".equals(quote.getExchange());
		bidPriceText.setPriceColor(active ? quote.getLastTrend() : QuoteColor.INACTIVE);
		askPriceText.setPriceColor(active ? quote.getBidTrend() : QuoteColor.INACTIVE);
		productView.setTextColor((active ? QuoteColor.TEXT : QuoteColor.INACTIVE).getColor2());
		submitButton.setEnabled(active);

		// CFD suggested prices follow every quote; the other types are priced on demand.
		if (getOrderType() == 101) {
			refreshQuote();
		}
	}

	private void setupListeners() {
		orderTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each type change rebuilds the visible blocks and starts that type's loader.
				UiHelper.hideKeyboard(OpenOrder.this);
				updateForOrderType(getOrderType());
			}

		});

		marketLimitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				UiHelper.hideKeyboard(OpenOrder.this);
				updateForMarket(checkedId != R.id.rbtnLimit);
			}

		});

		buySellGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A side change moves the CFD suggestions and reprices an option or long binary.
				refreshQuote();
				requestOptionPrice();
			}

		});

		auxSpinnerA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refreshReturnRate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		auxSpinnerB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// There is nothing to load until a duration is chosen.
				StructInfo duration = getSelectedDuration();

				if (duration == null) {
					return;
				}

				// RadioGroupTask adds rows, so the tables are emptied first.
				hasPriNtl = false;
				priLowerNtlTable.removeAllViews();
				priUpperNtlTable.removeAllViews();
				// Reset so that no pair from the previous structure is used.
				lowerSeq = -1;
				upperSeq = -1;
				new RadioGroupTask(OpenOrder.this, parentActivity, duration.getStructId(), productParam) {

					@Override
					protected void onPostExecute(StatusResult result) {
						// and again when the plans are in: the task of an earlier selection may have added its rows since
						priLowerNtlTable.removeAllViews();
						priUpperNtlTable.removeAllViews();
						super.onPostExecute(result);

						// The renewal's pair is checked only once super has processed the result.
						if (result != null && renewOrder != null) {
							checkRenewedNtl();
						}
					}

				}.execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// Stop-loss and take-profit follow the limit or stop price typed.
		TextWatcher priceWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				refreshQuote();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		};
		// Both fields share the watcher, so typing in either one updates the SL/TP suggestions.
		limitPriceField.addTextChangedListener(priceWatcher);
		stopPriceField.addTextChangedListener(priceWatcher);

		// The amount and the lot size reprice the option, as the strike and the side do.
		TextWatcher amountWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The target return follows the amount at once; requestOptionPrice ignores types
				// other than 8 and 2.
				updateTargetReturn();
				requestOptionPrice();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		};
		priInvestmentInput.addTextChangedListener(amountWatcher);
		lotSizeSpinner.addTextWatcher(amountWatcher);

		ocoCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
				// The tags are recomputed with the new OCO state before both fields are refilled
				// from them, stop first.
				refreshQuote();
				QuoteOrderHelper.fillPriceFromButton(stopPriceField, stopPriceButton, limitPriceField, ocoCheckBox.isChecked());
				QuoteOrderHelper.fillPriceFromButton(limitPriceField, limitPriceButton, stopPriceField, ocoCheckBox.isChecked());
			}

		});
	}

	/**
	 * Starts (true) or stops the quote feed off the main thread, as SettleOrder does.
	 */
	private void runQuoteTask(final boolean start) {
		try {
			// The feed call runs in the background under a progress dialog shown on the parent.
			new ProgressTask() {

				@Override
				protected void onPreExecute() {
					showProgress(OpenOrder.this.getParent(), null, null, null);
				}

				@Override
				protected StatusResult doInBackground(Void... params) {
					// A failure inside the background call is caught here and ends the task with
					// no message; the dialog below covers only a failure to create or run the
					// task.
					try {
						if (start) {
							quoteSubscription.start();
						} else {
							quoteSubscription.stop();
						}
					} catch (Throwable e) {
					}

					return null;
				}

				@Override
				protected void onPostExecute(StatusResult result) {
					dismissProgress();
				}

			}.execute();
		} catch (Throwable e) {
			Log.e("OpenOrder", "Error in quote " + (start ? "start." : "stop."), e);

			new AlertDialog.Builder(parentActivity)
					.setMessage(localize(start ? "Start Quote Fail" : "Stop Quote Fail"))
					.setTitle(localize("Error"))
					.setNeutralButton(localize("OK"), null)
					.show();
		}
	}

	/**
	 * Base of the loaders: shows progress while the request runs and an error dialog when it
	 * fails; a failed request gives a null result to onPostExecute.
	 */
	abstract class InitTask extends ProgressTask {
		/**
		 * Used for the progress and error dialogs.
		 */
		final Context context;
		/**
		 * Set in doInBackground and read in onPostExecute, which the task runs after the
		 * background work.
		 */
		private Throwable error;

		InitTask(Context context) {
			this.context = context;
		}

		/**
		 * Runs on the background thread; an exception it throws ends up in error, and the result
		 * is then null.
		 */
		abstract StatusResult load() throws Exception;

		@Override
		protected void onPreExecute() {
			showProgress(context, null, null, null);
		}

		@Override
		protected StatusResult doInBackground(Void... params) {
			try {
				return load();
			} catch (Throwable e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(StatusResult result) {
			dismissProgress();

			if (error != null) {
				Log.e("OpenOrder", "Error in loading order data", error);
				showError(error, context);
			}
		}
	}

	/**
	 * The cut-off schedule (tenors and return rates) of a short-binary plan
	 * (GET_GEN_OPTION_RETURN_RATE).
	 */
	class ShortTermInitTask extends InitTask {
		private final int markCode;
		private final int planId;

		ShortTermInitTask(Context context, int markCode, int planId) {
			super(context);
			this.markCode = markCode;
			this.planId = planId;
		}

		@Override
		StatusResult load() throws Exception {
			return appContext.getSession().getOrdersByRange(null, null, markCode, 12, planId);
		}
	}

	/**
	 * The PRI (DNT) structures of a product (GET_GEN_OPTION_DNT_PLAN).
	 */
	class PriOrderInitTask extends InitTask {
		private final int markCode;

		PriOrderInitTask(Context context, int markCode) {
			super(context);
			this.markCode = markCode;
		}

		@Override
		StatusResult load() throws Exception {
			return appContext.getSession().getOrderById(markCode);
		}
	}

	/**
	 * The return plans of a PRI structure (GET_GEN_OPTION_DNT_RETURN_RATE).
	 */
	class PriReturnRateInitTask extends InitTask {
		private final int structId;

		PriReturnRateInitTask(Context context, int structId) {
			super(context);
			this.structId = structId;
		}

		@Override
		StatusResult load() throws Exception {
			return appContext.getSession().getTradeRecord(structId);
		}
	}

	/**
	 * The expiry plans of a product and option type (GET_GEN_OPTION_PLAN).
	 */
	class OptionInitTask extends InitTask {
		private final int markCode;
		private final int optionType;
		private final String planCode;

		OptionInitTask(Context context, int markCode, int optionType, String planCode) {
			super(context);
			this.markCode = markCode;
			this.optionType = optionType;
			this.planCode = planCode;
		}

		@Override
		StatusResult load() throws Exception {
			return appContext.getSession().getOrderRecords(markCode, optionType, planCode);
		}
	}

	/**
	 * The price of one option (GENERAL_OPTION_ORDER_PRICING); the arguments go out in order.
	 */
	class OptionDetailTask extends InitTask {
		/**
		 * All inputs are copied at construction, so the request prices what was chosen when the
		 * task was made.
		 */
		private final int markCode, orderType, planId, optionType, period, side, decimal;
		private final Date expiry;
		private final BigDecimal amount, strike, strikePct, target, payout, strikeLevel, spot;
		private final String action;
		private final boolean put;

		OptionDetailTask(Context context, int markCode, int orderType, int planId, int optionType, int period,
				Date expiry, BigDecimal amount, BigDecimal strike, BigDecimal strikePct, BigDecimal target,
				BigDecimal payout, BigDecimal strikeLevel, BigDecimal spot, int side, String action, int decimal,
				boolean put) {
			super(context);
			this.markCode = markCode;
			this.orderType = orderType;
			this.planId = planId;
			this.optionType = optionType;
			this.period = period;
			this.expiry = expiry;
			this.amount = amount;
			this.strike = strike;
			this.strikePct = strikePct;
			this.target = target;
			this.payout = payout;
			this.strikeLevel = strikeLevel;
			this.spot = spot;
			this.side = side;
			this.action = action;
			this.decimal = decimal;
			this.put = put;
		}

		@Override
		StatusResult load() throws Exception {
			return appContext.getSession().placeDetailedOrder(markCode, orderType, planId, optionType, period, expiry,
					amount, strike, strikePct, target, payout, strikeLevel, spot, side, action, decimal, put);
		}
	}

	/**
	 * Sends the order and shows the reply as SettleOrder does: success closes the screen (unless
	 * the server config asks to show the reply), a filled or pending order then opens
	 * PendingPosition.
	 */
	private class SubmitTask extends ProgressTask {
		private Throwable error;
		private final Context context;
		private final int orderType;
		private final String client;
		private final OrderSide side;
		private final BigDecimal size;
		/**
		 * The array built by the type's builder; its layout depends on orderType.
		 */
		private final Object[] args;

		SubmitTask(Context context, int orderType, String client, OrderSide side, BigDecimal size, Object[] args) {
			this.context = context;
			this.orderType = orderType;
			this.client = client;
			this.side = side;
			this.size = size;
			this.args = args;
		}

		@Override
		protected void onPreExecute() {
			showProgress(context, localize("Waiting"), null, null);
		}

		@Override
		protected StatusResult doInBackground(Void... params) {
			try {
				return send();
			} catch (Throwable e) {
				error = e;
				return null;
			}
		}

		private StatusResult send() throws Exception {
			// Whether the login has several accounts; every option-type call takes this flag.
			boolean multi = appContext.getLoginInfo().getActive();
			String product = productParam.getDescription();

			switch (orderType) {
			case 101:
				// A market build always sets args[0] (a price or -1); a limit build leaves it
				// null.
				if (args[0] != null) {
					// at market: OPEN_MARKET_ORDER
					return appContext.getSession().placeSingleOrder(product, size, side, client, null,
							(BigDecimal) args[0], (BigDecimal) args[6], (BigDecimal) args[7],
							((Integer) args[1]).intValue(), (PriceType) args[2], (TimeInForce) args[3]);
				}

				// limit/stop with stop-loss/take-profit: SET_LIMIT_OPEN_ORDER_SLTP
				return appContext.getSession().placeHedgeOrder(client, product, side, size, (TimeInForce) args[3],
						(BigDecimal) args[4], (BigDecimal) args[5], (BigDecimal) args[6], (BigDecimal) args[7]);

			case 12: {
				StructPlan plan = (StructPlan) args[0];
				CutoffSchedule cutoff = (CutoffSchedule) args[1];
				// The spot is read when the task runs, from the quote at that moment.
				BigDecimal spot = getMarketPrice(side);

				return appContext.getSession().placeStopOrder(marketCode, client, multi, side.getValue(),
						plan.getPlanId(), size, 1, spot, plan.getPeriod(), cutoff.getReturnRate(),
						cutoff.getReturnRate(), cutoff.getTotalSeconds(), cutoff.getStrategy(), null,
						(Timestamp) args[2]);
			}

			case 11: {
				StructInfo duration = (StructInfo) args[0];
				ReturnPlan plan = (ReturnPlan) args[1];
				// A renewal continues the sequence: a renewed order at seq 3 sends 4, and a new
				// order sends 1.
				int investSeq = (renewOrder != null && renewOrder.getInvestSeq() != null) ? renewOrder.getInvestSeq().intValue() + 1 : 1;

				// A renewal passes the renewed order's id; a new order passes null.
				return appContext.getSession().placeConditionalOrder(renewOrder != null ? renewOrder.getId() : null,
						marketCode, client, multi, duration.getStructId(), size, plan.getLbDelta(), plan.getUbDelta(),
						getMarketPrice(OrderSide.BUY), null, investSeq, duration.getPeriodDuration(),
						plan.getReturnRate(), upperSeq, lowerSeq, plan.getReturnRate(),
						new Timestamp(duration.getExpiryDate().getTime()), 1);
			}

			case 8: {
				StructPlan plan = (StructPlan) args[0];
				PriceSnapshot detail = (PriceSnapshot) args[2];

				// Long binary and option both send the last pricing, meaning its price, payout
				// rate and premium, with the strike from args[1].
				return appContext.getSession().placeAdvancedOrder(marketCode, client, multi, side.getValue(),
						plan.getPlanId(), size, detail.getPrice(), plan.getPeriod(), detail.getPayoutRate(), 0,
						(BigDecimal) args[1], detail.getOptPremium(), null, null, null, null,
						new Timestamp(plan.getExpiryDate().getTime()), 1, detail.getPayoutRate(),
						null, null, null, null, null, null, null);
			}

			default: {
				StructPlan plan = (StructPlan) args[0];
				PriceSnapshot detail = (PriceSnapshot) args[2];

				return appContext.getSession().placeOrderWithOptions(marketCode, client, multi, side.getValue(),
						plan.getPlanId(), size, detail.getPrice(), plan.getPeriod(), detail.getPayoutRate(), 0, 0,
						(BigDecimal) args[1], detail.getOptPremium(), null, null, null, null,
						new Timestamp(plan.getExpiryDate().getTime()), 1, null, null, null, null, null, null, null,
						-1L, -1);
			}
			}
		}

		@Override
		protected void onPostExecute(StatusResult result) {
			dismissProgress();

			if (error != null) {
				Log.e("OpenOrder", "Error in openOrder", error);

				showError(error, context);
				return;
			}

			// No payload means nothing to report, so no reply is shown.
			if (result == null || result.getPayload() == null) {
				return;
			}

			String title;
			String status;
			boolean success;
			boolean filled = false;

			if (result.getPayload() instanceof OrderRequest) {
				title = localize("Add Market Order Reply");

				OrderRequest orderRequest = (OrderRequest) result.getPayload();

				// Status 1 is success for both the market and the limit replies.
				success = (result.getStatus() == 1);
				status = QuoteOrderHelper.marketReplyMessage(appContext.getTranslator(), orderRequest);

				if (orderRequest.getFilled() != null) {
					filled = orderRequest.getFilled();
				}

				// A filled market reply is shown as Pending and passed on as filled.
				if (filled) {
					status = localize("Pending");
				}
			} else if (result.getPayload() instanceof AccountSummary) {
				title = localize("Add Limit Order Reply");

				AccountSummary summary = (AccountSummary) result.getPayload();

				success = (result.getStatus() == 1);
				status = QuoteOrderHelper.limitReplyMessage(appContext.getTranslator(), summary, 2);
			} else {
				// General option replies carry their status in the payload (nReply).
				title = localize("Option Order");

				Integer reply;
				String message;

				// PRI replies are DntOrderDetail. Other option replies are read as OrderDetail,
				// whose getId and getOwner supply the reply code and message.
				if (result.getPayload() instanceof DntOrderDetail) {
					DntOrderDetail detail = (DntOrderDetail) result.getPayload();
					reply = detail.getReply();
					message = detail.getMessage();
				} else {
					OrderDetail detail = (OrderDetail) result.getPayload();
					reply = detail.getId();
					message = detail.getOwner();
				}

				// A missing reply code becomes -1 and counts as failure; only 1 is success.
				int replyCode = (reply != null) ? reply.intValue() : -1;
				success = (replyCode == 1);
				status = TradeStatusMessages.pendingOrderMessage(appContext.getTranslator(), replyCode, message, "", replyCode, 1);
			}

			// success and filled decide how the reply is shown.
			QuoteOrderHelper.showOrderReply(OpenOrder.this, parentActivity, context, title, status, success, filled);
		}
	}
}
