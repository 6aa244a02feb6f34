package com.zalrilio.quote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.localization.Localizer;
import com.zalrilio.position.PendingPosition;
import com.zalrilio.trade2.AccountSummary;
import com.zalrilio.trade2.OrderRequest;
import com.zalrilio.trade2.OrderSide;
import com.zalrilio.trade2.TimeInForce;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.OrderListUtil;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.TradeStatusMessages;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Functions for opening an order/setting open/closing prices
 *
 */
public class QuoteOrderHelper {

    private boolean customized = false;
    private AppContext appContext;
    private FEControlManager helper;
    private ProductInfo instrument;
    private int instrumentId;
    private int selectedIndex = 0;
    private int minMultiplier = 1;
    private int maxMultiplier = 10;
    private int tickValue;

    /**
     * loadMultiplierRange runs while selectedIndex is still 0, so it always reads the first
     * default range. Any custom range is applied later, in getQuantityOptions.
     */
    public QuoteOrderHelper(AppContext appContext, String instrumentCode, int instrumentId) {
        this.appContext = appContext;
        this.helper = appContext.getState();
        this.instrument = helper.findProduct(instrumentCode, instrumentId);
        this.instrumentId = instrumentId;
        this.tickValue = instrument.getMinChange();
        loadMultiplierRange();
        loadSelectedIndex();
    }

    /**
     * Check a trigger price against the price and label stored on a quote button.
     *
     * @param context context for the Toast popup
     * @param triggerPrice value set by user on inputField
     * @param quoteButton button whose tag holds the compare price and whose text holds the operation
     * @param invalidPriceError error shown when a ">=" check fails
     * @param negativePriceError error shown when the other check fails
     * @return True if price is valid, False otherwise
     */
    public static boolean validateButtonPrice(Context context, BigDecimal triggerPrice, Button quoteButton, CharSequence invalidPriceError,
                                              CharSequence negativePriceError) {
        BigDecimal currentPrice = (BigDecimal) quoteButton.getTag();
        String operation = quoteButton.getText().toString();
        return validatePrice(context, triggerPrice, currentPrice, operation, invalidPriceError, negativePriceError);
    }

    /**
     * Check a trigger price against a compare price. A trigger price of -1 means no price and is always valid.
     * If the operation starts with ">=", the trigger price must not be below the compare price, otherwise it must not be above it.
     *
     * @param context context for the Toast popup
     * @param triggerPrice value set by user on inputField
     * @param comparePrice value to compare with
     * @param operation text that tells which comparison applies
     * @param invalidPriceError error shown when a ">=" check fails
     * @param negativePriceError error shown when the other check fails
     * @return True if price is valid, False otherwise or if either price is null
     */
    public static boolean validatePrice(Context context, BigDecimal triggerPrice, BigDecimal comparePrice, String operation, CharSequence invalidPriceError,
                                        CharSequence negativePriceError) {
        if (triggerPrice != null && comparePrice != null) {
            BigDecimal negativeOne = BigDecimal.ONE.negate();
            // -1 is the "no price" value from parsePriceInput. compareTo ignores scale, so -1.0
            // also matches.
            boolean priceless = triggerPrice.compareTo(negativeOne) == 0;

            if (priceless) {
                // for price-less, any number will do
                return true;
            }

            // The operation comes from the button label, and only a leading ">=" selects the
            // lower-bound check.
            boolean greaterThan = operation.startsWith(">=");
            int triggerToMarket = triggerPrice.compareTo(comparePrice);

            // Example: with ">=", a compare price of 1.20 and a trigger of 1.19, the check fails
            // and invalidPriceError is shown.
            if (greaterThan && triggerToMarket < 0) {
                Toast.makeText(context, invalidPriceError, Toast.LENGTH_SHORT).show();
                return false;
            } else if (!greaterThan && triggerToMarket > 0) {
                Toast.makeText(context, negativePriceError, Toast.LENGTH_SHORT).show();
                return false;
            }

            // all good
            return true;
        }

        // A null price fails without showing any toast.
        return false;
    }

