/*
 * Shows and submits an option order for one product. onCreate reads the product, the payout-rate
 * map and the side from the launching intent, builds a six-row field list, and wires the lot-size
 * box. onResume starts a QuoteSubscriber in a background task, and onPause stops it. Quote
 * callbacks are posted to uiHandler, and applyQuote then rewrites the last row from the quoted
 * price. The submit button checks that the selected client's market is active, then runs
 * SubmitOrderTask. That task's result dialog can close the screen and open the pending-position
 * view in the parent tab group.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.localization.Localizer;
import com.zalrilio.position.PendingPosition;
import com.zalrilio.trade2.Instrument;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.DisplayFormat;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.TradeStatusMessages;
import com.zalrilio.ui.util.UiHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenOptionOrder extends BaseActivity2 implements QuoteSubscriber.Listener {
  @BindId(R.id.lytSpnClient) private FrameLayout clientContainer;
  @BindId(R.id.etLotSize) private EditText lotSizeInput;
  @BindId(R.id.tvPremium) private TextView premiumView;
  private TabActivityGroup parentFrame;
  private int marketCode;
  private ProductInfo productParam;
  private String sideName;
  private String currency;
  /**
   * Decimal places for money amounts, taken from the server settings and used with currency to
   * format premiums. Prices use precision instead.
   */
  private int scale;
  private int side;
  /**
   * Raw map from the intent. buildFieldRows casts its entries by key: Integer for nDecimal,
   * nOptionExpiryType and nCutTime; BigDecimal for numStrikeLevel and numPayoutRate; String for
   * sExpiryDesc; java.sql.Date for dtCut. A missing key or other type fails there.
   */
  private HashMap payoutRateMap;
  private List<Map<String, String>> rows;
  /**
   * Set only by the lot-size text watcher, with an empty box giving zero.
   */
  private BigDecimal lotSize;
  private int precision;
  private BigDecimal unitPremium;
  /**
   * Last price taken by applyQuote, which passes it to SubmitOrderTask on submit.
   */
  private BigDecimal quotePrice;
  private BigDecimal strikeLevel;
  private BigDecimal payoutRate;
  private int expiryType;
  private int payoutDecimal;
  private Spinner clientSpinner;
  private BigDecimal premiumValue;
  private QuoteSubscriber quoteFeed;
  private SimpleAdapter adapter;
  private AppContext appContext;
  private FEControlManager quoteSession;
  /**
   * The array order fixes the row positions. applyQuote replaces index 5, so "Strike Price" must
   * stay last. The labels are also localization keys, and createRow compares the raw "Payout Rate"
   * label to choose its decimals.
   */
  private static final String[] fieldLabels = new String[] { "Direction", "Payout Rate", "Premium", "Tenor", "Expiry Time", "Strike Price" };
  
  /**
   * Runs placeOptionOrder off the UI thread, between a progress dialog and a result dialog. All
   * arguments are captured at construction, so later edits on the screen do not change the order
   * being sent.
   */
  public class SubmitOrderTask extends ProgressTask {
    private boolean isBuy;
    private String productCode;
    private int clientCode;
    private int accountType;
    private BigDecimal amount;
    private BigDecimal limitPrice;
    private int orderType;
    private String remarks;
    private BigDecimal lowerBound;
    private BigDecimal upperBound;
    private Context context;
    
    public SubmitOrderTask(Context context, boolean isBuy, String productCode, int clientCode, int accountType, BigDecimal amount, BigDecimal limitPrice, int orderType, BigDecimal lowerBound, BigDecimal upperBound, String remarks) {
      this.context = context;
      this.isBuy = isBuy;
      this.productCode = productCode;
      this.clientCode = clientCode;
      this.accountType = accountType;
      this.amount = amount;
      this.limitPrice = limitPrice;
      this.orderType = orderType;
      this.lowerBound = lowerBound;
      this.upperBound = upperBound;
      this.remarks = remarks;
    }
    
    /**
     * Any exception becomes a null result, which is reported to the user in an error dialog.
     */
    protected StatusResult doInBackground(Void ... params) {
      try {
        return appContext.getSession().placeOptionOrder(isBuy, productCode, clientCode, accountType, amount, limitPrice, orderType, lowerBound, upperBound, remarks);
      }
      catch(Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    
    @Override
    protected void onPostExecute(StatusResult result) {
      // The progress dialog is dismissed before either outcome is shown.
      dismissProgress();
      if (result == null) {
        new AlertDialog.Builder(context).setTitle(Localizer.lookup("Option Order")).setMessage(Localizer.lookup("Error"))
          .setNeutralButton(Localizer.lookup("OK"), null).show();
       return;
      }

      // The payload is read as an Instrument. The name is the order description, the count is the
      // reference number, the position is the firm flag, and the enabled flag marks a pending
      // order.
      Instrument po = (Instrument) result.getPayload();
      String description = po.getName();
      int refNum = po.getCount();
      int firmFlag = po.getPosition();
      boolean isPending = po.getEnabled();
      
      // Only a firm flag of 1 lets the OK button close the screen. Any other flag leaves it open
      // after the dialog.
      boolean bDone = (firmFlag == 1)?true:false;
      
      String message = "";
      // A pending order gets the fixed "Pending" text. Otherwise the message is built from the
      // firm flag, the description and the reference number.
      if(isPending) {
        message = Localizer.lookup("Pending");
      }
      else {
        message = TradeStatusMessages.pendingOrderMessage(appContext.getTranslator(), firmFlag, description, "", refNum, 0);
      }
      
      AlertDialog.Builder alert = new AlertDialog.Builder(context);
      alert.setTitle(Localizer.lookup("Option Order"));
      alert.setMessage(message);
      // The dialog is not cancelable, so the back key cannot bypass the OK handler.
      alert.setCancelable(false);
      
      alert.setPositiveButton(Localizer.lookup("OK"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // For a pending order, the screen closes and PendingPosition is launched through the
          // parent, which must be a TabActivityGroup for the cast to succeed.
          if(which == AlertDialog.BUTTON_POSITIVE && bDone) {
            OpenOptionOrder.this.finish();
            OpenOptionOrder.this.finish();
            if (isPending) {
              TabActivityGroup tabParent = (TabActivityGroup)OpenOptionOrder.this.getParent();              
              tabParent.launchActivity(PendingPosition.class.getName(), new Intent(tabParent, PendingPosition.class));
            }
          }
        }
      });
      
      alert.show();
      

    }
    
    @Override
    protected void onPreExecute() {
      // The progress dialog uses the context given at construction; btnSubmit passes the parent
      // activity.
      showProgress(context, Localizer.lookup("Option Order"), Localizer.lookup("Waiting"), null);
    }
  }
  
  /**
   * With multibroking active, the names come from the session's column names. Otherwise the list
   * holds the login name as its only entry.
   */
  private List<String> loadClientNames() {
    boolean enableMultibroking = appContext.getLoginInfo().getActive();
    
    return enableMultibroking? appContext.getSession().getColumnNames() : Arrays.asList(new String[] { appContext.getLoginInfo().getName() });
  }
  
  /**
   * The length filter caps the box at four characters. The watcher recomputes the premium text
   * after every edit.
   */
  private void setupLotSizeInput() {
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(4);
    lotSizeInput.setFilters(FilterArray); 
    
    lotSizeInput.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        if (lotSizeInput.getText().length() == 0) {
          lotSize = BigDecimal.ZERO;
        }
        else {
          lotSize = new BigDecimal(lotSizeInput.getText().toString());
        }    
        
        // The total is the unit premium times the lot size. For example, 12.5 × 3 = 37.5, which
        // shows as the currency code plus "37.50" when scale is 2.
        premiumView.setText(currency + unitPremium.multiply(lotSize).setScale(scale));
      }
      
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
      }
      
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        
      }
    });
  }
  
  public void btnSubmit_onClick(View v)  {
    String clientName = (String)clientSpinner.getSelectedItem();
    // With no client selected, the click does nothing.
    if (clientName == null) {
      return;
    }
    
    String title = localize("Error");
    // This local lookup by client name and market code is used only to find the quote record for
    // the active-market check.
    ProductInfo productParam = quoteSession.findProduct(clientName, marketCode);
    
    QuoteRecord qRec = (QuoteRecord) quoteSession.getTradingSettings().getQuoteMap().get(productParam.getQsDescription());
    // A missing quote record, or a record flagged "I", stops the submit with the inactive-market
    // message.
    if (qRec == null || qRec.getFlag().equals("I")) {
      showMessage(parentFrame, title, localize("Err_Market_Inactive_Fail"), false);
      return;
    }
    
    // The order uses the lot size, the last quoted price, and the expiry type, strike level and
    // payout rate read in buildFieldRows. Both dialogs of the task use the parent activity as
    // context.
    new SubmitOrderTask(getParent(), appContext.getLoginInfo().getActive(), clientName, this.productParam.getOptionId(), side, lotSize,
                    quotePrice, expiryType, strikeLevel, payoutRate, null).execute();
  }
  
  /**
   * Must run after onCreate has read the extras, the currency and the scale. It sets precision,
   * unitPremium and the payout values that the text watcher, applyQuote and submit read later.
   */
  private void buildFieldRows() {
    rows = new ArrayList(fieldLabels.length);
    precision = productParam.getDecimal().intValue();
    unitPremium = productParam.getPremium();
    
    payoutDecimal = ((Integer)payoutRateMap.get("nDecimal")).intValue();
    strikeLevel = (BigDecimal)payoutRateMap.get("numStrikeLevel");
    payoutRate = (BigDecimal)payoutRateMap.get("numPayoutRate");
    expiryType = ((Integer)payoutRateMap.get("nOptionExpiryType")).intValue();
    String expiryString = (String)payoutRateMap.get("sExpiryDesc");
    // nCutTime holds the cut time as HHMM
    BigInteger NumberOfOHourAndOMinutes = BigInteger.valueOf(((Integer)payoutRateMap.get("nCutTime")).intValue());
    // For example, a cut time of 1530 divides into [15, 30], meaning 15 hours and 30 minutes.
    BigInteger[] hourAndMinutes = NumberOfOHourAndOMinutes.divideAndRemainder(new BigInteger("100"));
    Date queryExpiryDate = (Date)payoutRateMap.get("dtCut");
    // The hours and minutes are added in milliseconds to dtCut. For 1530 that adds 54,000,000 +
    // 1,800,000 ms.
    Date expiryTime = new Date(queryExpiryDate.getTime() + (hourAndMinutes[0].longValue() * 1000 * 60 * 60) + (hourAndMinutes[1].longValue() * 1000 * 60));     
    
    rows.add(createRow(fieldLabels[0], sideName));
    rows.add(createRow(fieldLabels[1], payoutRate));
    rows.add(createRow(fieldLabels[2], currency +  unitPremium.setScale(scale)));
    rows.add(createRow(fieldLabels[3], Localizer.lookup(expiryString)));
    rows.add(createRow(fieldLabels[4], expiryTime));
    // The Strike Price row starts empty, which shows as "N/A" until the first quote arrives.
    rows.add(createRow(fieldLabels[5], null));
    
    // The "field" and "value" keys map to tvField and tvValue. The setViewText override sets every
    // cell to 14sp.
    adapter = new SimpleAdapter(this, rows, R.layout.field_value_itemrow, new String[] { "field", "value" }, new int[] { R.id.tvField, R.id.tvValue }) {
      public void setViewText(TextView v, String text) {
        super.setViewText(v, text);
        
        v.setTextSize(14.0F);
      }
    };
    
    setListAdapter(adapter);
  }
  
  /**
   * The label is localized. A Date value goes through formatTime. A BigDecimal is scaled with
   * payoutDecimal on the Payout Rate row and with precision on other rows. A null value, or a
   * number scaleOrNull cannot format, becomes the localized "N/A".
   */
  private Map<String, String> createRow(String field, Object value) {
    Map<String, String> row = new HashMap(2);
    row.put("field", localize(field));
    
    boolean isDate = value instanceof Date;
    if (isDate) {
      Date date = (Date)value;
      value = DisplayFormat.formatTime(date);
    }
    else if (isDate) {
      Date date = (Date)value;
      value = DisplayFormat.formatDate(date);
    }
    else if (value instanceof BigDecimal) {    
      // The comparison uses the unlocalized label, so it holds in every language.
      value = DisplayFormat.scaleOrNull((BigDecimal)value, field.equals("Payout Rate") ? payoutDecimal : precision);
      
      if (value == null) {
        value = localize("N/A");
      }
    }
    
    if (value == null) {
      value = localize("N/A");
    }
    
    row.put("value", value.toString());
    
    return row;
  }

  /**
   * Side 0 reads the bid, and any other side reads the close price. A quote with no price leaves
   * the rows untouched.
   */
  public void applyQuote(Quote2 quote) {
    String qPrice = null;
    if(side == 0) {
      qPrice = quote.getBid();
    }
    else {
      qPrice = quote.getClosePrice();
    }

    if (qPrice != null) {
      quotePrice = new BigDecimal(qPrice);
      // For example, a quote of 1.2345 plus a strike level of 0.0050 gives 1.2395, shown at the
      // product precision.
      premiumValue = quotePrice.add(strikeLevel);

      // This relies on buildFieldRows having added all six rows.
      rows.set(5, createRow(fieldLabels[5], premiumValue));
      adapter.notifyDataSetChanged();

    }
  }
  
  /**
   * A Handler created without a Looper binds to the thread that creates the activity, so
   * applyQuote and the toasts run there. The message's what field carries a QuoteUpdateType
   * ordinal.
   */
  private final Handler uiHandler = new Handler() {
    public void handleMessage(Message msg) {
      // values()[what] reverses the ordinal() used by the senders, so the two must use the same
      // enum.
      switch(QuoteUpdateType.values()[msg.what]) {
        case UPDATE_CHANGE:
          applyQuote((Quote2)msg.obj);
          break;
        case STATUS_CHANGE:
          String message = (String)msg.obj;
          Toast.makeText(OpenOptionOrder.this, message, Toast.LENGTH_SHORT).show();
          break;
      }
    }
  };
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.open_option_order);
    
    // Binding must come before any use of the @BindId fields.
    bindViews();
    translateViews(R.id.etLotSize, R.id.tvPremiumLabel, R.id.tvPremium, R.id.btnSubmit);
    
    appContext = getAppContext();
    quoteSession = appContext.getState();
    parentFrame = (TabActivityGroup)getParent();
    
    Intent intend = getIntent();
    // A missing extra leaves the market code or the side at -1.
    marketCode = intend.getIntExtra("com.zalrilio.nMarketCode", -1);
    productParam = (ProductInfo)intend.getSerializableExtra("productParam");
    payoutRateMap = (HashMap)intend.getSerializableExtra("PayoutRateMap");
    side = intend.getIntExtra("nSide", -1);
    sideName = intend.getStringExtra("sSideName");
    currency = appContext.getSession().getUser().getServerSettings().getCode();
    scale = appContext.getSession().getUser().getServerSettings().getDecimals();
    
    // setupLotSizeInput must come after buildFieldRows, because its watcher reads unitPremium.
    buildFieldRows();
    setupLotSizeInput();
    // The subscriber is only created here; onResume starts it.
    quoteFeed = new QuoteSubscriber(productParam.getPayoutName(), this);
    
    clientSpinner = UiHelper.createSpinner(parentFrame, loadClientNames());
    boolean mbFlag = appContext.getLoginInfo().getActive().booleanValue();
    // The spinner is always created because btnSubmit reads it, but it is shown only when
    // multibroking is active.
    if (mbFlag)
      this.clientContainer.addView(clientSpinner);
    
  }
  
  /**
   * Stops the quote feed in the background. Errors from stop() are swallowed
   * inside the task, so only a failure of the task itself shows the error dialog.
   */
  protected void onPause() {
    super.onPause();
    try {
      new ProgressTask() {
        protected StatusResult doInBackground(Void... params) {
          try {
            quoteFeed.stop();
          }
          catch (Throwable localThrowable) {}
          return null;
        }
        
        protected void onPostExecute(StatusResult sr) {
          dismissProgress();
        }
        
        protected void onCancelled() {
          dismissProgress();
        }
        
        protected void onPreExecute() {
          showProgress(OpenOptionOrder.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              cancel(true);
            }
          });
        }
      }.execute(new Void[0]);
    } catch (Throwable e) {
      Log.e("OpenOptionOrder", "Error in advanced quote stop.", e);
      new AlertDialog.Builder(parentFrame).setMessage(Localizer.lookup("Stop Quote Fail")).setTitle(Localizer.lookup("Error")).
                      setNeutralButton(Localizer.lookup("OK"), null).show();
    }
  }
  
  /**
   * Mirrors onPause. The feed is started in the background, and errors from start() are swallowed
   * inside the task. Only a failure to launch the task shows the error dialog. Cancelling the
   * progress dialog calls cancel(true) on the task.
   */
  protected void onResume() {
    super.onResume();
    try {
      new ProgressTask() {
        protected StatusResult doInBackground(Void... params) {
          try {
            quoteFeed.start();
          }
          catch (Throwable localThrowable) {}
          return null;
        }
        
        protected void onPostExecute(StatusResult sr) {
          dismissProgress();
        }
        
        protected void onCancelled() {
          dismissProgress();
        }
        
        protected void onPreExecute() {
          showProgress(OpenOptionOrder.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              cancel(true);
            }
          });
        }
      }.execute(new Void[0]);
    } catch (Throwable e) {
      Log.e("OpenOptionOrder", "Error in advanced quote start.", e);
      new AlertDialog.Builder(parentFrame).setMessage(Localizer.lookup("Start Quote Fail"))
        .setTitle(Localizer.lookup("Error")).setNeutralButton(Localizer.lookup("OK"), null).show();
    }
  }
  
  /**
   * Hands the quote to uiHandler, so applyQuote runs on the handler's thread rather than on the
   * caller's.
   */
  public void onQuoteChanged(Quote2 quote) {
    uiHandler.obtainMessage(QuoteUpdateType.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
  }
  
  /**
   * Posts a localized retry notice, which uiHandler shows as a short toast.
   */
  public void onQuoteUnavailable() {
    uiHandler.obtainMessage(QuoteUpdateType.STATUS_CHANGE.ordinal(), Localizer.lookup("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
  }
  
  public void onQuoteAvailable(){
  }
  

}
