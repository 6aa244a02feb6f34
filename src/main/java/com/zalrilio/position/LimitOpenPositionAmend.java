/*
 * Shows a pending limit-open order for editing, keeps its suggested prices in step with a live
 * quote, and sends an amend or cancel request to the session. onCreate reads the LimitOpenOrder
 * from the intent, builds the order-type spinner and QuoteOrderHelper, attaches listeners and then
 * fills the form, while onResume and onPause start and stop the QuoteSubscriber in the background.
 * Quote callbacks are posted to messageHandler, where updateQuoteDisplay stores the latest quote,
 * computes suggested prices into the tags of the price buttons and relabels them. The Amend button
 * validates the form into fields that submitAmend later reads, so btnAmend_onClick must set them
 * before the confirmation dialog runs.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.AccountSummary;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade2.TimeInForce;
import com.zalrilio.quote.QuoteColor;
import com.zalrilio.quote.QuoteOrderHelper;
import com.zalrilio.quote.QuoteSubscriber;
import com.zalrilio.quote.QuoteUpdateType;
import com.zalrilio.quote.Quote2;
import com.zalrilio.trade.LimitOpenOrder;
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

/**
 * The Form to amend the Limit Open Position.<br>
 *
 */

public class LimitOpenPositionAmend extends BaseActivity implements QuoteSubscriber.Listener {

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the main
     * thread's looper and carries quote callbacks from the feed onto the UI thread.
     */
    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // msg.what holds a QuoteUpdateType ordinal, set by onQuoteChanged and
            // onQuoteUnavailable, and is turned back into the constant through values(), so the
            // enum's order is part of the message format.
            switch (QuoteUpdateType.values()[msg.what]) {
                case UPDATE_CHANGE:
                    updateQuoteDisplay((Quote2) msg.obj);
                    break;
                case STATUS_CHANGE:
                    // For STATUS_CHANGE the payload is already a localized text, shown briefly as
                    // a toast.
                    String message = (String) msg.obj;
                    Toast.makeText(LimitOpenPositionAmend.this, message, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @BindId(R.id.tvTitle)
    private TextView titleText;
    @BindId(R.id.tvProduct)
    private TextView productText;
    @BindId(R.id.tvQuote)
    private TextView quoteText;

    @BindId(R.id.lytSpnLimitType)
    private FrameLayout limitTypeContainer;
    /**
     * Built in code in onCreate and added to limitTypeContainer, so unlike the annotated views it
     * is not bound by bindViews.
     */
    private Spinner limitTypeSpinner;

    @BindId(R.id.spnLotSize)
    private NumberSpinner lotSizeSpinner;

    @BindId(R.id.chbOco)
    private CheckBox ocoCheckBox;

    @BindId(R.id.etLimitPrice)
    private EditText limitPriceEdit;
    @BindId(R.id.btnLimitPrice)
    private Button limitPriceButton;
    @BindId(R.id.etStopPrice)
    private EditText stopPriceEdit;
    @BindId(R.id.btnStopPrice)
    private Button stopPriceButton;

    @BindId(R.id.lytIfDone)
    private LinearLayout ifDoneLayout;
    @BindId(R.id.chbIfDone)
    private CheckBox ifDoneCheckBox;
    @BindId(R.id.etTakeProfit)
    private EditText takeProfitEdit;
    @BindId(R.id.btnTakeProfit)
    private Button takeProfitButton;
    @BindId(R.id.etStopLoss)
    private EditText stopLossEdit;
    @BindId(R.id.btnStopLoss)
    private Button stopLossButton;

    private AppContext appContext;
    private TabActivityGroup parentActivity;
    /**
     * The order being amended, read from the intent extra in onCreate; every price calculation and
     * both requests use its side, product, client and market codes.
     */
    private LimitOpenOrder limitOrder;
    private QuoteSubscriber quoteFeed;
    private QuoteOrderHelper priceCalculator;
    /**
     * Latest quote received, null until the first one arrives; the text and checkbox listeners
     * pass it back into updateQuoteDisplay, which returns early while it is null.
     */
    private Quote2 currentQuote;
    /**
     * The fields from size down to stopLossPrice are filled by btnAmend_onClick and read by
     * submitAmend on its background thread.
     */
    private BigDecimal size;
    /**
     * Order type read from limitTypeSpinner when Amend is pressed.
     */
    private TimeInForce requestRef;
    private BigDecimal limitPrice;
    private BigDecimal stopPrice;
    /**
     * Set to -1 together with stopLossPrice when the If-Done part is not in use, and sent to the
     * session like that.
     */
    private BigDecimal takeProfitPrice;
    private BigDecimal stopLossPrice;

    private FEControlManager settings;

    /**
     * Entry point for every quote refresh and for each edit of the limit or stop field and each
     * checkbox toggle; it recomputes all suggested prices so the button labels follow both the
     * market and what the user typed.
     */
    private void updateQuoteDisplay(final Quote2 quote) {
        if (null == quote) {
            return;
        }

        currentQuote = quote;

        final String displayPrice;
        // Side 0 displays the ask and any other side the bid.
        if (limitOrder.getSide().intValue() == 0) {
            displayPrice = quote.getBid();
        } else {
            displayPrice = quote.getClosePrice();
        }

        quoteText.setText(displayPrice);

        // Quotes from exchange "A" are tinted by their last trend; any other exchange greys out
        // both the product and the quote text.
        if ("A".equals(quote.getExchange())) {
            quoteText.setTextColor(quote.getLastTrend().getColor2());
        } else {
            productText.setTextColor(QuoteColor.INACTIVE.getColor2());
            quoteText.setTextColor(QuoteColor.INACTIVE.getColor2());
        }

        // The button tags carry the computed prices as BigDecimal; updateButtonLabels reads them
        // and the prepare*Input methods hand each button to fillPriceFromButton.
        limitPriceButton.setTag(calculateLimitPrice());
        stopPriceButton.setTag(calculateStopPrice());

        // Take-profit and stop-loss suggestions are only recomputed while the feature is on and
        // If-Done is ticked, so their tags otherwise keep their last value.
        if (appContext.getState().isStopLossEnabled() && ifDoneCheckBox.isChecked()) {
            takeProfitButton.setTag(calculateTakeProfitPrice());
            stopLossButton.setTag(calculateStopLossPrice());
        }

        updateButtonLabels();
    }

    /**
     * Runs the amend request in a ProgressTask: the session call happens in the background and the
     * reply dialog is built afterwards in onPostExecute.
     */
    private void submitAmend() {
        final ProgressTask showProgress = new ProgressTask() {

            private Throwable error;

            @Override
            protected StatusResult doInBackground(final Void... params) {
                StatusResult result = null;
                try {
                    // Sends the values captured by btnAmend_onClick, including -1 for take-profit
                    // and stop-loss when If-Done was not used.
                    result = appContext.getSession().amendLimitOpen(
                            limitOrder, size, requestRef, limitPrice,
                            stopPrice, stopLossPrice, takeProfitPrice);
                } catch (Throwable ex) {
                    // Any failure is kept so onPostExecute can show it, since the result stays
                    // null.
                    error = ex;
                    Log.e("Limit Open Position Amend", "cancelLimitOpen", ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(StatusResult result) {
                dismissProgress();
                if (null != result) {

                    // The payload of an amend reply is read as an AccountSummary; its index, label
                    // and total become the status, code and points-adjustment parts of the
                    // message.
                    final AccountSummary summary = (AccountSummary) result.getPayload();

                    final Integer status = summary.getIndex();
                    final String code = summary.getLabel();
                    final Integer maxPointsAdjustment = summary.getTotal();

                    // A missing status becomes -1 and a missing adjustment becomes "0" so the
                    // message builder always gets values.
                    String message = TradeStatusMessages.pendingOrderMessage(
                            appContext.getTranslator(),
                            status != null ? status : -1,
                            code, maxPointsAdjustment != null ? maxPointsAdjustment.toString() : "0",
                            summary.getSize(), 2);

                    // The reply dialog cannot be dismissed without pressing OK, and the screen
                    // only closes when the reply status is 1; any other status leaves the form
                    // open for another try.
                    new AlertDialog.Builder(parentActivity)
                            .setTitle(translate("Amend Limit Open Reply"))
                            .setMessage(message)
                            .setNegativeButton(translate("OK-Close"), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (result.getStatus() == 1) {
                                        LimitOpenPositionAmend.this.finish();
                                    }
                                }
                            }).setCancelable(false).show();
                } else {
                    showError(error, parentActivity);
                }
            }

            @Override
            protected void onPreExecute() {
                showProgress(parentActivity, translate("Amend Limit Open"), null, null);
            }
        };
        showProgress.execute();
    }

    /**
     * Mirrors submitAmend but sends only the order itself and builds the message from the reply
     * status alone.
     */
    private void submitCancel() {
        final ProgressTask showProgress = new ProgressTask() {

            private Throwable error;

            @Override
            protected StatusResult doInBackground(final Void... params) {
                StatusResult result = null;
                try {
                    result = appContext.getSession().cancelLimitOpen(limitOrder);
                } catch (Throwable ex) {
                    error = ex;
                    Log.e("Limit Open Position Amend", "cancelLimitOpen", ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(StatusResult result) {
                dismissProgress();
                if (null != result) {

                    String message = TradeStatusMessages.cancelMessage(
                            appContext.getTranslator(), result.getStatus());

                    new AlertDialog.Builder(parentActivity)
                            .setTitle(translate("Cancel Limit Open Reply"))
                            .setMessage(message)
                            .setNegativeButton(translate("OK-Close"), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // As with amend, a status of 1 closes the screen and other
                                    // statuses keep it open.
                                    if (result.getStatus() == 1) {
                                        LimitOpenPositionAmend.this.finish();
                                    }
                                }
                            }).setCancelable(false).show();
                } else {
                    showError(error, parentActivity);
                }
            }

            @Override
            protected void onPreExecute() {
                showProgress(parentActivity, translate("Cancel Limit Open"), null, null);
            }
        };
        showProgress.execute();
    }

    /**
     * Called only from updateQuoteDisplay, after currentQuote has been set; the limit suggestion
     * depends on the OCO state, the order side and the quote.
     */
    private BigDecimal calculateLimitPrice() {
        return priceCalculator.calculatePrice(QuoteOrderHelper.PriceType.LIMIT_PRICE, ocoCheckBox.isChecked(), true,
                limitOrder.getSide(), currentQuote, null);
    }

    /**
     * The stop suggestion is based on the limit price the user typed, so with OCO it can be placed
     * relative to the limit price.
     */
    private BigDecimal calculateStopPrice() {
        BigDecimal price = QuoteOrderHelper.parsePriceInput(
                null, limitPriceEdit.getText(), null);
        // A null or -1 result from the parse means there is no usable limit text, so the suggested
        // limit price from the button tag, already set just before this call, is used instead.
        if (null == price || price.compareTo(BigDecimal.ONE.negate()) == 0) {
            price = (BigDecimal) limitPriceButton.getTag();
        }

        return priceCalculator.calculatePrice(QuoteOrderHelper.PriceType.STOP_PRICE, ocoCheckBox.isChecked(), true,
                limitOrder.getSide(), currentQuote, price);
    }

    /**
     * Returns limit and stop price as parsed from the two fields, or null after showing a toast
     * when the combination is not allowed.
     */
    private BigDecimal[] validateInputPrices() {
        final Editable limitPrice = limitPriceEdit.getText();
        final Editable stopPrice = stopPriceEdit.getText();

        final boolean limitPriceIsEmpty = TextUtils.isEmpty(limitPrice);
        final boolean stopPriceIsEmpty = TextUtils.isEmpty(stopPrice);

        final Integer limit;
        String errorMsgKey;
        // With OCO both fields are required; without OCO exactly one must be filled, since equal
        // emptiness means both empty or both filled and either is refused, e.g. limit "1.25" with
        // an empty stop passes but "1.25" and "1.30" together do not.
        if (ocoCheckBox.isChecked()) {
            if (limitPriceIsEmpty || stopPriceIsEmpty) {
                errorMsgKey = "Val_Enter_Limit_N_Stop_OCO";
                Toast.makeText(LimitOpenPositionAmend.this, translate(errorMsgKey), Toast.LENGTH_SHORT).show();
                return null;
            }
            limit = priceCalculator.getInstrument().getOcoLimit();
        } else {
            if (limitPriceIsEmpty == stopPriceIsEmpty) {
                errorMsgKey = "Val_Enter_Limit_Or_Stop";
                Toast.makeText(LimitOpenPositionAmend.this, translate(errorMsgKey), Toast.LENGTH_SHORT).show();
                return null;
            }
            limit = priceCalculator.getInstrument().getPriceLimitVariationLimit();
        }
        limit.toString();

        final BigDecimal[] result = new BigDecimal[2];
        // Index 0 is the limit price and index 1 the stop price, matching how btnAmend_onClick
        // unpacks the array.
        result[0] = QuoteOrderHelper.parsePriceInput(parentActivity, limitPrice, translate("Val_Invalid_Price"));
        result[1] = QuoteOrderHelper.parsePriceInput(parentActivity, stopPrice, translate("Val_Invalid_Stop_Price"));

        return result;
    }

    /**
     * Buy is side 0; the operator is ">=" when buy matches isStop, so a buy shows "<=" on the
     * limit button and ">=" on the stop button, and a sell shows the reverse.
     */
    private String getPriceOperator(boolean isStop) {
        final boolean isBuy = limitOrder.getSide().intValue() == 0;

        return (isBuy == isStop) ? ">=" : "<=";
    }

    /**
     * The base open price is the typed limit price, else the typed stop price, else the quote
     * price for the side; text that is not a number makes the BigDecimal constructor throw.
     */
    private BigDecimal calculateStopLossPrice() {
        String openPrice;
        if (limitPriceEdit.getText().length() > 0) {
            openPrice = limitPriceEdit.getText().toString();
        } else if (stopPriceEdit.getText().length() > 0) {
            openPrice = stopPriceEdit.getText().toString();
        } else {
            // Here side 1 takes the close price and other sides the bid, the same split as
            // updateQuoteDisplay.
            openPrice = limitOrder.getSide().intValue() == 1 ? currentQuote.getClosePrice() : currentQuote.getBid();
        }

        final BigDecimal baseOpenPrice = new BigDecimal(openPrice);
        return priceCalculator.calculatePrice(
                QuoteOrderHelper.PriceType.STOP_LOSS, false, true,
                limitOrder.getSide(), currentQuote, baseOpenPrice);
    }

    /**
     * Same base-price choice as calculateStopLossPrice, with only the price type changed to
     * TAKE_PROFIT.
     */
    private BigDecimal calculateTakeProfitPrice() {
        String openPrice;
        if (limitPriceEdit.getText().length() > 0) {
            openPrice = limitPriceEdit.getText().toString();
        } else if (stopPriceEdit.getText().length() > 0) {
            openPrice = stopPriceEdit.getText().toString();
        } else {
            openPrice = limitOrder.getSide().intValue() == 1 ? currentQuote.getClosePrice() : currentQuote.getBid();
        }

        final BigDecimal baseOpenPrice = new BigDecimal(openPrice);
        return priceCalculator.calculatePrice(
                QuoteOrderHelper.PriceType.TAKE_PROFIT, false, true,
                limitOrder.getSide(), currentQuote, baseOpenPrice);
    }

    /**
     * Parses take-profit and stop-loss, then checks each against its button's value with the
     * above/below messages, returning null at the first failing check and trying take-profit
     * before stop-loss.
     */
    private BigDecimal[] validateIfDonePrices() {
        final Editable takeProfit = takeProfitEdit.getText();
        final Editable stopLoss = stopLossEdit.getText();

        // The instrument's SL/TP variation limit is inserted into all four error texts.
        final String limit = priceCalculator.getInstrument().getSlTpVariationLimit().toString();
        final String errorMarketTakeProfitMustAboveOpenPrice =
                translate("Err_Take_Profit_Must_Above_Open_Price", limit);
        final String errorMarketTakeProfitMustBelowOpenPrice =
                translate("Err_Take_Profit_Must_Below_Open_Price", limit);
        final String errorMarketStopLossMustAboveOpenPrice =
                translate("Err_Stop_Loss_Must_Above_Open_Price", limit);
        final String errorMarketStopLossMustBelowOpenPrice =
                translate("Err_Stop_Loss_Must_Below_Open_Price", limit);

        final BigDecimal[] result = new BigDecimal[2];
        // Index 0 is take-profit and index 1 stop-loss, which btnAmend_onClick relies on.
        result[0] = QuoteOrderHelper.parsePriceInput(
                parentActivity, takeProfit, translate("Val_Take_Profit_Invalid_Price"));
        result[1] = QuoteOrderHelper.parsePriceInput(
                parentActivity, stopLoss, translate("Val_Stop_Loss_Invalid_Price"));

        if (!QuoteOrderHelper.validateButtonPrice(
                parentActivity, result[0], takeProfitButton,
                errorMarketTakeProfitMustAboveOpenPrice,
                errorMarketTakeProfitMustBelowOpenPrice)) {
            return null;
        }
        if (!QuoteOrderHelper.validateButtonPrice(
                parentActivity, result[1], stopLossButton,
                errorMarketStopLossMustAboveOpenPrice,
                errorMarketStopLossMustBelowOpenPrice)) {
            return null;
        }

        return result;
    }

    /**
     * Copies the stored order into the form; it runs after setupListeners, so the text and
     * checkbox changes made here already fire the listeners, whose calls to updateQuoteDisplay
     * return early because no quote has arrived yet.
     */
    private void loadOrderData() {
        // The take-profit and stop-loss inputs start disabled; ticking If-Done further down
        // enables them again through its listener.
        takeProfitEdit.setEnabled(false);
        takeProfitButton.setEnabled(false);

        stopLossEdit.setEnabled(false);
        stopLossButton.setEnabled(false);

        // The spinner holds translated order-type names, so the order's type code is translated
        // the same way and matched by text; with no match the spinner keeps its default selection.
        final String limitType = OrderListUtil.tifName(limitOrder.getOrderType().getCode(),
                appContext.getTranslator());
        int cnt = limitTypeSpinner.getCount();
        for (int i = 0; i < cnt; i++) {
            if (limitType.equals(limitTypeSpinner.getItemAtPosition(i))) {
                limitTypeSpinner.setSelection(i);
                break;
            }
        }

        BigDecimal limitPrice = limitOrder.getLimitPrice();
        BigDecimal stopPrice = limitOrder.getStopPrice();

        int decimal = limitOrder.getDecimal();

        // Prices are scaled to the order's own decimal places before they are shown.
        if (limitPrice != null) {
            limitPrice = DisplayFormat.scaleOrNull(limitPrice, decimal);
            limitPriceEdit.setText(limitPrice.toString());
        }

        if (stopPrice != null) {
            stopPrice = DisplayFormat.scaleOrNull(stopPrice, decimal);
            stopPriceEdit.setText(stopPrice.toString());
        }

        // OCO is ticked only when the order carries both a limit and a stop price.
        ocoCheckBox.setChecked(limitPrice != null && stopPrice != null);

        BigDecimal stopLoss = limitOrder.getStopLoss();
        BigDecimal takeProfit = limitOrder.getTakeProfit();

        if (stopLoss != null) {
            stopLoss = DisplayFormat.scaleOrNull(stopLoss, decimal);
            stopLossEdit.setText(stopLoss.toString());

        }

        if (takeProfit != null) {
            takeProfit = DisplayFormat.scaleOrNull(takeProfit, decimal);
            takeProfitEdit.setText(takeProfit.toString());
        }

        // If-Done is ticked when the order has a stop-loss or a take-profit, but only while the
        // stop-loss feature is on.
        if (appContext.getState().isStopLossEnabled()) {
            ifDoneCheckBox.setChecked(stopLoss != null || takeProfit != null);
        }
    }

    private void updateTitle() {
        titleText.setText(translate("Limit Open") + " - " + translate(DisplayFormat.formatSideLabel(limitOrder.getSide())));

        productText.setText(limitOrder.getProductName());
    }

    /**
     * Wires the price fields and checkboxes so every change goes back through updateQuoteDisplay,
     * and sets input filters on the price fields.
     */
    private void setupListeners() {
        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (ocoCheckBox.isChecked()) {
                    return;    // OCO is checked: Limit & Stop Price are not prepared
                }
                // Without OCO, focusing an empty limit or stop field fills it from its button and
                // clears the other field, so only one of the two is ever filled.
                if (hasFocus) {
                    switch (v.getId()) {
                        case R.id.etLimitPrice:
                            if (limitPriceEdit.getText().length() == 0) {
                                prepareLimitPriceInput();
                            }
                            break;
                        case R.id.etStopPrice:
                            if (stopPriceEdit.getText().length() == 0) {
                                prepareStopPriceInput();
                            }
                            break;
                    }
                }
            }
        };

        final TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the limit or stop text changes the base for the stop, take-profit
                // and stop-loss suggestions, so all of them are recomputed.
                updateQuoteDisplay(currentQuote);
            }
        };

        final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                updateQuoteDisplay(currentQuote);
                switch (buttonView.getId()) {
                    // Ticking If-Done enables the take-profit and stop-loss inputs and fills both
                    // from their buttons; unticking only disables them.
                    case R.id.chbIfDone:
                        takeProfitEdit.setEnabled(isChecked);
                        takeProfitButton.setEnabled(isChecked);

                        stopLossEdit.setEnabled(isChecked);
                        stopLossButton.setEnabled(isChecked);

                        if (isChecked) {
                            prepareStopLossInput();
                            prepareTakeProfitInput();
                        }
                        break;
                    // When OCO is ticked both prepare calls keep the other field, so both get
                    // filled; when it is unticked the stop call clears the limit field and the
                    // limit call then clears the stop field, leaving only the limit price filled.
                    case R.id.chbOco:
                        prepareStopPriceInput();
                        prepareLimitPriceInput();
                        // OCO and If-Done are exclusive here: ticking OCO unticks and disables
                        // If-Done, which through its own listener also disables the take-profit
                        // and stop-loss inputs.
                        if (appContext.getState().isStopLossEnabled()) {
                            ifDoneCheckBox.setEnabled(!isChecked);
                            if (isChecked) {
                                ifDoneCheckBox.setChecked(false);
                            }
                        }
                        break;
                    default:
                        // do nothing.
                        break;
                }
            }
        };

        limitPriceEdit.setOnFocusChangeListener(focusChangeListener);
        stopPriceEdit.setOnFocusChangeListener(focusChangeListener);

        limitPriceEdit.addTextChangedListener(textWatcher);
        stopPriceEdit.addTextChangedListener(textWatcher);

        ocoCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // The If-Done listener and the take-profit and stop-loss filters are only attached while
        // the stop-loss feature is on, matching the visibility of ifDoneLayout set in onCreate.
        if (appContext.getState().isStopLossEnabled()) {
            ifDoneCheckBox.setOnCheckedChangeListener(checkedChangeListener);

            takeProfitEdit.setFilters(new InputFilter[]{
                    new DecimalInputFilter(5, priceCalculator.getInstrument().getDecimal(), takeProfitEdit),
                    new InputFilter.LengthFilter(8)
            });

            stopLossEdit.setFilters(new InputFilter[]{
                    new DecimalInputFilter(5, priceCalculator.getInstrument().getDecimal(), stopLossEdit),
                    new InputFilter.LengthFilter(8)
            });
        }

        // Each price field takes the instrument's decimal count in its DecimalInputFilter and at
        // most 8 characters.
        limitPriceEdit.setFilters(new InputFilter[]{
                new DecimalInputFilter(5, priceCalculator.getInstrument().getDecimal(), limitPriceEdit),
                new InputFilter.LengthFilter(8)
        });

        stopPriceEdit.setFilters(new InputFilter[]{
                new DecimalInputFilter(5, priceCalculator.getInstrument().getDecimal(), stopPriceEdit),
                new InputFilter.LengthFilter(8)
        });
    }

    /**
     * Each label is the comparison operator followed by the tagged price, or the operator alone
     * when the tag is null; e.g. a buy with limit tag 1.2345 reads "<=1.2345".
     */
    private void updateButtonLabels() {
        final BigDecimal limitPriceTag = (BigDecimal) limitPriceButton.getTag();
        final BigDecimal stopPriceTag = (BigDecimal) stopPriceButton.getTag();
        final BigDecimal take_profit_tag = (BigDecimal) takeProfitButton.getTag();
        final BigDecimal stop_loss_tag = (BigDecimal) stopLossButton.getTag();

        final String limitPriceStrValue = limitPriceTag == null ? "" : limitPriceTag.toString();
        final String stopPriceStrValue = stopPriceTag == null ? "" : stopPriceTag.toString();
        final String take_profit_str_value = take_profit_tag == null ? "" : take_profit_tag.toString();
        final String stop_loss_str_value = stop_loss_tag == null ? "" : stop_loss_tag.toString();

        limitPriceButton.setText(getPriceOperator(false) + limitPriceStrValue);
        stopPriceButton.setText(getPriceOperator(true) + stopPriceStrValue);
        // Take-profit uses the stop operator and stop-loss the limit operator.
        takeProfitButton.setText(getPriceOperator(true) + take_profit_str_value);
        stopLossButton.setText(getPriceOperator(false) + stop_loss_str_value);
    }

    /**
     * Without OCO, taking the limit price clears the stop field, which keeps the one-price rule
     * checked in validateInputPrices.
     */
    private void prepareLimitPriceInput() {
        QuoteOrderHelper.fillPriceFromButton(limitPriceEdit, limitPriceButton);
        if (!ocoCheckBox.isChecked()) {
            stopPriceEdit.setText(null);
        }
    }

    private void prepareStopLossInput() {
        QuoteOrderHelper.fillPriceFromButton(stopLossEdit, stopLossButton);
    }

    /**
     * The stop-side counterpart of prepareLimitPriceInput, clearing the limit field when OCO is
     * off.
     */
    private void prepareStopPriceInput() {
        QuoteOrderHelper.fillPriceFromButton(stopPriceEdit, stopPriceButton);
        if (!ocoCheckBox.isChecked()) {
            limitPriceEdit.setText(null);
        }
    }

    private void prepareTakeProfitInput() {
        QuoteOrderHelper.fillPriceFromButton(takeProfitEdit, takeProfitButton);
    }

    /**
     * May be called off the UI thread, so the localized notice is posted to messageHandler and
     * shown there as a toast.
     */
    @Override
    public void onQuoteUnavailable() {
        messageHandler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(),
                Localizer.lookup("Quote-Quote Data is not available now, Retrying...")).sendToTarget();

    }

    @Override
    public void onQuoteAvailable() {
    }

    /**
     * Validation stops at the first problem: size, then order type, then limit and stop prices,
     * then the If-Done prices; only a fully valid form opens the confirmation dialog.
     */
    public void btnAmend_onClick(View view) {

        UiHelper.hideKeyboard(LimitOpenPositionAmend.this);
        size = lotSizeSpinner.getValue();
        // The lot size spinner yields -1 when it has no valid size, which is refused with a toast.
        if (size.compareTo(BigDecimal.ONE.negate()) == 0) {
            Toast.makeText(LimitOpenPositionAmend.this, translate("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();
            return;
        }

        requestRef = QuoteOrderHelper.getOrderTypeFromSpinner(appContext, limitTypeSpinner);

        // A null order type returns without any message here.
        if (null == requestRef) {
            return;
        }

        BigDecimal[] prices = validateInputPrices();

        if (null == prices) {
            return;
        }

        limitPrice = prices[0];
        stopPrice = prices[1];

        if (appContext.getState().isStopLossEnabled() && ifDoneCheckBox.isChecked()) {
            prices = validateIfDonePrices();

            if (null == prices) {
                return;
            }

            takeProfitPrice = prices[0];
            stopLossPrice = prices[1];
        } else {
            // Without If-Done both take-profit and stop-loss are sent as -1.
            takeProfitPrice = stopLossPrice = BigDecimal.ONE.negate();
        }

        // Dialog id 1 is the amend confirmation built in onCreateDialog; its Yes button calls
        // submitAmend, which reads the fields set above.
        showDialog(1);
    }

    public void btnCancel_onClick(View view) {
        UiHelper.hideKeyboard(LimitOpenPositionAmend.this);
        // Dialog id 2 asks for confirmation and then calls submitCancel; no form validation is
        // needed for a cancel.
        showDialog(2);
    }

    public void btnLimitPrice_onClick(View view) {
        prepareLimitPriceInput();
    }

    public void btnStopLoss_onClick(View view) {
        prepareStopLossInput();
    }

    public void btnStopPrice_onClick(View view) {
        prepareStopPriceInput();
    }

    public void btnTakeProfit_onClick(View view) {
        prepareTakeProfitInput();
    }

    /**
     * The order of steps matters: views are bound before use, the order and helper exist before
     * the spinner and listeners are built, and listeners are attached before loadOrderData fills
     * the form.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.limit_open_position_amend);
        bindViews();
        translateViews(
                R.id.tvLimitType,
                R.id.tvSize,
                R.id.chbOco,
                R.id.tvLimitPrice,
                R.id.tvStopPrice,
                R.id.chbIfDone,
                R.id.tvTakeProfit,
                R.id.tvStopLoss,
                R.id.btnAmend,
                R.id.btnCancel
        );

        // The activity runs inside a TabActivityGroup, and dialogs and progress are shown on that
        // parent.
        parentActivity = (TabActivityGroup) getParent();
        appContext = getAppContext();
        settings = appContext.getState();

        ifDoneLayout.setVisibility(appContext.getState().isStopLossEnabled() ? View.VISIBLE : View.GONE);

        Intent limitOpenPositionAmend = getIntent();

        // The order must be passed under this extra key; the quote feed, helper and product lookup
        // below all depend on it.
        limitOrder = (LimitOpenOrder) limitOpenPositionAmend.getSerializableExtra("com.zalrilio.FXLimitOrderOpen");

        quoteFeed = new QuoteSubscriber(limitOrder.getProductName(), this);

        priceCalculator = new QuoteOrderHelper(appContext, limitOrder.getClientCode(), limitOrder.getMarketCode());
        limitTypeSpinner = UiHelper.createSpinner(parentActivity,
                priceCalculator.getPriceLabels(true));

        limitTypeContainer.addView(limitTypeSpinner);

        setupListeners();
        updateTitle();
        loadOrderData();

        final ProductInfo product = settings.findProduct(
                limitOrder.getClientCode(), limitOrder.getMarketCode());

        // The size range runs from the product minimum to the product maximum less the already
        // filled size, e.g. a maximum of 100 with 30 filled gives an upper bound of 70.
        lotSizeSpinner.setStep(product.getMinTradeMultiple());
        lotSizeSpinner.setRange(product.getMinTrade(),
                product.getMaxTrade().subtract(limitOrder.getFilledSize()));
        lotSizeSpinner.setValue(limitOrder.getSize());
    }

    /**
     * Managed dialogs: Activity calls this once per id from showDialog and reuses the result, so
     * id 1 is amend and id 2 is cancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder dialog;

        switch (id) {
            case 1:
                dialog = new AlertDialog.Builder(parentActivity)
                        .setTitle(translate("Amend Limit Open"))
                        .setMessage(translate("Confirm to amend the Limit Open Order?"))
                        .setPositiveButton(translate("Yes-Order"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitAmend();
                            }
                        })
                        .setNegativeButton(translate("No-Order"), null);
                break;
            case 2:
                dialog = new AlertDialog.Builder(parentActivity)
                        .setTitle(translate("Cancel Limit Open"))
                        .setMessage(translate("Confirm to cancel the Limit Open Order?"))
                        .setPositiveButton(translate("Yes-Order"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitCancel();
                            }
                        })
                        .setNegativeButton(translate("No-Order"), null);
                break;
            default:
                return super.onCreateDialog(id);
        }

        return dialog.create();
    }

    /**
     * Stops the quote feed when the screen leaves the foreground; the progress dialog can be
     * cancelled, which cancels the task.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            //Stop Quote
            final ProgressTask showProgress = new ProgressTask() {
                @Override
                protected StatusResult doInBackground(final Void... params) {
                    StatusResult result = null;
                    try {
                        quoteFeed.stop();
                    } catch (Throwable ignored) {
                    }
                    return result;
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
                    showProgress(getParent(), null, null, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }
            };
            // The feed stop runs in the background. Errors inside the stop are swallowed, so the
            // catch only sees task execution failures.
            showProgress.execute();
        } catch (Throwable ex) {
            Log.e("Limit Open Position Amend", "Error in advanced quote stop.", ex);
            //Error Message
            new AlertDialog.Builder(parentActivity)
                    .setMessage(Localizer.lookup("Stop Quote Fail"))
                    .setTitle(Localizer.lookup("Error"))
                    .setNeutralButton(Localizer.lookup("OK"), null).show();
        }
    }

    /**
     * Restarts the quote feed whenever the screen returns, which also covers the first display
     * after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            //Start Advanced Quote
            final ProgressTask showProgress = new ProgressTask() {
                @Override
                protected StatusResult doInBackground(final Void... params) {
                    StatusResult result = null;
                    try {
                        quoteFeed.start();
                    } catch (Throwable ignored) {
                    }
                    return result;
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
                    showProgress(getParent(), null, null, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }
            };
            // The feed restarts on every resume, paired with the stop in onPause, and the start
            // runs in the background.
            showProgress.execute();
        } catch (Throwable ex) {
            Log.e("Limit Open Position Amend", "Error in advanced quote start.", ex);
            //Error Message
            new AlertDialog.Builder(parentActivity)
                    .setMessage(Localizer.lookup("Start Quote Fail"))
                    .setTitle(Localizer.lookup("Error"))
                    .setNeutralButton(Localizer.lookup("OK"), null).show();
        }
    }

    /**
     * Called by the feed for each new quote, possibly off the UI thread, so the quote is posted to
     * messageHandler for updateQuoteDisplay.
     */
    @Override
    public void onQuoteChanged(Quote2 quote) {
        messageHandler.obtainMessage(QuoteUpdateType.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
    }
}