    /**
     * With OCO both prices, otherwise exactly one, each on its side of the market as its button
     * tells. Null (after a toast) when the input fails.
     */
    public BigDecimal[] validateLimitStopInputs(Context context, boolean oco, EditText limitPriceField, Button limitPriceButton,
                                                EditText stopPriceField, Button stopPriceButton) {
        Editable limitText = limitPriceField.getText(), stopText = stopPriceField.getText();
        boolean limitEmpty = TextUtils.isEmpty(limitText), stopEmpty = TextUtils.isEmpty(stopText);

        Integer point;

        if (oco) {
            if (limitEmpty || stopEmpty) {
                Toast.makeText(context, appContext.translate("Val_Enter_Limit_N_Stop_OCO"), Toast.LENGTH_SHORT).show();

                return null;
            }

            // With OCO both prices are required, and the OCO distance is used instead of the plain
            // limit distance.
            point = instrument.getOcoLimit();
        } else {
            // Without OCO exactly one price is needed, so both empty and both filled are rejected.
            if (limitEmpty == stopEmpty) {
                Toast.makeText(context, appContext.translate("Val_Enter_Limit_Or_Stop"), Toast.LENGTH_SHORT).show();

                return null;
            }

            point = instrument.getPriceLimitVariationLimit();
        }

        String currency = point.toString();
        String limitMsgAbove = appContext.translate("Err_Limit_Must_Above_Market", currency), limitMsgBelow = appContext.translate("Err_Limit_Must_Below_Market", currency);
        String stopMsgAbove = appContext.translate("Err_Stop_Must_Above_Market", currency), stopMsgBelow = appContext.translate("Err_Stop_Must_Below_Market", currency);
        BigDecimal limitPrice = parsePriceInput(context, limitText, appContext.translate("Val_Invalid_Price"));
        BigDecimal stopPrice = parsePriceInput(context, stopText, appContext.translate("Val_Invalid_Stop_Price"));

        if (!validateButtonPrice(context, limitPrice, limitPriceButton, limitMsgAbove, limitMsgBelow)
                || !validateButtonPrice(context, stopPrice, stopPriceButton, stopMsgAbove, stopMsgBelow)) {
            return null;
        }

        return new BigDecimal[] { limitPrice, stopPrice };
    }

    public static TimeInForce getOrderTypeFromSpinner(AppContext appContext, Spinner typeSelector) {
        // Only indices 3, 4 and 5 map to a time-in-force; every other index returns null.
        int index = OrderListUtil.tifFromName((String) typeSelector.getSelectedItem(), appContext.getTranslator());
        switch (index) {
            case 3:
                return TimeInForce.DAILY;
            case 4:
                return TimeInForce.GOOD_TILL_FRIDAY;
            case 5:
                return TimeInForce.GOOD_TILL_CANCEL;
        }
        return null;
    }

    /**
     * Parse a price input from a user, or use some presets
     *
     * @param context A context for the Toast popup
     * @param value Value to set
     * @param errorMsg Error message to show if value is invalid
     * @return A BigDecimal price
     */
    public static BigDecimal parsePriceInput(Context context, CharSequence value, CharSequence errorMsg) {
        // Null or empty input yields -1, which validatePrice accepts as "no price".
        if (TextUtils.isEmpty(value)) {
            return BigDecimal.ONE.negate();
        }

        try {
            // Unparsable text returns null after the toast; callers must handle that null as well
            // as -1. A null errorMsg suppresses the toast.
            return new BigDecimal(value.toString());
        } catch (NumberFormatException exc) {
            if (errorMsg != null) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
            return null;
        }
    }

    /**
     * Config format is "min-max;min-max;...". With "1-10;5-50" and index 0 the range is 1 to 10. A
     * malformed entry throws.
     */
    private void loadMultiplierRange() {
        String amString = AppContext.getServerConfig().getDefaultDelayMaxDeviationFromTo();
        String[] values = amString.split(";");
        String[] arr = values[selectedIndex].split("-");

        minMultiplier = Integer.parseInt(arr[0]);
        maxMultiplier = Integer.parseInt(arr[1]);
    }

    /**
     * Scanning starts at entry 1. The matching position is reused as the index into the custom
     * ranges list, so both lists must stay aligned: "x;101;202" with id 202 selects custom range
     * 2.
     */
    private void loadSelectedIndex() {
        String strInstrument = AppContext.getServerConfig().getDelayMaxDeviationProduct();
        String[] arr = strInstrument.split(";");
        int selectedInstrument;

        // get instrument id and store it in the following while loop
        int index = 1;
        // The first match wins; when nothing matches, customized stays false and the default range
        // applies.
        while (index < arr.length) {
            selectedInstrument = Integer.parseInt(arr[index]);
            if (selectedInstrument == instrumentId) {
                customized = true;
                selectedIndex = index;
                break;
            }
            index++;
        }
    }

