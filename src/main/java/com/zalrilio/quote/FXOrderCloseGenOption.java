/*
 * Lets the user settle an open option position, taken from the launching intent as a TradeRecord,
 * by submitting a settle request. onCreate fills the read-only fields, sets the lot-size spinner
 * limits and starts a one-second timer that redraws the current premium from the session balance.
 * The layout depends on getOptionType2(): type 8 asks for an investment amount, type 2 uses the
 * spinner. On submit the input is validated and a confirm dialog is shown. Confirming checks the
 * market quote, runs OptionSettlePricingGetTask for a price snapshot, then
 * SettleGenOptionOrderTask sends the settlement and handles the reply.
 */
package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.OrderDetail;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.DecimalUtil;
import com.zalrilio.trade.PriceSnapshot;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DateFormats;
import com.zalrilio.ui.util.DecimalParser;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.UiHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class FXOrderCloseGenOption extends BaseActivity
{

	@BindId(R.id.tvClientCodeValue)
	private TextView clientCodeValue;
	@BindId(R.id.tvOrderValue)
	private TextView orderValue;
	@BindId(R.id.tvProductNameValue)
	private TextView productNameValue;
	@BindId(R.id.tvOpenDateValue)
	private TextView openDateValue;
	@BindId(R.id.tvExpiryDateValue)
	private TextView expiryDateValue;
	@BindId(R.id.tvStrikeValue)
	private TextView strikeValue;
	@BindId(R.id.tvOpenPremiumValue)
	private TextView openPremiumValue;
	@BindId(R.id.tvCurrentPremiumValue)
	private TextView currentPremiumValue;
	@BindId(R.id.tvSettleSideValue)
	private TextView settleSideValue;
	@BindId(R.id.tvOutStandingInvestAmountTitle)
	private TextView outstandingAmountTitle;
	@BindId(R.id.tvOutStandingInvestAmountValue)
	private TextView outstandingAmountValue;
	
	@BindId(R.id.trSettleSize)
	private TableRow settleSizeRow;
	@BindId(R.id.spnLotSize)
	private NumberSpinner lotSizeSpinner;
	
	@BindId(R.id.trInvestAmount)
	private TableRow investAmountRow;
	@BindId(R.id.etInvestAmountValue)
	private EditText investAmountInput;	
	
	@BindId(R.id.tvCurrentPremiumTitle)
	private TextView currentPremiumTitle;
	
	/**
	 * Set by btnSubmit_Click and read later by the confirm callback, so it holds the value from
	 * the most recent submit. For type 8 it ends up in units of the product premium, not in money.
	 */
	private BigDecimal investAmount;
	/**
	 * Loaded from the intent in onCreate. refreshLotSizeRange reads this field, so it must be
	 * assigned before that call.
	 */
	private TradeRecord order;
	/**
	 * Replaced by a new Timer on every refresh, so this field always points at the timer that will
	 * fire next.
	 */
	private Timer refreshTimer;
	private FEControlManager tradingSession;
	private AppContext appContext;
	/**
	 * The hosting activity. Dialogs and progress views use it as their context; the cast fails if
	 * the host is not a TabActivityGroup.
	 */
	private TabActivityGroup parentContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.open_position_option_close_form);

		bindViews();					
		
		
		// The server config decides which caption the current-premium row gets before the
		// translation pass runs.
		if(AppContext.getServerConfig().isOptionOnlyWithPrematurePenalty())
		{
			this.currentPremiumTitle.setText("Premature Settlement Amount");
		}
		else
		{
			this.currentPremiumTitle.setText("Floating P/L");
		}
		
		translateViews(R.id.tvClientCodeTitle, 
				R.id.tvOrderTitle,
				R.id.tvProductNameTitle,
				R.id.tvOpenDateTitle,
				R.id.tvExpiryDateTitle,
				R.id.tvStrikeTitle,
				R.id.tvOpenPremiumTitle,
				R.id.tvCurrentPremiumTitle,
				R.id.tvSettleSideTitle,
				R.id.tvSettleSizeTitle,
				R.id.tvInvestAmountTitle,
				R.id.btnSettle);
		
		this.appContext = getAppContext();
		
		this.parentContainer = (TabActivityGroup) this.getParent();

		this.tradingSession = this.appContext.getState();

		// The extra is cast without a check, so a missing or differently typed extra breaks the
		// screen before any field is filled.
		Serializable temp = this.getIntent().getSerializableExtra("com.zalrilio.FXOrderConsolidate");
		this.order = (TradeRecord) temp;

		refreshLotSizeRange();
		this.populateOrder(order);
		
		// The first refresh fires after one second. Each run then cancels this timer and schedules
		// a fresh one.
		this.refreshTimer = new Timer();
		this.refreshTimer.schedule(new TimerTask()
		{
			
			@Override
			public void run()
			{
				refreshCurrentPremium();				
			}
		}, 1000, 1000);
		
	}
	
	/**
	 * Limits the spinner to legal close sizes: from the product's minimum trade up to the
	 * outstanding size, in steps of the trade multiple.
	 */
	private void refreshLotSizeRange()
	{
		BigDecimal lotSize = this.order.getOutstandingSize();
		ProductInfo productInfo = this.tradingSession.findProduct(
				this.order.getClientCode(),
				this.order.getMarketCode());
		
		this.lotSizeSpinner.setStep(productInfo.getMinTradeMultiple());
		this.lotSizeSpinner.setRange(productInfo.getMinTrade(), this.order.getOutstandingSize());
		
		// sizes that would leave less than the minimum lot open are not allowed
		if(productInfo.getMinTrade().compareTo(productInfo.getMinTradeMultiple()) != 0)
		{
			// Blocks sizes that would leave a remainder smaller than the minimum trade. Example:
			// outstanding 10, minimum 3, multiple 1 gives an excluded range of 8 to 9, so closing
			// 8 or 9 would leave 2 or 1 open. When minimum equals multiple, every remainder is
			// already legal and the exclusion is cleared.
			this.lotSizeSpinner.setExcludedRange(lotSize.subtract(productInfo.getMinTrade()).add(productInfo.getMinTradeMultiple()), lotSize.subtract(productInfo.getMinTradeMultiple()));
		}
		else
		{
			this.lotSizeSpinner.setExcludedRange(null, null);
		}
	}
	
	private void populateOrder(TradeRecord pOrder)
	{
		this.order = pOrder;
		this.clientCodeValue.setText(pOrder.getClientCode());
		this.orderValue.setText(pOrder.getBookId().toString());
		this.productNameValue.setText(pOrder.getProductName());
		this.openDateValue.setText(DateFormats.dateFormat.format(pOrder.getExpiryDate()));
		this.expiryDateValue.setText(DateFormats.dateTimeFormat.format(pOrder.getStartTime()));
		// The strike is formatted with the order's own getDecimals2() precision.
		this.strikeValue.setText(DecimalUtil.formatFixed(pOrder.getStrikePrice(), pOrder.getDecimals2().intValue(),1));
		// Partner builds pass the label colour explicitly; otherwise null is passed and colouring
		// is left to UiHelper.
		UiHelper.setColoredDecimal(this.openPremiumValue, 
				pOrder.getPremium(), 
				AppContext.isPrimaryPartner() || AppContext.isSecondaryPartner() ? getResources().getColor(R.color.labelColor) : null,
				null);
		
		// Side2 0 shows "Sell" and anything else "Buy"; strategy 0 shows "Call" and anything else
		// "Put". Both words are localized separately.
		settleSideValue.setText(String.format("%s %s",
				Localizer.lookup(pOrder.getSide2().intValue() == 0 ? "Sell" : "Buy"),
				Localizer.lookup(pOrder.getStrategy().intValue() == 0 ? "Call" : "Put")
		));
		
		ProductInfo option = this.tradingSession.findProduct(pOrder.getClientCode(), pOrder.getMarketCode());
		
		// Only types 8 and 2 change the layout; for any other type the rows keep their layout
		// defaults and the outstanding row is not filled.
		if(this.order.getOptionType2()==8)
		{
			settleSizeRow.setVisibility(View.GONE);
			investAmountRow.setVisibility(View.VISIBLE);
			outstandingAmountTitle.setText(Localizer.lookup("Outstanding Invesment Amount")+":");
			// The outstanding money value is outstanding size times the product premium. Example:
			// size 10 at premium 50 shows 500.
			outstandingAmountValue.setText(DecimalUtil.formatFixed(pOrder.getOutstandingSize().multiply(new BigDecimal(option.getPremium().toString())),2,4));
		}
		else if(this.order.getOptionType2()==2)
		{
			settleSizeRow.setVisibility(View.VISIBLE);
			investAmountRow.setVisibility(View.GONE);	
			outstandingAmountTitle.setText(Localizer.lookup("Size")+":");
			outstandingAmountValue.setText(DecimalUtil.formatFixed(pOrder.getOutstandingSize(),2,4));
		}
		
	}
	

	/**
	 * Runs on the timer thread. It swaps timers first, so only one refresh chain stays alive, then
	 * posts the view update to the UI thread.
	 */
	private void refreshCurrentPremium()
	{
		this.refreshTimer.cancel();
		this.refreshTimer.purge();
		try
		{
			// getBalanceFor is keyed by the order id. It is read on the UI thread at the moment
			// the posted runnable executes.
			this.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					BigDecimal balance = FXOrderCloseGenOption.this.tradingSession.getBalanceFor(order.getId());
					
					UiHelper.setColoredDecimal(currentPremiumValue,
							balance,
							AppContext.isPrimaryPartner() || AppContext.isSecondaryPartner() ? getResources().getColor(R.color.labelColor) : null,
							null);
				}
			});
		}
		catch(Exception e)
		{
			this.currentPremiumValue.setText(Localizer.lookup("Failed to get option detail, retrying..."));
		}
		finally
		{
			// Rescheduled in finally, so polling continues even when posting the update throws.
			this.refreshTimer = new Timer();
			this.refreshTimer.schedule(new TimerTask()
			{

				@Override
				public void run()
				{
					refreshCurrentPremium();
				}
			}, 1000, 1000);
		}

	}



	/**
	 * Validates the size for the order's type, then confirms before any network call. Any
	 * exception raised while validating or building the dialog is only logged.
	 */
	public void btnSubmit_Click(View view)
	{
		try
		{
			final String errorTitle = translate("Error");
			final ProductInfo productInfo = this.tradingSession.findProduct(
					this.order.getClientCode(),
					this.order.getMarketCode());
			if(this.order.getOptionType2() == 8)
			{
				String txtInvestmentAmount = this.investAmountInput.getText().toString();
				//validate txtInvestAmount is a correct decimal value, also a positive multiple of the product's investment multiple
				if(txtInvestmentAmount == null || txtInvestmentAmount.length()==0)
				{
					showMessage(this.parentContainer, errorTitle, translate("Invalid Investment Amount"), false);
					return;					
				}
				investAmount = DecimalParser.parseDecimal(txtInvestmentAmount);
				if(investAmount == null)
				{
					showMessage(this.parentContainer, errorTitle, translate("Invalid Investment Amount"), false);
					return;						
				}
				// The amount must be positive and an exact multiple of the product premium.
				// Example: premium 50 accepts 250 and rejects 260, whose remainder is 10.
				if(!(investAmount.remainder(new BigDecimal(productInfo.getPremium().toString())).compareTo(new BigDecimal("0")) == 0 && 					
					investAmount.compareTo(new BigDecimal("0")) > 0))
				{
					showMessage(this.parentContainer, errorTitle, translate("Invalid Investment Amount"), false);
					return;
				}
				// The exact-multiple check guarantees a whole quotient, so this divide cannot fail
				// on a non-terminating result. 250 / 50 gives 5 units.
				investAmount = investAmount.divide(new BigDecimal(productInfo.getPremium().toString()));				
			}
			else if (this.order.getOptionType2() == 2)
			{
				investAmount = this.lotSizeSpinner.getValue();
				if(investAmount == null || investAmount.compareTo(new BigDecimal("0"))<=0)
				{
					showMessage(this.parentContainer, errorTitle, translate("Val_Enter_Size_For_1_Client"), false);
					return;
				}
			}
			else
			{
				// Any other option type submits zero, which passes the outstanding check below.
				investAmount = new BigDecimal("0");
			}
				
			// The same ceiling applies to both types: type 8 units or type 2 lots may not exceed
			// the outstanding size.
			if(investAmount.compareTo(this.order.getOutstandingSize())>0)
			{
				showMessage(this.parentContainer, errorTitle, translate("Invalid Investment Amount"), false);
				return;	
			}
				
			new AlertDialog.Builder(this.parentContainer).setTitle(
					translate("Val_Confirm_Order")).setMessage(translate("Confirm?")).setPositiveButton(
					translate("Yes-Order"),
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The quote is looked up by the product's QsDescription. A missing
							// quote, or one flagged "I", stops the settle before pricing.
							QuoteRecord currentDetail = (QuoteRecord) FXOrderCloseGenOption.this.tradingSession.getTradingSettings().getQuoteMap().get(productInfo.getQsDescription());
							if(currentDetail == null || currentDetail.getFlag().equals("I"))
							{
								showMessage(parentContainer, errorTitle, translate("Err_Market_Inactive_Fail"), false);
								return;								
							}
							
							// Each price is passed as null when its source string is missing;
							// otherwise it is parsed from getMarket() or getName().
							boolean useAskPrice = currentDetail.getMarket() == null;							
							boolean useBidPrice = currentDetail.getName() == null;
							
							BigDecimal askPrice = useAskPrice ?null: DecimalParser.parseDecimal(currentDetail.getMarket());
							BigDecimal bidPrice = useBidPrice ?null: DecimalParser.parseDecimal(currentDetail.getName());
							// The pricing task receives the ask as lowerBound and the bid as
							// upperBound. Its result drives the settle task created below.
							new OptionSettlePricingGetTask(order, investAmount,askPrice,bidPrice)
							{
								@Override
								protected void onPostExecute(StatusResult result)
								{
									// The base handler shows any pricing error; a null result ends
									// the flow silently.
									super.onPostExecute(result);
									if (result == null)
									{
										return;
									}
									
									BigDecimal zero = new BigDecimal("0");
									BigDecimal lastsize = zero;
									
									
									// A missing snapshot leaves the price at zero. The snapshot's
									// other fields are still read below.
									PriceSnapshot quoteInfo = (PriceSnapshot) result.getPayload();
									if (quoteInfo!=null)
									{
										lastsize = quoteInfo.getPrice();
									}
									
									// Arguments are matched by position. The snapshot price goes
									// into strikeAmount, the option premium into premiumAmount,
									// floating P/L into feeAmount, the payout rate into
									// settleSize, the raw premium into limitPrice, and the three
									// markups into stopPrice, marketPrice and remark. getActive()
									// fills isBuy.
									SettleGenOptionOrderTask task = FXOrderCloseGenOption.this.new SettleGenOptionOrderTask(
											FXOrderCloseGenOption.this.appContext.getSession()
													.getUser().getClientProfile().getType(),
											FXOrderCloseGenOption.this.order.getClientCode(),  
											appContext.getLoginInfo()
													.getActive(),
											FXOrderCloseGenOption.this.order.getId(),
											FXOrderCloseGenOption.this.investAmount,
											lastsize,
											quoteInfo.getOptPremium(),
											quoteInfo.getFloatingPL(),
											quoteInfo.getPayoutRate(),
											quoteInfo.getRawOptPremium(),
											quoteInfo.getMarkupPct1(),
											quoteInfo.getMarkupPct2(),
											quoteInfo.getMarkupPct3());

									task.execute(new Void[0]);
								}
								
							}.execute(new Void[0]);

						}
					 
					}).setNegativeButton(
					translate("No-Order"),
					null).show();
			
			
		}
		catch (Exception e)
		{
			Log.e("SettleOptionOrder", "Failed to get option price", e);
		}		
	}

	/**
	 * Sends the settlement in the background, keeping its error in a field for the UI thread, and
	 * turns the reply into either closing the screen or a dialog.
	 */
	private class SettleGenOptionOrderTask extends ProgressTask
	{

		private Throwable error;
		private final int accountType;
		private final String productCode;
		private final boolean isBuy;
		private final BigDecimal investAmount;
		private final BigDecimal strikeAmount;
		private final BigDecimal premiumAmount;
		private final BigDecimal feeAmount;
		private final BigDecimal settleSize;
		private final BigDecimal limitPrice;
		private final BigDecimal stopPrice;
		private final BigDecimal marketPrice;
		private final BigDecimal remark;
		private final long orderId;
		
		public SettleGenOptionOrderTask(int accountType,
				String productCode,
				boolean isBuy,
				long  orderId, 
				BigDecimal invAmt,
				BigDecimal strikeAmount,
				BigDecimal premiumAmount,
				BigDecimal feeAmount,
				BigDecimal settleSize,
				BigDecimal limitPrice,
				BigDecimal stopPrice,
				BigDecimal marketPrice,
				BigDecimal remark)
		{
			this.accountType = accountType;
			this.productCode = productCode;
			this.isBuy = isBuy;
			this.orderId = orderId;
			this.investAmount = invAmt;
			this.strikeAmount = strikeAmount;
			this.premiumAmount = premiumAmount;
			this.feeAmount = feeAmount;
			this.settleSize = settleSize;
			this.limitPrice = limitPrice;
			this.stopPrice = stopPrice;
			this.marketPrice = marketPrice;
			this.remark = remark;
		}

		@Override
		protected void onPreExecute()
		{
			showProgress(FXOrderCloseGenOption.this.parentContainer, FXOrderCloseGenOption.this.translate("Settle Option Order"), null, null);
		}
		@Override
		protected StatusResult doInBackground(Void... arg0)
		{
			try
			{
				
				// Arguments go to settleGenOptionOrder in constructor order. Any Throwable is
				// stored and null returned, so onPostExecute can tell a failure from an empty
				// reply.
				return FXOrderCloseGenOption.this.appContext.getSession().settleGenOptionOrder(
						this.accountType,
						this.productCode,
						this.isBuy,
						this.orderId,
						this.investAmount,
						this.strikeAmount,
						this.premiumAmount,
						this.feeAmount,
						this.settleSize,						
						this.limitPrice,
						this.stopPrice,
						this.marketPrice,
						this.remark
						);

			}
			catch (Throwable t)
			{
				this.error = t;
				return null;
			}
		}

		@Override
		protected void onPostExecute(StatusResult result)
		{
			// The progress view is dismissed first, so it closes whatever the outcome.
			dismissProgress();
			if (this.error != null)
			{
				Log.e("SettleGenOptionOrderTask", "Error in SettleGenOptionOrderTask", this.error);
				showError(this.error, parentContainer);
				return;
			}
			if (result == null)
				return;

			String titleDialog = FXOrderCloseGenOption.this.translate("Settle General Option Reply");
			// Status 1 counts as success.
			boolean isSuccess = result.getStatus() == 1;
			// On success the screen closes at once unless the server asks for the reply to be
			// shown.
			if (isSuccess && AppContext.getServerConfig().isShowSuccessPendingReply() == false)
			{
				FXOrderCloseGenOption.this.finish();				
			}
			else if (result.getDetail().equals("GenOptionOrderReply"))
			{
				OrderDetail detail = (OrderDetail) result.getPayload();
				try
				{
					// Both branches show the translated getOwner() text as the message; the id
					// only selects the branch.
					if (detail.getId().intValue() == 1)
					{
						new AlertDialog.Builder(FXOrderCloseGenOption.this.parentContainer).setTitle(titleDialog).setMessage(FXOrderCloseGenOption.this.translate(detail.getOwner())).setCancelable(false).setPositiveButton(FXOrderCloseGenOption.this.translate("OK-Close"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Pressing OK closes the screen only when the request succeeded,
								// so a failed settle leaves the form open for another try.
								if (which == DialogInterface.BUTTON_POSITIVE && isSuccess)
									FXOrderCloseGenOption.this.finish();
							}
						}).show();
					}
					else
					{
						new AlertDialog.Builder(FXOrderCloseGenOption.this.parentContainer).setTitle(titleDialog).setMessage(FXOrderCloseGenOption.this.translate(detail.getOwner())).setCancelable(false).setPositiveButton(FXOrderCloseGenOption.this.translate("OK-Close"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (which == DialogInterface.BUTTON_POSITIVE && isSuccess)
									FXOrderCloseGenOption.this.finish();
							}
						}).show();
					}
				}
				catch (Exception e)
				{
					// Reached when the payload is absent or not an OrderDetail; a generic message
					// is shown with the same OK rule.
					new AlertDialog.Builder(FXOrderCloseGenOption.this.parentContainer).setTitle(titleDialog).setMessage(FXOrderCloseGenOption.this.translate("Error when submit order")).setCancelable(false).setPositiveButton(FXOrderCloseGenOption.this.translate("OK-Close"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (which == DialogInterface.BUTTON_POSITIVE && isSuccess)
								FXOrderCloseGenOption.this.finish();
						}
					}).show();
				}
			}
		}
	}
	
	/**
	 * Fetches a settle price snapshot with no progress view; the caller's subclass continues the
	 * flow from its result.
	 */
	private class OptionSettlePricingGetTask extends ProgressTask
	{
		private Throwable error;
		private final TradeRecord order;
		private final BigDecimal investAmount;
		private final BigDecimal lowerBound;
		private final BigDecimal upperBound;
		

		public OptionSettlePricingGetTask(TradeRecord order,
				BigDecimal invAmount,
				BigDecimal lowerBound,
				BigDecimal upperBound)
		{
			this.order = order;
			this.investAmount = invAmount;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}

		@Override
		protected void onPreExecute()
		{
		}
		@Override
		protected StatusResult doInBackground(Void... arg0)
		{
			try
			{
				return FXOrderCloseGenOption.this.appContext.getSession().getOptionSettlePricing(
						this.order,
						this.investAmount, 
						this.lowerBound,
						this.upperBound
						);
			}
			catch (Throwable t)
			{
				this.error = t;
				return null;
			}
		}

		@Override
		protected void onPostExecute(StatusResult result)
		{
			// Failures are shown here. A caller's override must call super and then check for null
			// to stop.
			if (this.error != null)
			{
				Log.e("OptionSettlePricingGetTask", "Error in OptionSettlePricingGetTask", this.error);
				showError(this.error, parentContainer);
				return;
			}			
		}
	}
}
