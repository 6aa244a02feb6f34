/*
 * Lets the user amend or cancel one limit settle order passed in by the list screen. onCreate
 * reads the order from the intent, builds the price helper, the limit-type spinner and the
 * lot-size range, attaches listeners and fills the fields from the order. While the screen is
 * resumed a quote subscriber streams prices; each quote is posted to handler and applied on its
 * thread, which recomputes the suggested limit and stop prices kept as tags on the two price
 * buttons. Amend checks size, limit type and prices, asks for confirmation, then calls the session
 * in a background task; cancel asks and calls the session the same way.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.trade2.AccountSummary;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade2.TimeInForce;
import com.zalrilio.localization.Localizer;
import com.zalrilio.quote.QuoteColor;
import com.zalrilio.quote.QuoteOrderHelper;
import com.zalrilio.quote.QuoteSubscriber;
import com.zalrilio.quote.QuoteUpdateType;
import com.zalrilio.quote.Quote2;
import com.zalrilio.trade.LimitSettleOrder;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DecimalInputFilter;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.OrderListUtil;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.TradeStatusMessages;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;

public class LimitSettlePositionAmend extends BaseActivity implements QuoteSubscriber.Listener {
    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_AMEND = 1;
    private static final int DIALOG_CANCEL = 2;

    private AppContext appContext;
    private TabActivityGroup parentGroup;
    private LimitSettleOrder order;
    /**
     * Latest applied quote; it is null until the first quote arrives, so applyQuote calls from
     * listeners do nothing before then.
     */
    private Quote2 quote;
    private QuoteSubscriber quoteFeed;
    private QuoteOrderHelper priceCalc;
    /**
     * These four values are filled by btnAmend_onClick only after every check passes, and are then
     * sent by amendLimitSettle.
     */
    private BigDecimal lotSize;
    private TimeInForce account;
    private BigDecimal limitPrice;
    private BigDecimal stopPrice;
    private FEControlManager instruments;

    @BindId(R.id.tvTitle)
    private TextView titleView;

    @BindId(R.id.tvProduct)
    private TextView productView;

    @BindId(R.id.tvQuote)
    private TextView quoteView;

    @BindId(R.id.lytSpnLimitType)
    private FrameLayout limitTypeContainer;

    /**
     * Created in code in onCreate and added to limitTypeContainer, so it has no BindId.
     */
    private Spinner limitTypeSpinner;

    @BindId(R.id.chbOco)
    private CheckBox ocoCheckBox;

    @BindId(R.id.etLimitPrice)
    private EditText limitPriceInput;

    @BindId(R.id.btnLimitPrice)
    private Button limitPriceButton;


    @BindId(R.id.etStopPrice)
    private EditText stopPriceInput;

    @BindId(R.id.btnStopPrice)
    private Button stopPriceButton;


    @BindId(R.id.spnLotSize)
    private NumberSpinner lotSizeSpinner;


    /**
     * Runs the amend call off the UI thread; any Throwable is logged and kept in failure, and the
     * null result makes onPostExecute show that error instead of the reply.
     */
    private void amendLimitSettle() {
        // Amend the limit settle order.
        new ProgressTask() {
            private Throwable failure;

            @Override
            protected StatusResult doInBackground(Void... unused) {
                try {
                    return appContext.getSession().amendLimitSettle(order, lotSize, account, limitPrice, stopPrice);
                } catch (Throwable ex) {
                    Log.e("Limit Settle Position Amend", "cancelLimitSettle", ex);
                    failure = ex;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final StatusResult result) {
                dismissProgress();

                if (result != null) {
                    // The amend reply carries an AccountSummary payload; a null index is shown as
                    // -1 and a null total as "0".
                    AccountSummary actSummary = (AccountSummary) result.getPayload();
                    Integer index = actSummary.getIndex();
                    Integer total = actSummary.getTotal();
                    String message = TradeStatusMessages.pendingOrderMessage(appContext.getTranslator(),
                            index != null ? index : -1, actSummary.getLabel(), total != null ? total.toString()
                                    : "0", actSummary.getSize(), 3);
                    // The dialog is not cancelable, so the user must press OK, which is where the
                    // decision to close is made.
                    new AlertDialog.Builder(parentGroup).setTitle(
                            localize("Amend Limit Settle Reply"))
                            .setMessage(message).setNegativeButton(
                            localize("OK-Close"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    // The screen closes only for status 1; any other status leaves
                                    // it open after OK.
                                    if (result.getStatus() == 1) {
                                        finish();
                                    }
                                }
                            }).setCancelable(false).show();
                } else {
                    showError(failure, parentGroup);
                }
            }

            @Override
            protected void onPreExecute() {
                showProgress(parentGroup, localize("Amend Limit Settle"), null, null);
            }
        }.execute();
    }

    /**
     * Same flow as amendLimitSettle, except that the reply text comes from the status code alone.
     */
    private void cancelLimitSettle() {
        // Cancel the limit order.
        new ProgressTask() {
            private Throwable failure;

            @Override
            protected StatusResult doInBackground(Void... unused) {
                try {
                    return appContext.getSession().cancelLimitSettle(order);
                } catch (Throwable ex) {
                    Log.e("Limit Settle Position Amend", "cancelLimitSettle", ex);
                    failure = ex;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final StatusResult result) {
                dismissProgress();

                if (result != null) {
                    new AlertDialog.Builder(parentGroup).setTitle(
                            localize("Cancel Limit Settle Reply"))
                            .setMessage(
                                    TradeStatusMessages
                                            .orderStatusMessage(appContext.getTranslator(),
                                                    result.getStatus()))
                            .setNegativeButton(localize("OK-Close"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0,
                                                            int arg1) {
                                            if (result.getStatus() == 1) {
                                                finish();
                                            }
                                        }
                                    }).setCancelable(false).show();
                } else {
                    showError(failure, parentGroup);
                }
            }

            @Override
            protected void onPreExecute() {
                showProgress(parentGroup, localize("Cancel Limit Settle"), null, null);
            }
        }.execute();
    }

    /**
     * Suggested limit price from the helper for the order's side, the OCO state and the last
     * quote; no reference price is passed, unlike in buildStopPrice.
     */
    private BigDecimal buildLimitPrice() {
        QuoteOrderHelper.PriceType type = QuoteOrderHelper.PriceType.LIMIT_PRICE;
        boolean oco = ocoCheckBox.isChecked();
        Integer side = order.getSide();

        return priceCalc.calculatePrice(type, oco, true, side, quote, null);
    }

    /**
     * Checks which price fields are filled: with OCO both must be filled, without OCO exactly one.
     * For example, no OCO with limit 1.2 and an empty stop passes, while both filled or both empty
     * shows Val_Enter_Limit_Or_Stop and returns null.
     */
    private BigDecimal[] readPrices() {
        Editable limitText = limitPriceInput.getText();
        Editable stopText = stopPriceInput.getText();
        boolean emptyLmt = TextUtils.isEmpty(limitText);
        boolean emptyStp = TextUtils.isEmpty(stopText);
        String msg;
        Integer limit;
        if (ocoCheckBox.isChecked()) {
            if (emptyLmt || emptyStp) {
                msg = localize("Val_Enter_Limit_N_Stop_OCO");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                return null;
            }
            limit = priceCalc.getInstrument().getOcoLimit();
        } else if (emptyLmt != emptyStp) {
            limit = priceCalc.getInstrument().getPriceLimitVariationLimit();
        } else {
            msg = localize("Val_Enter_Limit_Or_Stop");
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return null;
        }

        BigDecimal[] values = new BigDecimal[2];
        limit.toString();


        // Each field is parsed on its own with its own error text; the array is always ordered
        // limit then stop, and the parse result of an empty field is included as returned.
        values[0] = QuoteOrderHelper.parsePriceInput(parentGroup, limitText, localize("Val_Invalid_Price"));
        values[1] = QuoteOrderHelper.parsePriceInput(parentGroup, stopText, localize("Val_Invalid_Stop_Price"));
        return values;
    }

    /**
     * Operator prefix for the price buttons. Side 0 gives "<=" for limit and ">=" for stop; any
     * other side flips both, since isStopButton XOR reverse selects ">=".
     */
    private String getPriceOperator(boolean isStopButton) {
        boolean reverse = !(order.getSide().intValue() == 0);
        return (isStopButton ^ reverse) ? ">=" : "<=";
    }


    /**
     * The stop price is computed against a limit: the typed limit when it parses, otherwise the
     * limit button's suggested value. A parse result of null or -1 triggers that fallback.
     */
    private BigDecimal buildStopPrice() {
        QuoteOrderHelper.PriceType type = QuoteOrderHelper.PriceType.STOP_PRICE;
        boolean oco = ocoCheckBox.isChecked();
        Integer side = order.getSide();

        BigDecimal lmt = QuoteOrderHelper.parsePriceInput(null, limitPriceInput.getText(), null);

        if (lmt == null || lmt.compareTo(BigDecimal.ONE.negate()) == 0) {
            lmt = (BigDecimal) limitPriceButton.getTag();
        }

        return priceCalc.calculatePrice(type, oco, true, side, quote, lmt);
    }

    /**
     * Fills the form from the order; the limit type is matched by translated name, and if no entry
     * matches the spinner keeps its default selection.
     */
    private void populateFields() {
        String tifName = OrderListUtil.tifName(order.getSettleType().getCode(), appContext.getTranslator());

        // Select suitable Limit Type
        for (int i = 0; i < limitTypeSpinner.getCount(); i++) {
            if (tifName.equals(limitTypeSpinner.getItemAtPosition(i))) {
                limitTypeSpinner.setSelection(i);
                break;
            }
        }

        BigDecimal lmt = order.getLimitPrice();
        BigDecimal stp = order.getStopPrice();
        int scale = order.getDecimal();
        // Prices are set only when present and are rescaled to the order's decimals first; setText
        // fires the text watcher, which does nothing until a quote exists.
        if (lmt != null) {
            lmt = DisplayFormat.scaleOrNull(lmt, scale);
            limitPriceInput.setText(lmt.toString());
        }

        if (stp != null) {
            stp = DisplayFormat.scaleOrNull(stp, scale);
            stopPriceInput.setText(stp.toString());
        }

        // OCO is ticked only when the order has both prices; since listeners are already attached,
        // ticking it runs the check listener, which calls resetStopPrice and resetLimitPrice.
        ocoCheckBox.setChecked(!(lmt == null || stp == null));
    }

    private void bindHeader() {
        titleView.setText(localize("Limit Settle") + " - " + localize(DisplayFormat.formatSideLabel(order.getSide())));
        productView.setText(order.getProductName());
    }

    /**
     * Attaches the shared listeners and input filters; onCreate calls this before populateFields,
     * so filling the fields already triggers them.
     */
    private void setupListeners() {
        final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // With OCO ticked, focusing a field never fills it automatically.
                if (ocoCheckBox.isChecked()) {
                    return;
                }

                // Without OCO, focusing an empty price field fills it from its button; a field
                // that already has text is left alone.
                if (hasFocus) {
                    switch (view.getId()) {
                        case R.id.etStopPrice:
                            if (stopPriceInput.getText().length() == 0) {
                                resetStopPrice();
                            }
                            break;
                        case R.id.etLimitPrice:
                            if (limitPriceInput.getText().length() == 0) {
                                resetLimitPrice();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        TextWatcher priceUpdateWatch = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // NOP
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit recomputes the button suggestions against the last quote.
                applyQuote(quote);
            }
        };

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the OCO box uses this listener; toggling it recomputes the suggestions and
                // then resets both fields from their buttons.
                applyQuote(quote);
                if (buttonView.getId() == R.id.chbOco) {
                    resetStopPrice();
                    resetLimitPrice();
                }
            }
        };

        limitPriceInput.setOnFocusChangeListener(focusListener);
        stopPriceInput.setOnFocusChangeListener(focusListener);

        limitPriceInput.addTextChangedListener(priceUpdateWatch);
        stopPriceInput.addTextChangedListener(priceUpdateWatch);
        ocoCheckBox.setOnCheckedChangeListener(checkListener);

        // Each price field is limited by a decimal filter built on the instrument's decimal count,
        // and to at most 8 characters.
        limitPriceInput.setFilters(new InputFilter[]{new DecimalInputFilter(5, priceCalc.getInstrument().getDecimal().intValue(), limitPriceInput), new InputFilter.LengthFilter(8)});
        stopPriceInput.setFilters(new InputFilter[]{new DecimalInputFilter(5, priceCalc.getInstrument().getDecimal().intValue(), stopPriceInput), new InputFilter.LengthFilter(8)});

    }

    /**
     * Button text is the side-dependent operator followed by the suggested price held in the tag;
     * before any tag is set, only the operator is shown.
     */
    private void updateButtonLabels() {
        BigDecimal lbl1 = (BigDecimal) limitPriceButton.getTag();
        BigDecimal lbl2 = (BigDecimal) stopPriceButton.getTag();

        String s1 = lbl1 == null ? "" : lbl1.toString();
        String s2 = lbl2 == null ? "" : lbl2.toString();

        limitPriceButton.setText(getPriceOperator(false) + s1);
        stopPriceButton.setText(getPriceOperator(true) + s2);
    }

    /**
     * Both resets give the helper the target field, its button, the other field and the OCO state;
     * the order of the first three arguments is the only difference between them.
     */
    private void resetLimitPrice() {
        QuoteOrderHelper.fillPriceFromButton(limitPriceInput, limitPriceButton, stopPriceInput, ocoCheckBox.isChecked());
    }

    private void resetStopPrice() {
        QuoteOrderHelper.fillPriceFromButton(stopPriceInput, stopPriceButton, limitPriceInput, ocoCheckBox.isChecked());
    }

    /**
     * Stores the quote and refreshes the display, while a null quote leaves everything unchanged;
     * side 0 shows the bid and any other side shows the close price.
     */
    private void applyQuote(Quote2 quote2) {
        if (quote2 == null) {
            return;
        }

        this.quote = quote2;

        String quoteText = order.getSide().intValue() == 0 ? quote2.getBid() : quote2.getClosePrice();
        quoteView.setText(quoteText);

        // Only exchange "A" gets the trend colour; otherwise the product and quote text are both
        // set to the inactive colour.
        if ("A".equals(quote2.getExchange())) {
            quoteView.setTextColor(quote2.getLastTrend().getColor2());
        } else {
            productView.setTextColor(QuoteColor.INACTIVE.getColor2());
            quoteView.setTextColor(QuoteColor.INACTIVE.getColor2());
        }

        // The limit tag is set before the stop is computed, because buildStopPrice may fall back
        // to the limit button's tag.
        limitPriceButton.setTag(buildLimitPrice());
        stopPriceButton.setTag(buildStopPrice());
        updateButtonLabels();
    }

    /*
        Event Handlers
     */

    @Override
    public void onQuoteChanged(Quote2 quote2) {
        // Quote callbacks only post to handler, which applies the quote on its own thread so the
        // views are touched there.
        handler.obtainMessage(QuoteUpdateType.UPDATE_CHANGE.ordinal(), quote2).sendToTarget();
    }

    @Override
    public void onQuoteUnavailable() {
        // Unavailability is sent as a status message, which handler shows as a toast.
        handler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(), Localizer.lookup("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
    }

    @Override
    public void onQuoteAvailable() {
    }

    /**
     * Checks run in order and stop at the first failure (size, then limit type, then prices); only
     * after all of them are the fields stored and the confirmation shown.
     */
    public void btnAmend_onClick(View v) {
        UiHelper.hideKeyboard(this);
        lotSize = lotSizeSpinner.getValue();
        // A spinner value of -1 is rejected as an invalid size.
        if (lotSize.compareTo(BigDecimal.ONE.negate()) == 0) {
            Toast.makeText(this, localize("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();
            return;
        }


        account = QuoteOrderHelper.getOrderTypeFromSpinner(appContext, limitTypeSpinner);
        // A null limit type makes this method return without a message of its own.
        if (account == null) {
            return;
        }

        BigDecimal[] limits = readPrices();
        if (limits == null) {
            return;
        }

        limitPrice = limits[0];
        stopPrice = limits[1];

        // The dialog's Yes button calls amendLimitSettle with the values just stored.
        showDialog(DIALOG_AMEND);
    }

    public void btnCancel_onClick(View v) {
        UiHelper.hideKeyboard(this);
        showDialog(DIALOG_CANCEL);
    }

    public void btnLimitPrice_onClick(View v) {
        resetLimitPrice();
    }

    public void btnStopPrice_onClick(View v) {
        resetStopPrice();
    }

    /*
        UI Handlers
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.limit_settle_position_amend);
        bindViews();
        translateViews(R.id.tvLimitType, R.id.tvSize, R.id.chbOco, R.id.tvLimitPrice, R.id.tvStopPrice,  R.id.btnAmend, R.id.btnCancel);

        parentGroup = (TabActivityGroup) getParent();
        appContext = getAppContext();
        instruments = appContext.getState();

        Intent intent = getIntent();

        // The order must be present under the key set by LimitSettlePosition.openAmend, since the
        // rest of onCreate dereferences it.
        order = (LimitSettleOrder) intent.getSerializableExtra("com.zalrilio.FXLimitOrderSettle");

        // The subscriber is only created here; onResume starts it and onPause stops it.
        quoteFeed = new QuoteSubscriber(order.getProductName(), this);

        priceCalc = new QuoteOrderHelper(appContext, order.getClientCode(), order.getMarketCode());
        limitTypeSpinner = UiHelper.createSpinner(parentGroup, priceCalc.getPriceLabels(true));
        limitTypeContainer.addView(limitTypeSpinner);

        ProductInfo info = instruments.findProduct(order.getClientCode(), order.getMarketCode());
        // Lot size moves in steps of the product's minimum multiple from the minimum trade up to
        // the order's current size, starting at that size; for example, minimum 1, step 1 and size
        // 10 give 1 to 10.
        lotSizeSpinner.setStep(info.getMinTradeMultiple());
        lotSizeSpinner.setRange(info.getMinTrade(), order.getSize());
        lotSizeSpinner.setValue(order.getSize());

        // Listeners are attached only after the helper exists, because the input filters read the
        // instrument's decimals from it.
        setupListeners();

        bindHeader();
        populateFields();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_AMEND:
                builder = new AlertDialog.Builder(parentGroup).setTitle(
                        localize("Amend Limit Settle")).setMessage(
                        localize("Confirm to amend the Limit Settle Order?"))
                        .setPositiveButton(localize("Yes-Order"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        amendLimitSettle();
                                    }
                                }
                        ).setNegativeButton(localize("No-Order"), null);
                break;
            case DIALOG_CANCEL:
                builder = new AlertDialog.Builder(parentGroup).setTitle(
                        localize("Cancel Limit Settle")).setMessage(
                        localize("Confirm to cancel the Limit Settle Order?"))
                        .setPositiveButton(localize("Yes-Order"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        cancelLimitSettle();
                                    }
                                }
                        ).setNegativeButton(localize("No-Order"), null);
                break;
            default:
                return super.onCreateDialog(id);
        }

        return builder.create();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The task runs in the background, so onPause does not wait for the stop to finish.
        // Errors from stop() itself are swallowed in the task. The error dialog covers only
        // failures of launching the task.
        try {
            new ProgressTask() {
                @Override
                protected StatusResult doInBackground(Void... params) {
                    try {
                        quoteFeed.stop();
                    } catch (Throwable ex) {
                    }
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
                    // Cancelling the progress dialog cancels the task, whose onCancelled then
                    // dismisses the progress.
                    this.showProgress(getParent(), null, null, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }
            }.execute();
        } catch (Throwable ex) {
            // Handle error
            Log.e("Limit Settle Position Amend", "Error in advanced quote stop.", ex);
            new AlertDialog.Builder(this.parentGroup)
                    .setMessage(Localizer.lookup("Stop Quote Fail"))
                    .setTitle(Localizer.lookup("Error"))
                    .setNeutralButton(Localizer.lookup("OK"), null).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same background pattern as onPause, here to start the quote feed.
        try {
            new ProgressTask() {
                @Override
                protected StatusResult doInBackground(Void... params) {
                    try {
                        quoteFeed.start();
                    } catch (Throwable ex) {
                    }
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
                    this.showProgress(getParent(), null, null, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }
            }.execute();
        } catch (Throwable ex) {
            // Handle error
            Log.e("Limit Settle Position Amend", "Error in advanced quote start.", ex);
            new AlertDialog.Builder(this.parentGroup)
                    .setMessage(Localizer.lookup("Start Quote Fail"))
                    .setTitle(Localizer.lookup("Error"))
                    .setNeutralButton(Localizer.lookup("OK"), null).show();
        }
    }

    /*
        Message Handlers
     */

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what holds a QuoteUpdateType ordinal; UPDATE_CHANGE carries a Quote2 and
            // STATUS_CHANGE carries the text to show as a toast.
            switch (QuoteUpdateType.values()[msg.what]) {
                case UPDATE_CHANGE:
                    applyQuote((Quote2) msg.obj);
                    break;
                case STATUS_CHANGE:
                    String status = (String) msg.obj;
                    Toast.makeText(LimitSettlePositionAmend.this, status, Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        }
    };
}