    /**
     * The button tag must hold a BigDecimal. The caret is moved to the end of the filled text.
     */
    public static void fillPriceFromButton(EditText trigger, View quoteButton) {
        BigDecimal currentPrice  = (BigDecimal) quoteButton.getTag();
        if (currentPrice == null) {
            // sanity test
            return;
        }

        trigger.requestFocus();
        trigger.setText(currentPrice.toString());
        trigger.setSelection(trigger.getText().length());
    }

    /**
     * As above; outside OCO the other price field is cleared, since only one price is allowed then.
     */
    public static void fillPriceFromButton(EditText trigger, View quoteButton, EditText otherField, boolean oco) {
        fillPriceFromButton(trigger, quoteButton);

        if (!oco) {
            otherField.setText(null);
        }
    }

    /**
     * The reply text of a market order or settle; a null id, quantity or branch is passed on as
     * -1, "" and -1.
     */
    public static String marketReplyMessage(Localizer translator, OrderRequest orderRequest) {
        return TradeStatusMessages.pendingOrderMessage(
                translator,
                orderRequest.getClientId() != null ? orderRequest.getClientId().intValue() : -1,
                orderRequest.getSymbol(),
                orderRequest.getQuantity() != null ? orderRequest.getQuantity().toString() : "",
                orderRequest.getBranchId() != null ? orderRequest.getBranchId().intValue() : -1,
                1);
    }

    /**
     * The reply text of a limit order (type 2) or limit settle (type 3); a null index, total or
     * size is passed on as -1, "0" and -1.
     */
    public static String limitReplyMessage(Localizer translator, AccountSummary summary, int type) {
        return TradeStatusMessages.pendingOrderMessage(
                translator,
                summary.getIndex() != null ? summary.getIndex().intValue() : -1,
                summary.getLabel(),
                summary.getTotal() != null ? summary.getTotal().toString() : "0",
                summary.getSize() != null ? summary.getSize().intValue() : -1,
                type);
    }

