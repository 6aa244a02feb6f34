/*
 * Shows open positions in a list split by order type (CFD, PRI, short binary, long binary and
 * option). The screen runs either live, fed by the shared data manager through polling and order
 * listeners, or from a historical snapshot for one client and date taken from the intent. onCreate
 * scans the products for the available types, OrderProductTypeInitTask turns those into spinner
 * entries, and picking one sets selectedOrderType and loads its trades. The update methods build
 * PositionItem and HeaderItem entries into orderItems, which the nested adapter wraps, and
 * notifyListChanged sorts and redraws them. Data-manager callbacks reach refreshOrders through the
 * main-thread handler.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.client.OrderCalculator;
import com.zalrilio.exception.RetryableException;
import com.zalrilio.exception.ServiceException;
import com.zalrilio.exception.UserException;
import com.zalrilio.localization.Localizer;
import com.zalrilio.quote.DateRangeListener;
import com.zalrilio.quote.FXOrderCloseGenOption;
import com.zalrilio.quote.OpenOrder;
import com.zalrilio.quote.SettleOrder;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.trade.OrderDetail;
import com.zalrilio.trade.OrderStatus2;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.client.base.FxOptionTrade;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DateFormats;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.HeaderItem;
import com.zalrilio.ui.util.ListEntry;
import com.zalrilio.ui.util.OrderListUtil;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.OrderSequenceComparator;
import com.zalrilio.ui.util.OrderTypeItem;
import com.zalrilio.ui.util.PositionItem;
import com.zalrilio.ui.util.PositionSorter;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.UiHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity runs inside a TabActivityGroup parent, cast in onCreate, and opens every follow-up
 * screen through that parent's launchActivity rather than starting it directly.
 */
public class OpenPosition extends BaseActivity2 implements
    OrderListener, DateRangeListener