    /**
     * On success or fill the screen closes at once, unless the server config asks to always show
     * the reply. Otherwise the reply is shown, and its button closes the screen only on success,
     * then opens pending positions only if the order was also filled.
     */
    public static void showOrderReply(final Activity screen, final TabActivityGroup parentActivity, Context context, String title, String status,
                                      final boolean success, final boolean filled) {
        if ((success || filled) && !AppContext.getServerConfig().isShowSuccessPendingReply()) {
            screen.finish();

            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(status)
                .setCancelable(false)
                .setPositiveButton(((AppContext) screen.getApplicationContext()).translate("OK-Close"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE && success) {
                            screen.finish();

                            if (filled) {
                                parentActivity.launchActivity(
                                        PendingPosition.class.getName(),
                                        new Intent(parentActivity, PendingPosition.class));
                            }
                        }
                    }
                })
                .show();
    }

    /**
     *
     * @param isStop selects the open permission flags if true, else the stop permission flags
     * @return A list of time-in-force names for the selected flags
     */
    public ArrayList<String> getPriceLabels(boolean isStop) {
        int flags = isStop ? instrument.getLimitOpenPerm() : instrument.getLimitStopPerm();
        return OrderListUtil.tifNamesFromFlags(flags, appContext.getTranslator());
    }

    public ArrayList<String> getQuantityOptions() {
        ArrayList<String> result = new ArrayList<String>();
        StringBuilder buffer = new StringBuilder();
        int decimal = instrument.getDecimal();
        // On these builds, pipette digits are removed from the displayed decimals.
        if (AppContext.isPrimaryPartner() || AppContext.isSecondaryPartner()) {
            decimal -= instrument.getPipette();
        }

        // Builds a pattern with exactly decimal fraction digits, for example "0.00" for 2.
        buffer.append(decimal > 0 ? "0." : "");
        for (int i = 0; i < decimal; ++i) {
            buffer.append('0');
        }

        DecimalFormat format = new DecimalFormat(buffer.toString());

        // Overwrites minMultiplier and maxMultiplier, which getSelectedQuantity then reads.
        if (customized) {
            String amString = AppContext.getServerConfig().getDelayMaxDeviationFromTo();
            String[] values = amString.split(";");
            String[] arr = values[selectedIndex].split("-");

            minMultiplier = Integer.parseInt(arr[0]);
            maxMultiplier = Integer.parseInt(arr[1]);
        }

        // Spinner position 0 is always this zero entry, and the multiplier entries follow it.
        result.add(format.format(0L));
        for (int i = minMultiplier; i <= maxMultiplier; ++i) {
            // Each option is tickValue × i × 10^-decimal; tickValue 25, i 2 and decimal 2 give
            // "0.50".
            result.add(format.format(tickValue * i * Math.pow(0.1, decimal)));
        }

        return result;
    }

    public ProductInfo getInstrument() {
        return instrument;
    }

    public int getSelectedQuantity(Spinner orderQty) {
        int multiplier = orderQty.getSelectedItemPosition();
        // Position 0 (the zero entry) and -1 (no selection) both give quantity 0.
        if (multiplier == 0 || multiplier ==  -1) {
            return 0;
        } else {
            // Position 1 is the first multiplier entry, minMultiplier.
            return (minMultiplier + multiplier - 1) * tickValue;
        }
    }

    public enum PriceType { LIMIT_PRICE, STOP_PRICE, TAKE_PROFIT, STOP_LOSS }

    /**
     *
     * @param priceType Stop Limit, Limit Price, Take Profit, Stop Loss
     * @param isOco Is order type OCO
     * @param isLimit is it a limit order?
     * @param isBuy order side value
     * @param quote Ref to quote
     * @param operand The reference price for an OCO order (e.g stop for a limit sell)
     * @return A valid price of the operation, or null if otherwise
     */
    public BigDecimal calculatePrice(PriceType priceType, boolean isOco, boolean isLimit, int isBuy, Quote2 quote, BigDecimal operand) {
        int decimal;
        Integer limit;
        switch (priceType) {
            case LIMIT_PRICE:
            case STOP_PRICE:
                decimal = instrument.getDecimal();
                limit = isLimit ? instrument.getPriceLimitVariationLimit() : instrument.getPriceStopVariationLimit();
                break;
            case STOP_LOSS:
            case TAKE_PROFIT:
                decimal = instrument.getDecimal();
                limit = instrument.getSlTpVariationLimit();
                break;
            default:
                return null;
        }

        // The allowed offset from market, scaled to the instrument's decimals.
        BigDecimal delta = OrderListUtil.toScaledDecimal(decimal, limit);
        // == binds tighter than ^. For limit orders sell follows the order side; for stop orders
        // it is inverted.
        boolean sell = isBuy == OrderSide.SELL.getValue() ^ !isLimit;

        // we should return null if we haven't got data yet
        if ((sell && quote.getClosePrice() == null)
            || (!sell && quote.getBid() == null)) {
            return null;
        }
        BigDecimal marketPrice = sell ? new BigDecimal(quote.getClosePrice()) : new BigDecimal(quote.getBid());

        // if it's an OCO with a reference price we always try to get a valid price
        if (isOco && priceType != PriceType.LIMIT_PRICE && operand != null && operand.compareTo(BigDecimal.ONE.negate()) != 0) {
            // (a) offset price by OCO, then (b) offset it even further by take profit/stop loss offset
            BigDecimal operandDelta = OrderListUtil.toScaledDecimal(instrument.getDecimal(), isLimit ? instrument.getOcoLimit() : instrument.getOcoStop());
            operand = sell ? operand.subtract(operandDelta) : operand.add(operandDelta);
            BigDecimal bestValidPrice = sell ? marketPrice.subtract(delta) : marketPrice.add(delta);
            // Returns the more distant of the two prices: the lower for sell, the higher for buy.
            // Example: sell at market 1.2000 with delta 0.0010 gives 1.1990; an offset operand of
            // 1.1995 still yields 1.1990.
            if (sell && operand.compareTo(bestValidPrice) >= 0 || !sell && operand.compareTo(bestValidPrice) <= 0) {
                return bestValidPrice.setScale(instrument.getDecimal(), BigDecimal.ROUND_HALF_UP);
            } else {
                return operand.setScale(instrument.getDecimal(), BigDecimal.ROUND_HALF_UP);
            }
        }

        BigDecimal result;
        switch (priceType) {
            case LIMIT_PRICE:
                result = sell ? marketPrice.add(delta) : marketPrice.subtract(delta);
                break;
            case STOP_PRICE:
                result = sell ? marketPrice.subtract(delta) : marketPrice.add(delta);
                break;
            // Outside the OCO branch, these cases need a non-null operand or they throw
            // NullPointerException.
            case STOP_LOSS:
                result = sell ? operand.add(delta) : operand.subtract(delta);
                break;
            case TAKE_PROFIT:
                result = sell ? operand.subtract(delta) : operand.add(delta);
                break;
            default:
                return null;
        }

        // Rounded half-up to the instrument's decimal places.
        return result.setScale(instrument.getDecimal(), BigDecimal.ROUND_HALF_UP);
    }
}