{
    /**
     * Constants are sent through handler as their ordinal and decoded with values()[what], so
     * reordering or inserting constants changes which message a sent number means.
     */
    enum RefreshMessage
    {
        ORDER_LIST_CHANGE,
        ORDER_PL_CHANGE
    };

    /**
     * Shared static singleton: every onCreate sets its mode to DATE, the sort button changes it,
     * and notifyListChanged sorts all non-PRI lists with it.
     */
    private static PositionSorter sortComparator = PositionSorter.getInstance();

    /**
     * Orders the PRI trades before updatePriOrders groups them under headers, which fixes which
     * trade wins ties and the order of groups.
     */
    private static OrderSequenceComparator orderComparator = OrderSequenceComparator.getInstance();

    /**
     * Hidden as a whole in date-filter mode (see onCreate).
     */
    @BindId(R.id.lytControl)
    private ViewGroup              controlLayout;

    /**
     * Enabled only when updateHedgeState finds hedge-settlement groups for the CFD type, and
     * hidden when consolidated positions are shown.
     */
    @BindId(R.id.btnHedgeSettle)
    private Button                 hedgeSettleButton;

    /**
     * Its tag holds the sort mode the next click applies; see btnSortBy_onClick.
     */
    @BindId(R.id.btnSortBy)
    private Button                 sortByButton;

    /**
     * Visible only while the PRI type (code 11) is selected; each click toggles showFullRecord and
     * rebuilds the PRI list.
     */
    @BindId(R.id.btnPRIFullRecordShow)
    private Button                 fullRecordButton;

    /**
     * Container the order-type spinner is added to in setupOrderTypeSpinner.
     */
    @BindId(R.id.lytSpnOrderProductType)
    private FrameLayout            productTypeLayout;

    /**
     * Shown when the adapter is empty, but only after an order type has been selected.
     */
    @BindId(R.id.tvEmpty)
    private TextView               emptyText;

    /**
     * Tab group that hosts this screen; settle, detail, renew and hedge screens are launched
     * through it by class name.
     */
    private TabActivityGroup       parentActivity;

    private AppContext             appContext;

    /**
     * Live source of trades, balances, products, open orders and polling; it also supplies the
     * server time used in getStatusText.
     */
    private FEControlManager       dataManager;

    /**
     * Client code from the intent; together with a parsed date it switches the screen to
     * historical mode.
     */
    private String                 clientCode;

    /**
     * Snapshot date parsed as MM/dd/yyyy from the intent, or null when absent or unparsable.
     */
    private Date                   openPositionDate;

    /**
     * True only when both clientCode and openPositionDate are set; then polling and listeners are
     * off, settle and renew buttons stay hidden and LoadOpenPositionTask supplies the data.
     */
    private boolean                hasDateFilter;

    /**
     * Taken from the login info's active flag; decides agent or client hedge grouping, client code
     * visibility and whether Renew is offered.
     */
    private boolean                isAgent;

    /**
     * Client code to deduplicated settlement ids, in the session's client order; built by
     * buildAgentHedgeOrders and passed to the hedge screen.
     */
    private Map<String, List<Integer>> agentHedgeOrders;

    /**
     * Deduplicated settlement ids for the logged-in client, used instead of the map when the login
     * is not an agent.
     */
    private List<Integer>          clientHedgeOrders;

    private OpenPositionAdapter    adapter;

    /**
     * Last result of updateHedgeState, read later by the UI-thread runnable that enables or
     * disables the hedge button.
     */
    private boolean                hedgeSettleEnabled;

    /**
     * Created by setupOrderTypeSpinner once the order types are loaded; null before that.
     */
    private Spinner                orderTypeSpinner;

    /**
     * Code of the chosen type: 101 CFD, 11 PRI, 12 short binary, 8 long binary, 2 option, as
     * listed by OrderProductTypeInitTask; -1 until a type is chosen.
     */
    private int                    selectedOrderType    = -1;

    /**
     * When non-null, the option and PRI builders keep only trades whose book id equals it; null
     * keeps every account.
     */
    private Integer                filterId             = null;

    /**
     * Marks updateCfdOrders as in progress; a call made while it is set skips the update.
     */
    private boolean                loadingCfd           = false;

    /**
     * Same guard for updateOptionOrders.
     */
    private boolean                loadingOption        = false;

    /**
     * Same guard for updatePriOrders.
     */
    private boolean                loadingPri           = false;

    /**
     * Entries the adapter shows: PositionItem rows and, for PRI, HeaderItem rows; the adapter was
     * built on this same object, so it is only cleared and refilled, never reassigned.
     */
    private ArrayList<ListEntry>   orderItems           = new ArrayList<ListEntry>();

    /**
     * True after a user-started load (type choice or refresh button) so refreshOrders wraps its
     * work in a progress dialog; onResume and the data-manager callbacks reset it.
     */
    private boolean                showProgress         = false;

    /**
     * Availability flags set during onCreate's product scan; OrderProductTypeInitTask turns each
     * true flag into one spinner entry.
     */
    private boolean                hasPri               = false;

    private boolean                hasShortBinary       = false;

    private boolean                hasLongBinary        = false;

    private boolean                hasOption            = false;

    private boolean                hasCfd               = false;

    /**
     * When false, PRI trades are reduced to one per invest id and one row per size; when true, all
     * open PRI trades are listed grouped by description.
     */
    private boolean                showFullRecord       = false;

    /**
     * Builds rows for orderItems, picking one of three layouts by getItemViewType and filling them
     * through RowViewHolder and the bind method of that type.
     */
    private class OpenPositionAdapter extends ArrayAdapter<ListEntry>
    {
        /**
         * Caches the views injected from one row's layout so a recycled row need not look them up
         * again; one holder class serves all three layouts.
         */
        private class RowViewHolder
        {
            @BindId(R.id.lytOpenPosition)
            ViewGroup rowLayout;

            @BindId(R.id.tvClientCode)
            TextView  clientCodeText;

            @BindId(R.id.tvProduct)
            TextView  productText;

            @BindId(R.id.tvOrder)
            TextView  orderText;

            @BindId(R.id.tvSide)
            TextView  sideText;

            @BindId(R.id.tvPrice)
            TextView  priceText;

            @BindId(R.id.tvSize)
            TextView  sizeText;

            @BindId(R.id.tvFloatingPLVal)
            TextView  floatingPLText;

            @BindId(R.id.btnSettle)
            Button    settleButton;

            @BindId(R.id.trFloatingPL)
            TableRow  tableRow;

            @BindId(R.id.tvTenorValue)
            TextView  tenorText;

            @BindId(R.id.tvProcessedDateValue)
            TextView  processedDateText;

            @BindId(R.id.tvExpiryDateValue)
            TextView  expiryDateText;

            @BindId(R.id.tvStrikeValue)
            TextView  strikeText;

            @BindId(R.id.tvPayoutRateValue)
            TextView  payoutRateText;

            @BindId(R.id.tvOpenPremiumValue)
            TextView  openPremiumText;

            @BindId(R.id.tvStatusValue)
            TextView  statusText;

            @BindId(R.id.tvDeliveryTypeValue)
            TextView  deliveryTypeText;

            @BindId(R.id.tvLotSizeValue)
            TextView  lotSizeText;

            @BindId(R.id.tvSectionTitle)
            TextView  sectionTitleText;

            // Below are for PRI
            @BindId(R.id.tvPositionValue)
            TextView  positionText;

            @BindId(R.id.tvInvestSeqValue)
            TextView  investSeqText;

            @BindId(R.id.tvUpperNTLValue)
            TextView  upperNtlText;

            @BindId(R.id.tvLowerNTLValue)
            TextView  lowerNtlText;

            @BindId(R.id.tvInvestAmountValue)
            TextView  investAmountText;

            @BindId(R.id.tvTargetReturnValue)
            TextView  targetReturnText;

            @BindId(R.id.btnRenew)
            Button    renewButton;

            RowViewHolder()
            {
            }
        }

        /**
         * The -1 resource is never inflated because getView builds every row itself; passing
         * orderItems makes the adapter read the activity's shared list.
         */
        public OpenPositionAdapter(Context context)
        {
            super(context, -1, orderItems);
        }

        /**
         * Must exceed every type getItemViewType returns; those are 0, 1 and 2.
         */
        @Override
        public int getViewTypeCount()
        {
            return 4;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Headers take the layout of the selected type: PRI (11) uses the PRI layout, types
            // 12, 8 and 2 the option layout, anything else the open layout.
            if (!(getItem(position) instanceof PositionItem))
            {
                // return header type
                if (selectedOrderType == 11)
                    return 2;
                else if (selectedOrderType == 12
                    || selectedOrderType == 8
                    || selectedOrderType == 2)
                    return 1;
                else
                    return 0;
            }
            else
            {
                // Items choose by their own trade: adjusted trades use the PRI layout (2),
                // otherwise settled trades the option layout (1), the rest the open layout (0); an
                // adjusted trade that is also settled gets 2 since that test comes first.
                PositionItem entry = (PositionItem) getItem(position);
                if (entry.getPosition().isAdjusted())
                    return 2;
                else if (entry.getPosition().isSettled())
                    return 1;
                else
                    return 0;
            }
        }

        @Override
        public View getView(int position, View convertView,
            ViewGroup parent)
        {
            View row;
            RowViewHolder holder;

            // same item type
            PositionItem entry = null;
            // entry stays null for HeaderItem rows, which then only get their section title set
            // below.
            if (getItem(position) instanceof PositionItem)
                entry = (PositionItem) getItem(position);

            // A fresh row is inflated for its type and its holder is stored as the tag so later
            // reuse finds the views.
            if (convertView == null)
            {
                holder = new RowViewHolder();

                int viewType = getItemViewType(position);
                if (viewType == 0)
                {
                    row = getLayoutInflater().inflate(
                        R.layout.open_position_itemrow, parent,
                        false);

                    // inject views
                    UiHelper.injectViews(holder, row);

                    // translate view
                    UiHelper.translateViewsById(row,
                        R.id.tvFloatingPL, R.id.btnSettle);
                }
                else if (viewType == 1)
                {
                    row = getLayoutInflater().inflate(
                        R.layout.open_position_option_itemrow, parent,
                        false);

                    // inject views
                    UiHelper.injectViews(holder, row);

                    // translate view
                    UiHelper.translateViewsById(
                        row,
                        R.id.tvOrderTitle, R.id.tvLotSizeTitle,
                        R.id.tvProcessedDateTitle,
                        R.id.tvExpiryDateTitle,
                        R.id.tvStrikeTitle,
                        R.id.tvPayoutRateTitle,
                        R.id.tvOpenPremiumTitle,
                        R.id.tvFloatingPL,
                        R.id.tvStatusTitle,
                        R.id.tvDeliveryTypeTitle,
                        R.id.tvDeliveryTypeValue,
                        R.id.btnSettle);

                    // With this server option the floating P/L row is hidden on option rows; it is
                    // applied when the row is inflated.
                    if (AppContext.getServerConfig()
                        .isOptionOnlyWithPrematurePenalty())
                        holder.tableRow.setVisibility(View.GONE);

                }
                else if (viewType == 2)
                {
                    // Type 2 covers both PRI section headers and PRI item rows, which need
                    // different layouts.
                    if (((ListEntry) getItem(position)).isHeader())
                    {
                        row = getLayoutInflater()
                            .inflate(
                                R.layout.open_position_pri_sectionrow, parent,
                                false);

                        // inject views
                        UiHelper.injectViews(holder, row);

                    }
                    else
                    {
                        row = getLayoutInflater()
                            .inflate(
                                R.layout.open_position_pri_itemrow, parent,
                                false);

                        // inject views
                        UiHelper.injectViews(holder, row);

                        // translate view
                        UiHelper.translateViewsById(
                            row,
                            R.id.tvPosition,
                            R.id.tvSession,
                            R.id.tvTargetReturnTitle,
                            R.id.tvInvestAmountTitle,
                            R.id.tvLowerNTLTitle,
                            R.id.tvUpperNTLTitle,
                            R.id.tvExpiryDateTitle,
                            R.id.tvProcessedDateTitle,
                            R.id.btnRenew);
                    }
                }
                else
                {
                    // Only reachable if getItemViewType returns a value outside 0 to 2.
                    Log.e("OpenPosition", "unknown view type:"
                        + getItemViewType(position));
                    return null;
                }
                row.setTag(holder);
            }
            else
            {
                // reuse only when the row is not a PRI row
                if (getItemViewType(position) != 2)
                {
                    row = convertView;
                    holder = (RowViewHolder) row.getTag();
                }
                else
                {
                    holder = new RowViewHolder();
                    if (((ListEntry) getItem(position)).isHeader())
                    {
                        row = getLayoutInflater()
                            .inflate(
                                R.layout.open_position_pri_sectionrow, parent,
                                false);

                        // inject views
                        UiHelper.injectViews(holder, row);
                    }
                    else
                    {
                        row = getLayoutInflater()
                            .inflate(
                                R.layout.open_position_pri_itemrow, parent,
                                false);

                        // inject views
                        UiHelper.injectViews(holder, row);

                        // translate view
                        UiHelper.translateViewsById(
                            row,
                            R.id.tvPosition,
                            R.id.tvSession,
                            R.id.tvTargetReturnTitle,
                            R.id.tvInvestAmountTitle,
                            R.id.tvLowerNTLTitle,
                            R.id.tvUpperNTLTitle,
                            R.id.tvExpiryDateTitle,
                            R.id.tvProcessedDateTitle,
                            R.id.btnRenew);
                    }
                    row.setTag(holder);
                }
            }

            // update view
            if (entry != null)
            {
                // update client code
                holder.clientCodeText
                    .setVisibility(!isAgent ? View.GONE : View.VISIBLE);

                // update name
                holder.productText.setText(entry.getContractName());

                // handle open position detail
                final PositionItem item = entry;
                // Tapping the row opens PositionDetail for this item; the listener is replaced on
                // every bind, so a recycled row never opens its former item.
                holder.rowLayout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openPositionDetail(item);
                    }
                });

                // update symbol
                holder.clientCodeText.setText(entry.getSymbol());

                // update data
                switch (getItemViewType(position))
                {
                // Dispatch uses the same type as the layout choice, so each bind method gets the
                // layout whose views it fills.
                case 1:
                    // option
                    bindOptionRow(holder, item);
                    break;
                case 2:
                    // pri
                    bindPriRow(holder, item);
                    break;
                case 0:
                default:
                    // CFD/Binary...
                    bindOpenRow(holder, item);
                    break;
                }
            }
            else if (getItem(position) instanceof HeaderItem)
            {
                // Section headers only come from PRI lists built by updatePriOrders.
                holder.sectionTitleText
                    .setText(((HeaderItem) getItem(position))
                        .getTitle());
            }

            return row;
        }

        /**
         * Fills a PRI item row: position from the item's size, invest sequence from its lot size,
         * target return as a percent of the adjusted strike, and investment, lower and upper NTL
         * from interest, delta and hedge amount truncated to the trade's return-rate decimals;
         * missing values are written as null.
         */
        private void bindPriRow(RowViewHolder holder, final PositionItem item)
        {
            // handle order detail
            final FxOptionTrade entry = item.getPosition();

            // update size
            holder.positionText.setText(item.getSize().toString());

            // update investment sequence
            holder.investSeqText.setText(item.getLotSize()
                .toString());

            // update status
            holder.statusText.setText(getStatusText(entry));

            // processed date
            Timestamp processedDate = entry
                .getTimestamp(AppContext.getServerConfig()
                    .isCombinedSLTPOrder());
            // Expiry is the trade's start time; the processed time depends on the
            // isCombinedSLTPOrder server flag passed to getTimestamp.
            Timestamp expiryDate = entry.getStartTime();
            holder.processedDateText
                .setText(processedDate != null ? DateFormats.dateTimeFormat
                    .format(processedDate) : null);
            holder.expiryDateText
                .setText(expiryDate != null ? DateFormats.dateTimeFormat
                    .format(expiryDate) : null);

            // target return
            holder.targetReturnText.setText(entry
                .getAdjustedStrike() != null ? DecimalUtil
                .formatPercent(entry.getAdjustedStrike(), item
                    .getPrecision(), true)
                : null);

            // investment amount
            holder.investAmountText.setText(entry.getInterest() != null ? DecimalUtil
                .truncate(entry.getInterest(), entry.getReturnRateDecimals())
                .toString() : null);

            // lower NTL
            holder.lowerNtlText.setText(entry.getDelta() != null ? DecimalUtil
                .truncate(entry.getDelta(), entry.getReturnRateDecimals())
                .toString() : null);

            // upper NTL
            holder.upperNtlText
                .setText(entry.getHedgeAmount() != null ? DecimalUtil
                    .truncate(entry.getHedgeAmount(), entry.getReturnRateDecimals())
                    .toString() : null);

            // show/hide Renew button
            if (!isAgent
                && !ServerConfig.getInstance()
                    .isShowConsolidatedPosition()
                && !hasDateFilter
                && item.isChecked()
                && !item.getPosition().isLimitOrder())
            {
                // Renew is offered only for a non-agent login in live, non-consolidated mode on a
                // checked item that is not a limit order; it opens OpenOrder with this position.
                holder.renewButton.setVisibility(View.VISIBLE);
                holder.renewButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openOrderDetail(item);
                    }
                });
            }
            else
            {
                holder.renewButton.setVisibility(View.GONE);
            }
        }

        /**
         * Fills an option-layout row with order id, status, side, tenor text, processed and expiry
         * times, strike truncated to return-rate decimals, payout rate as a percent, premium,
         * floating P/L and the translated delivery type.
         */
        private void bindOptionRow(RowViewHolder holder, final PositionItem item)
        {
            // handle option settlement
            final FxOptionTrade entry = item.getPosition();

            // update order id
            holder.orderText.setText(getOrderIdText(entry));

            // update status
            holder.statusText.setText(getStatusText(entry));

            // update lot size
            String lotSize = null;
            // Lot size is shown only when the trade's decimals value is 2 and an amount exists;
            // otherwise null clears any value a recycled option row still shows.
            if (entry.getDecimals().intValue() == 2
                && entry.getAmount() != null)
                lotSize = entry.getAmount().toString();
            holder.lotSizeText.setText(lotSize);

            // update direction
            holder.sideText.setText(getSideText(entry));

            // update time to maturity (tenor)
            holder.tenorText.setText(item.getDisplayText());

            // processed date
            Timestamp processedDate = entry
                .getTimestamp(AppContext.getServerConfig()
                    .isCombinedSLTPOrder());
            Timestamp expiryDate = entry.getStartTime();
            // Premium is drawn below only when present, colored like the floating P/L.
            BigDecimal premium = entry.getPremium();
            holder.processedDateText
                .setText(processedDate != null ? DateFormats.dateTimeFormat
                    .format(processedDate) : null);
            holder.expiryDateText
                .setText(expiryDate != null ? DateFormats.dateTimeFormat
                    .format(expiryDate) : null);

            // strike
            holder.strikeText
                .setText(entry.getStrikeValue() != null ? DecimalUtil
                    .truncate(entry.getStrikeValue(), entry.getReturnRateDecimals())
                    .toString() : null);

            // payout rate
            holder.payoutRateText.setText(entry.getAdjustedStrike() != null ? DecimalUtil
                .formatPercent(entry.getAdjustedStrike(), item
                    .getPrecision(), true)
                : null);

            // open premium
            if (premium != null)
                UiHelper.setColoredDecimal(
                    holder.openPremiumText,
                    premium,
                    AppContext.isPrimaryPartner() || AppContext.isSecondaryPartner() ? R.color.labelColor
                        : null,
                    null);

            // update PL display
            UiHelper.setColoredDecimal(
                holder.floatingPLText,
                item.getFloatingPL(),
                AppContext.isPrimaryPartner() || AppContext.isSecondaryPartner() ? R.color.labelColor
                    : null,
                null);

            // update delivery type text
            holder.deliveryTypeText
                .setText(translate(item.getTypeLabel()));

            // show/hide settle button, never for short binary
            if (!ServerConfig.getInstance().isShowConsolidatedPosition()
                && !hasDateFilter
                && item.getPosition().getDecimals().intValue() != 12
                && !item.getPosition().isLimitOrder())
            {
                // Settle opens the close screen chosen in openSettleScreen; it is shown only in
                // live, non-consolidated mode for trades whose decimals value is not 12 and that
                // are not limit orders.
                holder.settleButton
                    .setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            openSettleScreen(item);
                        }
                    });
                holder.settleButton.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.settleButton.setVisibility(View.GONE);
            }
        }

        /**
         * Fills a CFD or binary row. Floating P/L comes from the snapshot trade's rate in date
         * mode and from the data manager's live balance for the trade id otherwise, scaled in both
         * cases to the agent info decimals.
         */
        private void bindOpenRow(RowViewHolder holder, final PositionItem item)
        {
            // handle order detail
            final FxOptionTrade entry = item.getPosition();

            // update order price
            BigDecimal orderPrice = DisplayFormat.scaleOrNull(
                entry.getBaseAmount(),
                item.getPrecision());

            // pending orders show the adjustment amount instead
            if (item.getPosition().isLimitOrder())
            {
                orderPrice = DisplayFormat
                    .scaleOrNull(entry.getAdjustment(),
                        item.getPrecision());
            }

            // A null price, as when the base or adjustment amount is missing, shows translated
            // N/A.
            holder.priceText
                .setText(orderPrice == null ? translate("N/A")
                    : orderPrice.toString());

            // update floating pl
            BigDecimal floatingPL = DisplayFormat
                .scaleOrNull(
                    hasDateFilter ? entry.getRate()
                        : dataManager.getBalanceFor(entry
                            .getTradeId().longValue()),
                    dataManager.getAgentInfo()
                        .getDecimals());

            // update order id
            holder.orderText.setText(getOrderIdText(entry));

            // update direction
            holder.sideText.setText(translate(getSideText(entry)));

            // update size
            holder.sizeText.setText(entry.getAmount().toString());

            // For primary or secondary partners the labelColor resource is passed to UiHelper,
            // otherwise null.
            UiHelper.setColoredDecimal(
                holder.floatingPLText,
                floatingPL,
                AppContext.isPrimaryPartner() || AppContext.isSecondaryPartner() ? R.color.labelColor
                    : null,
                null);

            // handle settle button
            holder.settleButton
                .setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openSettleScreen(item);
                    }
                });

            // show/hide settle button
            if (!ServerConfig.getInstance().isShowConsolidatedPosition()
                && !hasDateFilter
                && !item.getPosition().isLimitOrder())
            {
                // Settle stays hidden in consolidated or date-filter mode and for limit orders;
                // the listener above is attached regardless, so only visibility gates it.
                holder.settleButton.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.settleButton.setVisibility(View.GONE);
            }
        }

        /**
         * Limit orders show N/A; other trades show getCurrencyCode as the id, or N/A when it is
         * null.
         */
        private String getOrderIdText(FxOptionTrade entry)
        {
            if (entry.isLimitOrder())
                return translate("N/A");

            Integer orderId = entry.getCurrencyCode();
            return orderId == null ? translate("N/A") : Integer
                .toString(orderId.intValue());
        }

        /**
         * Builds text such as Open Buy or Settle Sell plus an option type. The prefix is added for
         * unsettled trades and for settled ones whose decimals is 8, or 2 with sell count 8; it
         * reads Open for fxo, fxoAlt or limit trades, else Settle. Style 1 gives Sell, anything
         * else Buy. The option type is appended whenever decimals is 8 or 12, or 2 with sell count
         * 8. Example: a settled trade with decimals 12 and style 1 reads Sell followed by its
         * translated option type.
         */
        private String getSideText(FxOptionTrade entry)
        {
            StringBuilder side = new StringBuilder();
            // open/settle prefix for non-option orders and for
            // option-like order types
            if (!entry.isSettled()
                || (entry.getDecimals() != null && ((entry
                    .getSellCount() == 8 && entry
                    .getDecimals().intValue() == 2) || entry
                    .getDecimals().intValue() == 8)))
            {
                // open, pending, settled = Open
                // otherwise = Settle
                if (entry.isFxo() || entry.isLimitOrder()
                    || entry.isFxoAlt())
                    side.append(translate("Open") + " ");
                else
                    side.append(translate("Settle") + " ");
            }
            // buy sell
            side.append(entry.getStyle().intValue() == 1
                ? translate("Sell") : translate("Buy"));

            // option type text for option, binary and PRI
            if (entry.getDecimals() != null
                && ((entry.getSellCount() == 8 && entry
                    .getDecimals().intValue() == 2)
                    || entry.getDecimals().intValue() == 8 || entry
                    .getDecimals().intValue() == 12))
                side.append(" "
                    + translate(entry.getOptionType()));

            return side.toString();
        }

        /**
         * For fxo and fxoAlt trades the status comes from OrderStatus2 looked up by the trade's
         * precision, and null is returned when decimals or that lookup is missing; other trades
         * use their own status text. The chosen label is localized at the end.
         */
        public String getStatusText(FxOptionTrade entry)
        {
            String status = null;

            // open, settled = status (processing or effective)
            if (entry.isFxo() || entry.isFxoAlt())
            {
                if (entry.getDecimals() == null)
                    return null;

                OrderStatus2 status2 = OrderStatus2.fromCode(entry
                    .getPrecision());
                if (status2 == null)
                    return null;

                // For decimals 12 the label becomes Processing when an effective trade's start
                // time is already behind the server time, or when a non-effective trade has a
                // positive amount. Example: effective with start 10:00 and server time 10:05 gives
                // Processing; the same trade at 09:55 keeps its effective label.
                if (entry.getDecimals().intValue() == 12)
                {
                    if (status2.getCode() == OrderStatus2.effective
                        .getCode()
                        && dataManager.getServerTime().compareTo(
                            entry.getStartTime()) > 0)
                    {
                        // Returned already localized, so it skips the final lookup.
                        return Localizer
                            .lookup("Processing");
                    }
                    else if (entry.getAmount() != null
                        && entry.getAmount().compareTo(
                            new BigDecimal("0")) > 0)
                    {
                        if (status2.getCode() != OrderStatus2.effective
                            .getCode())
                        {
                            return Localizer
                                .lookup("Processing");
                        }
                    }
                }
                status = status2.getLabel();
            }
            else
            {
                // pending, effective, cancel
                status = entry.getStatusText();
            }

            return Localizer.lookup(status);
        }
    }

    /**
     * Groups the open orders into settlement keys with OrderCalculator and keeps, in the session's
     * client order, each client that has ids. Returns false and clears the map when there are no
     * groups or no clients; otherwise returns true, however many clients matched.
     */
    private boolean buildAgentHedgeOrders(List<OrderDetail> pos)
    {
        Map<String, List<Integer>> settlePositions = OrderCalculator.groupSettlementKeys(pos);

        if (settlePositions.size() == 0)
        {
            agentHedgeOrders = null;
            return false;
        }

        // get the list of clients
        List<String> clientCodes = appContext.getSession().getColumnNames();
        if (clientCodes == null || clientCodes.size() == 0)
        {
            agentHedgeOrders = null;
            return false;
        }

        // build the map
        agentHedgeOrders = new LinkedHashMap<String, List<Integer>>(
            clientCodes.size());
        // Clients without an entry are left out of the map rather than mapped to an empty list.
        for (final String clientCode : clientCodes)
        {
            // if entry with client code exist
            List<Integer> ids = settlePositions
                .get(clientCode);
            if (ids == null)
            {
                continue;
            }

            // dedup
            Set<Integer> dedup = new LinkedHashSet<Integer>(ids);
            // Dedup keeps first-seen order, e.g., [5, 3, 5, 7] becomes [5, 3, 7]; the grouped list
            // is rewritten in place and that same list object goes into the map.
            ids.clear();
            ids.addAll(dedup);

            // add to map
            agentHedgeOrders.put(clientCode, ids);
        }

        return true;
    }

    /**
     * Client variant: only the group keyed by the login name is used, deduplicated in place like
     * the agent lists; with no groups at all the list is set to null and false is returned.
     */
    private boolean buildClientHedgeOrders(List<OrderDetail> pos)
    {
        Map<String, List<Integer>> settlePositions = OrderCalculator.groupSettlementKeys(pos);

        if (settlePositions.size() == 0)
        {
            clientHedgeOrders = null;
            return false;
        }

        List<Integer> ids = settlePositions.get(appContext
            .getLoginInfo().getName());

        // dedup
        Set<Integer> dedup = new LinkedHashSet<Integer>(ids);
        ids.clear();
        ids.addAll(dedup);

        // update flag
        clientHedgeOrders = ids;

        return true;
    }

    /**
     * Applies the spinner's current choice: stores its code, toggles the full-record button and
     * reloads the list either from the live data manager or from the snapshot for the client and
     * date.
     */
    private void onOrderTypeSelected()
    {
        // update order type
        OrderTypeItem selected = (OrderTypeItem) orderTypeSpinner.getSelectedItem();
        // With no selection the screen is left unchanged.
        if (selected == null)
            return;
        selectedOrderType = selected.getCode();

        // show/hide full record button for PRI
        new ProgressTask()
        {
            // The empty background step only serves to run onPostExecute on the UI thread, where
            // the button visibility is set.
            @Override
            protected StatusResult doInBackground(Void... params)
            {
                return null;
            }

            @Override
            protected void onPostExecute(StatusResult result)
            {
                // show/hide full record button for PRI
                if (selectedOrderType == 11)
                    fullRecordButton.setVisibility(View.VISIBLE);
                else
                    fullRecordButton.setVisibility(View.GONE);
            }

        }.execute();

        // show progress
        showProgress = true;

        // update order list
        if (!hasDateFilter)
            new ProgressTask()
        {
            @Override
            protected StatusResult doInBackground(Void... params)
            {
                try
                {
                    // Passing null makes each update method fetch its own trades from the data
                    // manager and rebuild from scratch; failures are swallowed so the dialog still
                    // closes in onPostExecute.
                    if (selectedOrderType == 101)
                        updateCfdOrders(true, null);
                    else if (selectedOrderType == 11)
                        updatePriOrders(true, null);
                    else
                        updateOptionOrders(true, null);
                }
                catch (Throwable t)
                {
                    // ignore exception
                }
                return null;
            }

            @Override
            protected void onPostExecute(StatusResult result)
            {
                // The dialog closes before updateHedgeState, which re-sorts and redraws the list
                // and, for CFD, sets the hedge button.
                dismissProgress();

                // update state of the hedge button
                updateHedgeState();
            }

            @Override
            protected void onCancelled()
            {
                dismissProgress();
            }

            @Override
            protected void onPreExecute()
            {
                // Shown on the tab parent activity; cancelling the dialog cancels this task, which
                // then ends in onCancelled and dismisses it.
                showProgress(
                    getParent(),
                    null,
                    null,
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(
                            DialogInterface dialog)
                        {
                            cancel(true);
                        }
                    });
            }
        }.execute();
        // get open position historical list for specified date and client
        else
            new LoadOpenPositionTask().execute();
    }

    /**
     * Fetches the historical open-position record for clientCode on openPositionDate in the
     * background, then on the UI thread filters it and passes it to the update method for the
     * selected type. A failure is kept in error and shown through the tab parent.
     */
    private class LoadOpenPositionTask extends ProgressTask
    {
        private Throwable error = null;

        @Override
        protected StatusResult doInBackground(Void... params)
        {
            StatusResult result = null;

            try
            {
                // The date reaches the session as a Date of the same instant, built through a
                // Calendar.
                Calendar updateDate = Calendar.getInstance();
                updateDate.setTimeInMillis(openPositionDate
                    .getTime());
                result = appContext
                    .getSession()
                    .getOpenPositionRecord(
                        clientCode,
                        updateDate.getTime());
            }
            catch (Throwable t)
            {
                error = t;
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(StatusResult result)
        {
            // After a failure result is null, so the list is left as it was.
            if (error != null)
            {
                Log.e("OpenPosition",
                    "Error in getOpenPositionRecord", error);
                showError(error, parentActivity);
            }

            if (result != null)
            {
                List<TradeRecord> orders = null;

                // CFD snapshots are filtered with type -1 and the first flag set; other types pass
                // selectedOrderType with every flag off.
                if (selectedOrderType == 101)
                {
                    // filter
                    orders = (List<TradeRecord>) result.getPayload();
                    orders = OrderListUtil.filterTodayOrders(
                        orders,
                        true,
                        false,
                        false,
                        -1,
                        false);
                    updateCfdOrders(true, orders);
                }
                else
                {
                    // filter
                    orders = (List<TradeRecord>) result.getPayload();
                    orders = OrderListUtil
                        .filterTodayOrders(
                            orders,
                            false,
                            false,
                            false,
                            selectedOrderType,
                            false);

                    // check whether is PRI or open position
                    if (selectedOrderType == 11)
                    {
                        // dedupe if not show full record
                        if (!showFullRecord)
                            orders = dedupeByProductKey(orders);
                        // The deduped or full list goes to updatePriOrders with rebuild on, so
                        // headers are regenerated.
                        updatePriOrders(true, orders);
                    }
                    else
                        updateOptionOrders(true, orders);
                }

                // update state of the hedge button
                updateHedgeState();
            }
        }
    }

    /**
     * Either rebuilds orderItems from the given trades, or from the data manager's trades of the
     * selected type when none are given, or, with updateAll false, refreshes matching existing
     * items in place. Any exception is swallowed after clearing loadingOption.
     */
    private void updateOptionOrders(boolean updateAll,
        List<TradeRecord> orders)
    {
        try
        {
            if (!loadingOption)
            {
                loadingOption = true;
                if (orders == null)
                    orders = dataManager
                        .getTradesByType(selectedOrderType);

                if (updateAll)
                {
                    ArrayList<ListEntry> tempItems = new ArrayList<ListEntry>();

                    for (int i = 0, n = orders.size(); i < n; i++)
                    {
                        // skip if not option
                        TradeRecord order = orders.get(i);
                        // Only settled trades belong to the option-style list.
                        if (!order.isSettled())
                            continue;

                        // check orderType (Open / Settled / Pending)
                        boolean isOpenType = (order
                            .isFxo()
                            || order.isFxoAlt() ||
                            (order.isLimitOrder() && AppContext
                                .getServerConfig()
                                .isShowConsolidatedPosition()));

                        // check if filterId is not null and
                        // contains a different account
                        if (isOpenType
                            && (filterId == null || order
                                .getBookId() == filterId
                                .intValue()))
                        {
                            // add to list
                            PositionItem item = new PositionItem(
                                orders.get(i), i, dataManager, isAgent);

                            // keep only the selected order type
                            if (order.getOptionType2()
                                .intValue() == selectedOrderType)
                            {
                                // Kept only when the trade is open (fxo, fxoAlt, or a limit order
                                // in consolidated mode), passes filterId and has option type equal
                                // to the selected code; the item records i, its index in the
                                // source list, not its index in tempItems.
                                tempItems.add(item);
                            }
                        }
                    }

                    // set order items
                    setOrderItems(tempItems);
                }
                else
                {
                    // Incremental path: each trade updates the first item whose status code equals
                    // its book id or whose trade type code equals its sequence; trades without a
                    // match are ignored and no item is added or removed.
                    ArrayList<ListEntry> positions = orderItems;
                    for (TradeRecord order : orders)
                    {
                        for (int i = 0, n = positions.size(); i < n; ++i)
                        {
                            PositionItem position = (PositionItem) positions
                                .get(i);

                            if ((position.getStatusCode() != null
                                && order.getBookId() != null && (position
                                .getStatusCode()
                                .compareTo(order.getBookId()) == 0))
                                || (position.getTradeTypeCode() != null
                                    && order.getSequence() != null && (position
                                    .getTradeTypeCode()
                                    .compareTo(order
                                        .getSequence()) == 0)))
                            {
                                // Only the first matching item is updated; the break moves on to
                                // the next trade.
                                position
                                    .update(
                                        order,
                                        positions.indexOf(position));
                                break;
                            }
                        }
                    }
                }
            }

            loadingOption = false;
        }
        catch (Exception e)
        {
            loadingOption = false;
        }
    }

    /**
     * Rebuilds the CFD list from the given trades, or the data manager's open trades when null,
     * keeping open types only; with buildNew false it updates matching items in place instead.
     * Exceptions are swallowed after clearing loadingCfd.
     */
    private void updateCfdOrders(boolean buildNew,
        List<TradeRecord> cfdOrders)
    {
        try
        {
            if (!loadingCfd)
            {
                loadingCfd = true;
                if (cfdOrders == null)
                    cfdOrders = dataManager.getOpenTrades();

                if (buildNew)
                {
                    ArrayList<ListEntry> tempItems = new ArrayList<ListEntry>();

                    { // scope
                        for (int i = 0, n = cfdOrders.size(); i < n; ++i)
                        {
                            // skip if not open or settled type
                            TradeRecord cfdOrder = cfdOrders.get(i);
                            // Consolidated mode adds limit orders to the fxo and fxoAlt trades;
                            // everything else is skipped.
                            if (!(cfdOrder.isFxo()
                                || cfdOrder.isFxoAlt() ||
                                (cfdOrder.isLimitOrder() && AppContext
                                    .getServerConfig()
                                    .isShowConsolidatedPosition())))
                                continue;

                            // add to list
                            PositionItem item = new PositionItem(
                                cfdOrder, i, dataManager, isAgent);
                            tempItems.add(item);
                        }
                    }

                    // set order items
                    setOrderItems(tempItems);
                }
                else
                {
                    // Each incoming trade is compared with existing items by the first rule below
                    // whose kinds fit both, and the first matching item is updated.
                    ArrayList<ListEntry> positions = orderItems;
                    for (TradeRecord order : cfdOrders)
                    {
                        for (int i = 0, n = positions.size(); i < n; ++i)
                        {
                            PositionItem position = (PositionItem) positions
                                .get(i);

                            boolean settled = false;

                            // Two limit orders match on display quantity versus secondary id
                            // alone, without comparing ids.
                            if (position.getPosition().isLimitOrder()
                                && order.isLimitOrder())
                            {
                                if (position
                                    .getDisplayQuantity() == order
                                    .getSecondaryId())
                                {
                                    settled = true;
                                }
                            }
                            else if (position.getPosition()
                                .isLimitSwap()
                                && order.isLimitSwap())
                            {
                                // Two limit swaps need both the same id and display quantity equal
                                // to the trade's side.
                                if (position.getId() == order
                                    .getTradeId().longValue()
                                    && position
                                        .getDisplayQuantity() == order
                                        .getSide())

                                {
                                    settled = true;
                                }
                            }
                            else if (position.getPosition()
                                .isFxoAlt()
                                && order.isFxoAlt())
                            {

                                // Because this branch comes before the general one, two fxoAlt
                                // trades must also agree on side, not only on id.
                                if (position.getId() == order
                                    .getTradeId().longValue()
                                    && position
                                        .getDisplayQuantity() == order
                                        .getSide())
                                    settled = true;
                            }
                            else if ((position.getPosition()
                                .isLimitOrder() ||
                                position.getPosition()
                                    .isFxo() || position
                                .getPosition()
                                .isFxoAlt())
                                && (order.isLimitOrder()
                                    || order.isFxo() || order
                                    .isFxoAlt()))
                            {
                                // Mixed pairs of limit, fxo and fxoAlt trades, e.g., an fxo item
                                // and an fxoAlt trade, match on id alone.
                                if (position.getId() == order
                                    .getTradeId().longValue())
                                    settled = true;
                            }
                            else if ((position
                                .getPosition()
                                .isSwap() || position
                                .getPosition()
                                .isSwapAlt())
                                && (order.isSwap() || order
                                    .isSwapAlt()))
                            {
                                // Swaps of either kind match on id plus multiplier versus product
                                // type.
                                if (position.getId() == order
                                    .getTradeId().longValue()
                                    && position
                                        .getMultiplier() == order
                                        .getProductType())
                                {
                                    settled = true;
                                }
                            }

                            // Unmatched trades are dropped; this path never adds or removes rows.
                            if (settled)
                            {
                                // update order item
                                position
                                    .update(
                                        order,
                                        positions.indexOf(position));
                                // break out of order items
                                break;
                            }
                        }
                    }
                }
            }
            loadingCfd = false;
        }
        catch (Exception e)
        {
            loadingCfd = false;
        }
    }

    /**
     * Rebuilds the PRI list as header and row pairs, either one row per size or, with
     * showFullRecord, every open PRI trade grouped by description; with buildNew false it updates
     * matching items in place. Exceptions are swallowed after clearing loadingPri.
     */
    private void updatePriOrders(boolean buildNew,
        List<TradeRecord> priOrders)
    {
        try
        {
            if (!loadingPri)
            {
                loadingPri = true;
                if (priOrders == null)
                {
                    // check whether to show full list or
                    // dedupe
                    priOrders = dataManager
                        .getTradesByType(11);

                    // Given lists are used as they arrive; only the self-fetched list is deduped
                    // here.
                    if (!showFullRecord)
                        priOrders = dedupeByProductKey(priOrders);
                }

                if (buildNew)
                {
                    // sort order list
                    Collections.sort(priOrders, orderComparator);

                    // Sorting first fixes which trade is met first, which decides ties in the size
                    // map and the order of groups and rows below.
                    ArrayList<ListEntry> tempItems = new ArrayList<ListEntry>();

                    // check to see whether is show full
                    // record
                    if (!showFullRecord)
                    {
                        // One item per size; LinkedHashMap keeps each size at the place it was
                        // first seen even when its item is replaced, and each kept item is later
                        // written as a HeaderItem with its description followed by the item.
                        Map<Object, PositionItem> currentMap = new LinkedHashMap<Object, PositionItem>();

                        // dedupe + build list
                        List<Object> currentSize = new ArrayList<Object>();
                        for (int i = 0, n = priOrders.size(); i < n; ++i)
                        {
                            // skip if not pri
                            TradeRecord priOrder = priOrders
                                .get(i);
                            // Only adjusted trades are PRI.
                            if (!priOrder.isAdjusted())
                                continue;

                            // check to see whether is
                            // open/settled or pending
                            boolean isOpenType = priOrder
                                .isFxo()
                                || priOrder.isFxoAlt() ||
                                (priOrder.isLimitOrder() && AppContext
                                    .getServerConfig()
                                    .isShowConsolidatedPosition());

                            // Open types here include limit orders in consolidated mode, unlike
                            // the full-record path.
                            if (isOpenType && (filterId == null ||
                                priOrder.getBookId() == filterId
                                    .intValue()))
                            {
                                PositionItem item = new PositionItem(
                                    priOrders.get(i),
                                    i,
                                    dataManager,
                                    isAgent);

                                // sync sizes for header
                                if (!currentSize.contains(item
                                    .getSize()))
                                {
                                    currentSize
                                        .add(item
                                            .getSize());
                                }

                                // dedupe: check if
                                // current size exists
                                if (currentMap
                                    .keySet()
                                    .contains(
                                        item
                                            .getSize()))
                                {
                                    // get the existing
                                    // item
                                    PositionItem existingSize = currentMap
                                        .get(item
                                            .getSize());

                                    // no existing
                                    // item, skip
                                    if (existingSize == null)
                                        continue;

                                    // keep the item
                                    // with the larger
                                    // lot size
                                    if (item
                                        .getLotSize()
                                        .compareTo(
                                            existingSize
                                                .getLotSize()) <= 0)
                                        continue;

                                    // A later item replaces the kept one only with a strictly
                                    // larger lot size; equal lot sizes keep the earlier one.
                                    // Example: size A lot 3, size A lot 5, size B lot 2 keeps A
                                    // lot 5 and B lot 2, in that order.
                                    currentMap
                                        .put(
                                            item
                                                .getSize(),
                                            item);
                                }
                                else
                                {
                                    // add to map
                                    currentMap
                                        .put(
                                            item
                                                .getSize(),
                                            item);
                                }
                            }
                        }

                        // insert header + row
                        for (PositionItem entryItem : currentMap
                            .values())
                        {
                            // insert header
                            tempItems.add(new HeaderItem(
                                entryItem
                                    .getDescription()));
                            // insert row
                            tempItems.add(entryItem);
                        }
                    }
                    else
                    {
                        // Full-record path: open trades grouped by description in first-seen
                        // order; each group becomes one HeaderItem followed by all its rows in
                        // sorted order.
                        Map<String, List<PositionItem>> currentMap = new LinkedHashMap<String, List<PositionItem>>();

                        // build list
                        for (int i = 0, n = priOrders.size(); i < n; ++i)
                        {
                            // skip if not pri
                            TradeRecord priOrder = priOrders
                                .get(i);
                            if (!priOrder.isAdjusted())
                                continue;

                            // check to see whether is
                            // open/settled type
                            boolean isOpenType = priOrder
                                .isFxo()
                                || priOrder.isFxoAlt();

                            if (isOpenType
                                && (filterId == null || priOrder
                                    .getBookId() == filterId
                                    .intValue()))
                            {
                                PositionItem item = new PositionItem(
                                    priOrders.get(i),
                                    i,
                                    dataManager,
                                    isAgent);

                                // group by description
                                List<PositionItem> positionItemList = currentMap
                                    .get(item
                                        .getDescription());
                                // The first trade of a description creates its group.
                                if (positionItemList == null)
                                {
                                    positionItemList = new ArrayList<PositionItem>();
                                    currentMap
                                        .put(
                                            item
                                                .getDescription(),
                                            positionItemList);
                                }

                                // add to list
                                positionItemList
                                    .add(item);
                            }
                        }

                        // insert header + row
                        for (String key : currentMap
                            .keySet())
                        {
                            // add header
                            tempItems
                                .add(new HeaderItem(key));
                            // add row
                            for (PositionItem entryItem : currentMap
                                .get(key))
                            {
                                tempItems
                                    .add(entryItem);
                            }
                        }
                    }

                    // set order items
                    setOrderItems(tempItems);
                }
                else
                {
                    // Incremental path skips HeaderItem entries, then matches on book id or
                    // sequence like updateOptionOrders.
                    ArrayList<ListEntry> positions = orderItems;
                    for (TradeRecord order : priOrders)
                    {
                        for (int i = 0, n = positions.size(); i < n; ++i)
                        {
                            // skip non position items
                            if (!(positions.get(i) instanceof PositionItem))
                                continue;

                            PositionItem position = (PositionItem) positions
                                .get(i);

                            if ((position.getStatusCode() != null
                                && order.getBookId() != null && (position
                                .getStatusCode()
                                .compareTo(order.getBookId()) == 0))
                                || (position.getTradeTypeCode() != null
                                    && order.getSequence() != null && (position
                                    .getTradeTypeCode()
                                    .compareTo(order
                                        .getSequence()) == 0)))
                            {
                                // update order item
                                position
                                    .update(
                                        order,
                                        positions.indexOf(position));
                                // break out of
                                // positions
                                break;
                            }
                        }
                    }
                }
            }
            loadingPri = false;
        }
        catch (Exception e)
        {
            loadingPri = false;
        }
    }

    /**
     * Runs on the main thread from handler: fetches trades of the selected type, keeps the open
     * ones and passes them to the matching update method. A rebuild is requested whenever
     * List.equals finds the filtered trades and orderItems different; two empty lists compare
     * equal, so the in-place path then runs over nothing.
     */
    private void refreshOrders()
    {
        switch (selectedOrderType)
        {
        case 101:
            {
                List<TradeRecord> cfds = dataManager
                    .getOpenTrades();
                cfds = filterActiveOrders(cfds);
                updateCfdOrders(!cfds.equals(orderItems),
                    cfds);
                break;
            }

        case 11:
            {
                List<TradeRecord> pris = dataManager
                    .getTradesByType(selectedOrderType);
                pris = filterActiveOrders(pris);
                updatePriOrders(!pris.equals(orderItems),
                    pris);
                break;
            }

        default:
            {
                List<TradeRecord> options = dataManager
                    .getTradesByType(selectedOrderType);
                options = filterActiveOrders(options);
                updateOptionOrders(!options.equals(orderItems),
                    options);
            }
        }

        // show/hide progress dialog
        if (showProgress)
        {
            // The background step is empty because the update already ran; the task only frames
            // updateHedgeState and the redraw with the progress dialog a user-started refresh asks
            // for.
            new ProgressTask()
            {
                @Override
                protected StatusResult doInBackground(Void... params)
                {
                    // order list already updated above
                    return null;
                }

                @Override
                protected void onPostExecute(StatusResult result)
                {
                    // update state of the hedge button
                    updateHedgeState();
                    dismissProgress();
                }

                @Override
                protected void onCancelled()
                {
                    dismissProgress();
                }

                @Override
                protected void onPreExecute()
                {
                    showProgress(
                        getParent(),
                        null,
                        null,
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(
                                DialogInterface dialog)
                            {
                                cancel(true);
                            }
                        });
                }
            }.execute();
        }
        else
        {
            // update state of the hedge button
            updateHedgeState();
        }
    }

    /**
     * Returns a new list of trades that are fxo, fxoAlt, or limit orders in consolidated mode, in
     * input order; null input gives an empty list.
     */
    private List<TradeRecord> filterActiveOrders(
        List<TradeRecord> orders)
    {
        List<TradeRecord> activeOrders = new ArrayList<TradeRecord>();
        if (orders != null)
        {
            for (int i = 0; i < orders.size(); i++)
            {
                if (orders.get(i).isFxo()
                    || orders.get(i).isFxoAlt()
                    || (orders.get(i).isLimitOrder() && AppContext
                        .getServerConfig()
                        .isShowConsolidatedPosition()))
                {
                    activeOrders.add(orders.get(i));
                }
            }
        }
        return activeOrders;
    }

    /**
     * Keeps one trade per invest id, the one with the highest invest sequence, at the slot where
     * that id first appeared; equal sequences keep the earlier one. Example: (7, seq 1), (9, seq
     * 1), (7, seq 3) becomes (7, seq 3), (9, seq 1). Null input gives an empty list.
     */
    private List<TradeRecord> dedupeByProductKey(
        List<TradeRecord> orders)
    {
        List<TradeRecord> dedupedOrders = new ArrayList<TradeRecord>();
        if (orders != null)
        {
            for (int i = 0; i < orders.size(); i++)
            {
                TradeRecord order = orders.get(i);

                // check against existing, is dupe?
                boolean found = false;
                for (int j = 0; j < dedupedOrders.size(); j++)
                {
                    TradeRecord dedupedOrder = dedupedOrders.get(j);
                    if (dedupedOrder.getInvestId() == order.getInvestId())
                    {
                        found = true;
                        // keep the newer version
                        if (order.getInvestSeq() > dedupedOrder.getInvestSeq())
                            dedupedOrders.set(j, order);
                        break;
                    }
                }

                if (!found)
                    dedupedOrders.add(order);
            }
        }

        return dedupedOrders;
    }

    /**
     * Sorts orderItems in place with the shared comparator on the calling thread, then has the
     * adapter redraw on the UI thread; PRI lists are left unsorted because sorting would pull rows
     * away from the HeaderItem placed before each.
     */
    private void notifyListChanged()
    {
        // do not sort PRI list
        if (selectedOrderType != 11)
            Collections.sort((List) orderItems, sortComparator);

        // refresh list view
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((OpenPositionAdapter) getListAdapter())
                    .notifyDataSetChanged();

                // control emptyText visibility once an order
                // type is selected
                if (selectedOrderType != -1)
                {
                    // show/hide empty message
                    emptyText.setVisibility(getListAdapter()
                        .isEmpty()
                        ? View.VISIBLE
                        : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Recomputes whether hedge settlement is possible, which only the CFD type (101) can enable;
     * for other types the flag is false and the button keeps its last state. It always ends with
     * notifyListChanged, which callers rely on for the redraw.
     */
    private void updateHedgeState()
    {
        // update hedge settle state
        hedgeSettleEnabled = false;
        if (selectedOrderType == 101)
        {
            List<OrderDetail> hedgePositions = dataManager
                .getOpenOrdersCopy();
            // A null copy of the open orders leaves the flag false.
            if (hedgePositions != null)
            {
                hedgeSettleEnabled = isAgent
                    ? buildAgentHedgeOrders(hedgePositions)
                    : buildClientHedgeOrders(hedgePositions);
            }

            // enable/disable button
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    hedgeSettleButton
                        .setEnabled(hedgeSettleEnabled);
                }
            });
        }

        // update list display
        notifyListChanged();
    }

    /**
     * Called by OrderProductTypeSetupTask with the loaded types; builds the spinner into
     * productTypeLayout and wires selection changes to onOrderTypeSelected.
     */
    final void setupOrderTypeSpinner(Context context,
        List<OrderTypeItem> types)
    {
        if (types == null)
            return;

        // setup spinner
        orderTypeSpinner = UiHelper.createSpinner(context,
            types);

        // localization
        orderTypeSpinner
            .setPrompt(translate("Val_Select_Order_Type"));

        // add to layout
        productTypeLayout.addView(orderTypeSpinner);

        // hide order type spinner if only 1 position type to
        // render
        if (types.size() <= 1 || hasDateFilter)
        {
            // With zero or one type there is nothing to pick, so the spinner is hidden and the
            // selection is handled directly; in date mode the hidden control bar keeps the
            // spinner from reporting one, so its first type is applied the same way.
            orderTypeSpinner.setVisibility(View.GONE);
            onOrderTypeSelected();
        }
        orderTypeSpinner
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(
                    AdapterView<?> parent, View view,
                    int position, long id)
                {
                    onOrderTypeSelected();
                }

                public void onNothingSelected(
                    AdapterView<?> parent)
                {
                    // do nothing
                }
            });
    }

    /**
     * Settled (option-style) positions go to FXOrderCloseGenOption, others to SettleOrder; both
     * receive the position under the same extra key and open inside the tab group by class name.
     */
    private void openSettleScreen(PositionItem item)
    {
        // create intent
        Intent intent = null;

        // option
        if (item.getPosition().isSettled())
            intent = new Intent(this, FXOrderCloseGenOption.class);
        // cfd/binary
        else
            intent = new Intent(this, SettleOrder.class);

        intent.putExtra("com.zalrilio.FXOrderConsolidate", item.getPosition());
        parentActivity.launchActivity(intent.getComponent()
            .getClassName(), intent);
    }

    /**
     * Opens PositionDetail inside the tab group with the same position extra.
     */
    private void openPositionDetail(PositionItem item)
    {
        // create intent
        Intent intent = new Intent(this, PositionDetail.class);
        intent.putExtra("com.zalrilio.FXOrderConsolidate", item.getPosition());

        parentActivity.launchActivity(intent.getComponent()
            .getClassName(), intent);
    }

    /**
     * Used by the PRI Renew button; opens OpenOrder with the position.
     */
    private void openOrderDetail(PositionItem item)
    {
        // create intent
        Intent intent = new Intent(this,
            OpenOrder.class);

        intent.putExtra("com.zalrilio.FXOrderConsolidate", item.getPosition());
        parentActivity.launchActivity(intent.getComponent()
            .getClassName(), intent);
    }

    /**
     * Nothing is loaded before this task finishes; the list fills only after setupOrderTypeSpinner
     * leads to onOrderTypeSelected.
     */
    private void loadOrderTypes()
    {
        // the spinner is set up once the order types are loaded
        new OrderProductTypeSetupTask(this, getParent()).execute();
    }

    /**
     * Agents send the client-to-ids map and clients their id list, each under its own extra key;
     * both come from the last updateHedgeState.
     */
    private void openHedgeSettleScreen()
    {
        // create intent
        Intent intent = new Intent(parentActivity,
            HedgeSettleSelection.class);
        String attributeName = isAgent
            ? "com.zalrilio.AgentHedgeSettle"
            : "com.zalrilio.ClientHedgeSettle";
        Serializable attributeValue = isAgent
            ? (Serializable) agentHedgeOrders
            : (Serializable) clientHedgeOrders;
        intent.putExtra(attributeName, attributeValue);

        parentActivity.launchActivity(intent.getComponent()
            .getClassName(), intent);
    }

    /**
     * Swaps the content of the shared list on the UI thread; runOnUiThread runs it at once when
     * already there and posts it otherwise, as from a background load. The list is refilled rather
     * than reassigned because the adapter holds this object.
     */
    private void setOrderItems(final ArrayList<ListEntry> orderItems)
    {
        // refresh list view
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                OpenPosition.this.orderItems.clear();
                OpenPosition.this.orderItems.addAll(orderItems);
            }
        });
    }

    /**
     * Sets up views, the adapter and the live or date mode, then scans the products for the
     * available types before starting the asynchronous type load.
     */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // load layout XML
        setContentView(R.layout.open_position);

        // inject views
        bindViews();

        // translate labels
        translateViews(R.id.tvEmpty, R.id.btnHedgeSettle);

        // get parent
        parentActivity = (TabActivityGroup) getParent();

        // get app context
        appContext = getAppContext();

        // get data manager
        dataManager = appContext.getState();

        // get client code
        clientCode = getIntent().getStringExtra("com.zalrilio.sClientCode");

        // parse open position date if needed
        String dateText = getIntent().getStringExtra("com.zalrilio.openPositionDate");
        if (dateText != null)
        {
            SimpleDateFormat df = new SimpleDateFormat(
                "MM/dd/yyyy");
            try
            {
                // An unparsable date leaves openPositionDate null, which keeps the screen in live
                // mode.
                openPositionDate = df.parse(dateText);
            }
            catch (ParseException e)
            {
                openPositionDate = null;
            }
        }

        hasDateFilter = (clientCode != null && openPositionDate != null);

        // check agent login
        isAgent = appContext.getLoginInfo().getActive();

        // hide hedge settle for consolidate version
        if (ServerConfig.getInstance().isShowConsolidatedPosition())
            hedgeSettleButton.setVisibility(View.GONE);

        // create position adapter
        adapter = new OpenPositionAdapter(this);
        setListAdapter(adapter);

        // init sort mode
        sortComparator.setSortMode(PositionSorter.SortMode.DATE);

        // init button view
        fullRecordButton.setText(translate("Show Full Record"));
        // The sort button starts labelled for product sort with PRODUCT as its tag, matching the
        // DATE mode set just above; in date mode the control bar is hidden instead.
        if (!hasDateFilter)
        {
            sortByButton.setText(translate("Sort by Product"));
            sortByButton.setTag(PositionSorter.SortMode.PRODUCT);
        }
        else
        {
            controlLayout.setVisibility(View.GONE);
        }

        // get product types for the order type list,
        // stop early once all types have been found
        List<ProductInfo> products = dataManager
            .getProducts();

        // Each type flag is checked only until first found, and the loop stops once all five are
        // true.
        for (int i = 0, n = products.size(); i < n; ++i)
        {
            ProductInfo product = products.get(i);

            // only authorized products
            boolean isAuthorized = dataManager
                .getClient()
                .isAgent();
            // When the data manager's client reports isAgent every product counts; otherwise only
            // products whose client code equals the login name.
            if (!isAuthorized
                && !product
                    .getClientCode()
                    .equals(appContext.getLoginInfo().getName()))
            {
                continue;
            }

            // each time when we go through the product list, we
            // check exactly what we have not found yet
            if (!hasPri)
                hasPri = dataManager.isProductAvailable(
                    product,
                    11);
            if (!hasShortBinary)
                hasShortBinary = dataManager.isProductAvailable(
                    product,
                    12);
            if (!hasLongBinary)
                hasLongBinary = dataManager.isProductAvailable(
                    product,
                    8);
            if (!hasOption)
                hasOption = dataManager.isProductAvailable(
                    product,
                    2);
            // CFD availability is a tradability test rather than a type code.
            if (!hasCfd)
                hasCfd = dataManager.isProductTradable(product);

            // everything found, stop iterating
            if (hasPri && hasShortBinary && hasLongBinary
                && hasOption && hasCfd)
                break;
        }

        // load order types
        loadOrderTypes();
    }

    /**
     * Live mode stops listening and polling while hidden; date mode never started either.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (!hasDateFilter)
        {
            // remove order listener
            dataManager.removeOrderListener(this);

            // stop updates
            dataManager.disablePolling();
        }
    }

    /**
     * Resets showProgress so the refresh it triggers runs without a dialog, re-registers the
     * listener and polling in live mode and queues a refresh through handler; invalidateViews
     * redraws rows in both modes.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // disable order refresh
        showProgress = false;

        if (!hasDateFilter)
        {
            // add order listener
            dataManager.addOrderListener(this);

            // start updates
            dataManager.enablePolling();

            // refresh order list
            handler.sendEmptyMessage(RefreshMessage.ORDER_LIST_CHANGE
                .ordinal());
        }

        // force list refresh
        getListView().invalidateViews();
    }

    /**
     * Toggles between the deduped and full PRI views and rebuilds from the data manager's PRI
     * trades.
     */
    public void btnPRIFullRecordShow_onClick(View view)
    {
        Button button = (Button) view;

        // toggle full record display
        if (!showFullRecord)
        {
            // update button text
            button.setText(translate("Hide Full Record"));

            // update flag
            showFullRecord = true;
        }
        else
        {
            // update button text
            button.setText(translate("Show Full Record"));

            // update flag
            showFullRecord = false;
        }

        // update PRI list
        updatePriOrders(true, null);
    }

    /**
     * Sends whatever hedge groups updateHedgeState last built.
     */
    public void btnHedgeSettle_onClick(View view)
    {
        // goto hedge settle
        openHedgeSettleScreen();
    }

    /**
     * The tag names the mode to apply now; after applying it the tag flips and the text names the
     * following mode. Trace: tag PRODUCT sorts by product, then text becomes Sort by Date and tag
     * DATE; the next click sorts by date and restores Sort by Product with tag PRODUCT.
     */
    public void btnSortBy_onClick(View view)
    {
        // update sort mode display
        Button button = (Button) view;

        // update sort mode
        sortComparator
            .setSortMode((PositionSorter.SortMode) button
                .getTag());

        // update list display
        notifyListChanged();

        // set next button state
        PositionSorter.SortMode nextMode = PositionSorter.SortMode.PRODUCT;
        if (button.getTag() == nextMode)
        {
            button.setText(translate("Sort by Date"));
            nextMode = PositionSorter.SortMode.DATE;
        }
        else
        {
            button.setText(translate("Sort by Product"));
        }
        button.setTag(nextMode);
    }

    /**
     * Marks the refresh as user-started so a progress dialog is shown; live mode goes through
     * handler, date mode reloads the snapshot.
     */
    public void ibtnRefresh_onClick(View view)
    {
        // update flag
        showProgress = true;

        if (!hasDateFilter)
            // refresh data manually
            handler.sendEmptyMessage(RefreshMessage.ORDER_LIST_CHANGE
                .ordinal());
        else
            new LoadOpenPositionTask().execute();
    }

    /**
     * Data-manager callbacks clear showProgress so automatic refreshes stay silent, and queue the
     * refresh on handler rather than touching the list directly.
     */
    @Override
    public void onOrderListChange()
    {
        // reenable auto refresh
        showProgress = false;

        // handle order update
        handler.sendEmptyMessage(RefreshMessage.ORDER_LIST_CHANGE
            .ordinal());
    }

    /**
     * Required by DateRangeListener; date ranges do not affect this screen.
     */
    @Override
    public void onDateRangeChanged(Date fromDate, Date toDate)
    {
        // do nothing for open position
    }

    @Override
    public void onOrderPLChange()
    {
        // reenable auto refresh
        showProgress = false;

        // handle order update
        handler.sendEmptyMessage(RefreshMessage.ORDER_PL_CHANGE
            .ordinal());
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so it is bound
     * to the main thread's looper and refreshOrders runs there. Both message kinds lead to the
     * same full refresh.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            RefreshMessage refreshMsg = RefreshMessage
                .values()[msg.what];

            // handle message
            switch (refreshMsg)
            {
            case ORDER_LIST_CHANGE:
            case ORDER_PL_CHANGE:
                refreshOrders();
                break;
            }
        }

    };

    /**
     * Turns the availability flags into spinner entries in a fixed order, with the codes used
     * across this class (101, 11, 12, 8, 2), while a non-cancelable progress dialog is shown. As
     * an inner class it needs an enclosing OpenPosition; its own onPostExecute only hides the
     * dialog and reports errors, leaving the result to a subclass.
     */
    class OrderProductTypeInitTask extends
        AsyncTask<Void, Void, List<OrderTypeItem>>
    {
        private ProgressDialog progressDialog;

        private Throwable      initError;

        private final Context  context;

        public OrderProductTypeInitTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected List<OrderTypeItem> doInBackground(Void... params)
        {
            List<OrderTypeItem> types = new ArrayList<OrderTypeItem>();
            try
            {
                if (hasCfd)
                    types.add(new OrderTypeItem(101, Localizer.lookup("CFD-Tab")));
                if (hasPri)
                    types.add(new OrderTypeItem(11, Localizer.lookup("PRI")));
                if (hasShortBinary)
                    types.add(new OrderTypeItem(12, Localizer.lookup("Short Binary")));
                if (hasLongBinary)
                    types.add(new OrderTypeItem(8, Localizer.lookup("Long Binary")));
                if (hasOption)
                    types.add(new OrderTypeItem(2, Localizer.lookup("Option-Tab")));
                return types;
            }
            catch (Throwable t)
            {
                initError = t;
                return null;
            }
        }

        /**
         * RetryableException and UserException map to the network-failure text, ServiceException
         * to the system-busy text, anything else to a generic error.
         */
        public String getErrorText(Throwable t)
        {
            if (t instanceof RetryableException
                || t instanceof UserException)
                return Localizer.lookup("Network Failure");
            if (t instanceof ServiceException)
                return Localizer.lookup("Err_System_Busy");
            return Localizer.lookup("Error");
        }

        /**
         * Dismissal failures are only logged and the field is cleared either way, so a second call
         * does nothing.
         */
        public void hideProgressDialog()
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch (Throwable t)
                {
                    Log.e("OrderProductTypeInitTask",
                        "Failed to dismiss progress dialog", t);
                }
                progressDialog = null;
            }
        }

        /**
         * Runs before a subclass reads the result, so the dialog is gone before the spinner
         * appears; after an error the result is null.
         */
        @Override
        protected void onPostExecute(List<OrderTypeItem> result)
        {
            hideProgressDialog();
            if (initError != null)
            {
                Log.e("OrderProductTypeInitTask",
                    "Error in Short Term Init", initError);
                reportError(initError, context);
            }
        }

        public void showErrorDialog(String message, Context ctx)
        {
            try
            {
                new AlertDialog.Builder(ctx)
                    .setMessage(message)
                    .setTitle(Localizer.lookup("Error"))
                    .setNeutralButton(Localizer.lookup("OK"), null)
                    .show();
            }
            catch (Throwable t)
            {
                Log.e("OrderProductTypeInitTask",
                    "Failed to show error in a dialog", t);
            }
        }

        public void reportError(Throwable t, Context ctx)
        {
            showErrorDialog(getErrorText(t), ctx);
        }

        /**
         * A null message picks Waiting... for non-partners and Processing for primary or secondary
         * partners; the dialog is cancelable only when a listener is given.
         */
        public void showProgressDialog(Context ctx, String title,
            String message, DialogInterface.OnCancelListener listener)
        {
            progressDialog = new ProgressDialog(ctx);
            if (title != null)
                progressDialog.setTitle(title);

            if (message != null)
            {
                progressDialog.setMessage(message);
            }
            else
            {
                AppContext applicationContext = (AppContext) ctx
                    .getApplicationContext();
                if (!AppContext.isPrimaryPartner()
                    && !AppContext.isSecondaryPartner())
                    progressDialog.setMessage(Localizer.lookup("Waiting") + "...");
                else
                    progressDialog.setMessage(Localizer.lookup("Processing"));
            }

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(listener != null);
            if (listener != null)
                progressDialog.setOnCancelListener(listener);

            try
            {
                progressDialog.show();
            }
            catch (Throwable t)
            {
                Log.e("OrderProductTypeInitTask",
                    "Failed to show progress dialog", t);
            }
        }

        @Override
        protected void onPreExecute()
        {
            // No listener is passed, so the user cannot cancel the type load.
            showProgressDialog(context,
                Localizer.lookup("Order Type Init"), null, null);
        }
    }
}
