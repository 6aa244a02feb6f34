/*
 * Shows the payout-rate rows of one option product and opens an order screen for the row the user
 * taps. onCreate reads the product and its last quote from the intent, sets the side labels,
 * creates a QuoteSubscriber and starts PayoutRateTask. The task fetches rows in the background,
 * groups them by expiry type sorted by type value, and puts the group at selectedExpiryIndex into
 * payoutRows, which the list adapter shares. Quote callbacks are posted through messageHandler,
 * which updates the bid and ask views and redraws the rows, since each strike price is the strike
 * level plus the live quote. The side button flips sideIndex and reloads. The expiry dialog swaps
 * payoutRows from payoutRatesByExpiry without a reload. onResume and onPause start and stop the
 * feed on background tasks.
 */
package com.zalrilio.quote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.client.ClientRequests;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.Table;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade.ProductInfo;
import com.zalrilio.ui.util.UiHelper;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.TabActivityGroup;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionOrder extends BaseActivity implements QuoteSubscriber.Listener
{
	@BindId(R.id.tvProduct)
	private TextView productNameView;

	@BindId(R.id.tvBid)
	private TextView bidView;

	@BindId(R.id.tvAsk)
	private TextView askView;

	@BindId(R.id.btnSide)
	private Button sideButton;

	@BindId(R.id.btnExpiryDesc)
	private Button expiryButton;

	@BindId(R.id.lvPayoutRate)
	private ListView payoutRateList;

	private AppContext appContext;

	/**
	 * Parent activity, set in onCreate. It is the context for the adapter, dialogs and progress,
	 * and it launches the order screen inside the same tab.
	 */
	private TabActivityGroup groupParent;

	private ProductInfo productParam;
	/**
	 * Starts as the quote passed in the intent and is replaced by each update in showQuote. Its
	 * bid or close price is added to every strike level when a row is drawn.
	 */
	private Quote2 productQuote;
	private QuoteSubscriber quoteFeed;

	// payout rate adapter
	private PayoutRateAdapter payoutAdapter;

	// localized expiry description -> expiry type
	private Map<String, Object> expiryTypes = new HashMap<String, Object>();

	// payout rows keyed by expiry type (HashMap<ExpiryType, ArrayList<HashMap<String, Object>>>)
	private Map<String, Object> payoutRatesByExpiry;
	/**
	 * Two labels indexed by sideIndex, chosen in applySideNames from the product's option type.
	 */
	private String[] sideNames;

	// list of payout rates
	private ArrayList payoutRows = new ArrayList();
	/**
	 * Position in the sorted expiry order, not an expiry type value. It is kept across reloads, so
	 * after a side switch the group at the same position is selected.
	 */
	private int selectedExpiryIndex = 0;
	/**
	 * Only 0 or 1. It is sent to the payout request and to the order screen, and it picks which
	 * quote field the adapter adds to the strike level.
	 */
	private int sideIndex = 0;

	/**
	 * A Handler made without a Looper uses the looper of the thread that builds the activity, so
	 * handleMessage touches views on that thread whatever thread posted the message.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message)
		{
			// message.what carries the ordinal set in onQuoteChanged or onQuoteUnavailable, and
			// values()[what] maps it back to the enum constant.
			switch (QuoteUpdateType.values()[message.what])
			{
				case UPDATE_CHANGE:
					showQuote((Quote2) message.obj);
					// Rows are redrawn as well as the header because the strike price column reads
					// productQuote at draw time.
					refreshPayoutAdapter();
					break;

				case STATUS_CHANGE:
					String text = (String) message.obj;
					Toast.makeText(OptionOrder.this, text, Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
			}
		}
	};

	private void setupItemClick()
	{
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int indexOfList, long arg3)
			{
				// The click position indexes payoutRows directly because the adapter is built on
				// that same list.
				openOrderAt(indexOfList);
			}
		};
		payoutRateList.setOnItemClickListener(clickListener);
	}

	private void applySideNames(int optionType)
	{
		// Each handled type code selects a pair of labels: the first is shown for side 0 and the
		// second for side 1.
		switch (optionType)
		{
			case 10:
				sideNames = new String[] { Localizer.lookup("Call Option"), Localizer.lookup("Put Option") };
				break;

			case 0:
				sideNames = new String[] { Localizer.lookup("No Up-Touch"), Localizer.lookup("No Down-Touch") };
				break;

			case 1:
				sideNames = new String[] { Localizer.lookup("Up-Touch"), Localizer.lookup("Down-Touch") };
				break;
		}

		sideButton.setText(sideNames[sideIndex]);
	}

	private void openOrderAt(int indexOfList)
	{
		// The row map is passed whole to the order screen as an extra, with the same keys that
		// onPostExecute built.
		HashMap item = (HashMap) payoutRows.get(indexOfList);

		Intent optionOrderIntent = new Intent(this, OpenOptionOrder.class);
		optionOrderIntent.putExtra("productParam", productParam);
		optionOrderIntent.putExtra("com.zalrilio.nMarketCode", productParam.getMarketCode().intValue());
		optionOrderIntent.putExtra("PayoutRateMap", item);
		optionOrderIntent.putExtra("nSide", sideIndex);
		optionOrderIntent.putExtra("sSideName", sideNames[sideIndex]);

		// Launching through the tab group keeps the order screen inside the current tab instead of
		// starting a separate activity.
		groupParent.launchActivity(OpenOptionOrder.class.getName(), optionOrderIntent);
	}

	/**
	 * Sort the map by value
	 */
	private Map sortByValue(Map passedMap) {
		// Copies the entries into a list, sorts them ascending by value with compareTo, and
		// re-inserts them into a LinkedHashMap so iteration follows that order. For example, {A=3,
		// B=1} becomes {B=1, A=3}. Values must be mutually Comparable, and a null value makes the
		// sort throw.
		List mapKeys = new LinkedList(passedMap.entrySet());

		Collections.sort(mapKeys, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o1)).getValue()).compareTo(((Map.Entry) (o2)).getValue());
			}
		});

		LinkedHashMap sortedMap = new LinkedHashMap();
		
		for (Iterator it = mapKeys.iterator(); it.hasNext();) {
			HashMap.Entry<String, Object> entry = (HashMap.Entry<String, Object>) it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}

    /**
     * Draws one payout row per map in rows. rows is the same list object as payoutRows, so
     * changing payoutRows and calling notifyDataSetChanged updates the list.
     */
    private class PayoutRateAdapter extends ArrayAdapter<HashMap<String, Object>>
    {
        private Context context;
        private int layoutResourceId;    
        private ArrayList<HashMap<String, Object>> rows = null;

        public PayoutRateAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, Object>> rows)
        {
            // The resource id given to the superclass is -1 because getView inflates
            // layoutResourceId itself.
            super(context, -1, rows);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        	this.rows = rows; 
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder = null;
       
			// A new row is inflated and bound to a ViewHolder only when there is no recycled view.
			// A recycled row gets its holder back from the tag.
			if (row == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(layoutResourceId, parent, false);
                
                holder = new ViewHolder();
				UiHelper.injectViews(holder, row);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) row.getTag();
            }
            
			// Side 0 adds the bid and side 1 adds the close price. The value is read on every
			// draw, so a redraw after a quote update shows the new strike prices.
			String sBidAsk = (sideIndex == 0) ? productQuote.getBid() : productQuote.getClosePrice();
	            
            // The BigDecimal string constructor throws NumberFormatException if the quote text is
            // not a plain number.
            BigDecimal bidOrAskRate = new BigDecimal(sBidAsk);

            HashMap<String, Object> sources = rows.get(position);
			
			// get strike level as bigdecimal
            BigDecimal strikeLevel = (BigDecimal) sources.get("numStrikeLevel");
            
            // add the quote price to the strike level
            BigDecimal strikePrice = strikeLevel.add(bidOrAskRate);            
            
            // get payout rate as bigdecimal
            BigDecimal payoutRate = (BigDecimal) sources.get("numPayoutRate");
            
            // get expiry desc as string
            String expiryDesc = (String) sources.get("sExpiryDesc");            
            
            int nDecimal = (Integer) sources.get("nDecimal");            
            
            holder.strikeLevelView.setText(strikeLevel.toString());           
            holder.expiryDescView.setText(Localizer.lookup(expiryDesc));
    		// setScale with no rounding mode throws ArithmeticException if digits would be lost.
    		// For example, 100.755 at 2 decimals throws.
    		holder.strikePriceView.setText(strikePrice.setScale(productParam.getDecimal()).toString());
    		holder.payoutRateView.setText(payoutRate.setScale(nDecimal).toString());	    		

            return row;
        }
        
        private class ViewHolder
        {           		
            @BindId(R.id.tvStrikeLevel)
            TextView strikeLevelView;
            
            @BindId(R.id.tvExpiryDesc)
            TextView expiryDescView;

            @BindId(R.id.tvStrikePrice)
            TextView strikePriceView;

            @BindId(R.id.tvPayoutRate)
            TextView payoutRateView;
        }
    }
	
    // async task for getting payout rates
    private class PayoutRateTask extends ProgressTask
    {      
        @Override
        protected StatusResult doInBackground(Void... voids)
        {
            try
            {		            	
                // The third argument is passed as null, and sideIndex selects the side. Any
                // exception is logged and turned into a null result.
                Table table = ClientRequests.getPayoutRate(appContext.getSession().getUser(), productParam.getOptionId(), null, sideIndex);
                                
                StatusResult result = new StatusResult();
                result.setPayload(table);

                return result;
            }
            catch (Exception e)
            {
                Log.i("OptionOrder", "GetPayoutRateTask - doInBackground: ", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(StatusResult result)
        {
        	dismissProgress();
        	// With a null result the earlier rows, labels and adapter stay as they were.
        	if (result == null) return;
                                               
            int iRow, count = 0;
            int iCopy = 0;
            ArrayList copyRow = new ArrayList();
            // expiryTypes is replaced with a new map so that labels from the previous side do not
            // carry over.
            expiryTypes = new HashMap<String, Object>();
                       
            Table table = (Table) result.getPayload();
 
            try
            {   	
                // In the first pass, each record becomes a row map in copyRow, and the first
                // expiry type seen for each localized label is recorded.
                for (iRow = 0; iRow < table.size(); iRow++)
                {
                    Record record = table.getRecord(iRow);
                    // each column value of the particular row
                    
                    BigDecimal numStrikeLevel = record.getBigDecimal("numStrikeLevel");
                    String sExpiryDesc = record.getString("sExpiryDesc");
                    BigDecimal numPayoutRate = record.getBigDecimal("numPayoutRate");
                    int optionExpirtyType = record.getInteger("nOptionExpiryType");
                    int nDecimal = record.getInteger("nDecimal");
                    Date dtLastUpdate = record.getDate("dtLastUpdate");
                    Date dtCut = record.getDate("dtCut");
                    int nCutTime = record.getInteger("nCutTime");
                    
                    try
                    {
	                    // each row add in a HashMap
	                    HashMap<String, Object> payoutRate = new HashMap<String, Object>();
	
	                    // hashmap for each row
	                    payoutRate.put("numStrikeLevel", numStrikeLevel);
	                    payoutRate.put("sExpiryDesc", sExpiryDesc);
	                    payoutRate.put("numPayoutRate", numPayoutRate);
	                    payoutRate.put("nOptionExpiryType", optionExpirtyType);
	                    payoutRate.put("nDecimal", nDecimal);
	                    payoutRate.put("dtLastUpdate", dtLastUpdate);
	                    payoutRate.put("dtCut", dtCut);
	                    payoutRate.put("nCutTime", nCutTime);
	
	                    copyRow.add(payoutRate);
                    }
                    catch (Exception e)
                    {
                    	Log.i("OptionOrder", "GetPayoutRateTask - onPostExecute: ", e);
                    	// If any row fails to copy, the whole load stops before the grouped maps
                    	// or the list are touched.
                    	return;
                    }

                    // When two rows share a localized label, the first row's expiry type is kept.
                    if (!expiryTypes.containsKey(Localizer.lookup(sExpiryDesc)))
                    	expiryTypes.put(Localizer.lookup(sExpiryDesc), optionExpirtyType);                                
                }
                
                // sort the expiry types by value
                expiryTypes = sortByValue(expiryTypes);
                
                // iterate the sorted expiry types
                Set<Map.Entry<String, Object>> keys = expiryTypes.entrySet();
                Iterator<Map.Entry<String, Object>> s = keys.iterator();

                payoutRatesByExpiry = new HashMap<String, Object>();

                // group the payout rows by expiry type; a side with fewer groups shows none
                payoutRows.clear();
                // In the second pass, for each expiry type in sorted order, copies of the matching
                // rows are collected. count is the group's position in that order.
                while (s.hasNext())
                {
                    Map.Entry<String, Object> r = s.next();
                                       
                    String key = r.getKey().toString();
                    Integer val = (Integer) r.getValue();
                                       
                    ArrayList copyTO = new ArrayList();

                    // iterate thru each row here
                    for (iCopy = 0; iCopy < copyRow.size(); iCopy++)
                    {
                        HashMap<String, Object> copySer = (HashMap) copyRow.get(iCopy);
                        HashMap<String, Object> copyPay = new HashMap<String, Object>();

                        // Both sides are parsed from their string form, so the type values are
                        // compared as ints whatever their boxed class.
                        int value = Integer.parseInt(val.toString());
                        int value1 = Integer.parseInt(copySer.get("nOptionExpiryType").toString());

                        if (value == value1)
                        {
                            copyPay.put("numStrikeLevel", copySer.get("numStrikeLevel"));
                            copyPay.put("sExpiryDesc", copySer.get("sExpiryDesc"));
                            copyPay.put("numPayoutRate", copySer.get("numPayoutRate"));
                            copyPay.put("nOptionExpiryType", copySer.get("nOptionExpiryType"));
                            copyPay.put("nDecimal", copySer.get("nDecimal"));
                            copyPay.put("dtLastUpdate", copySer.get("dtLastUpdate"));
                            copyPay.put("dtCut", copySer.get("dtCut"));
                            copyPay.put("nCutTime", copySer.get("nCutTime"));

                            copyTO.add(copyPay);
                        }
                    }

                    // The key is the type's string form. The dialog listener looks groups up with
                    // expiryTypes.get(label).toString(), which gives the same form.
                    payoutRatesByExpiry.put(val.toString(), copyTO);

                    // the selected expiry's items are shown in the list
                    if (selectedExpiryIndex == count)
                    {
                        expiryButton.setText(key);
                        payoutRows.addAll(copyTO);
                    }
                    
                    count++;
                }
                
                String sBidAsk = (sideIndex == 0) ? productQuote.getBid() : productQuote.getClosePrice();
               
                // Each load builds a new adapter on payoutRows.
                payoutAdapter = new PayoutRateAdapter(groupParent, R.layout.option_order_itemrow, payoutRows);
                payoutRateList.setAdapter(payoutAdapter);              
                // the expiry dialog is built again from this load's labels
                removeDialog(0);
                
                refreshPayoutAdapter();
            }
            catch (Exception e)
            {
                Log.i("OptionOrder", "GetPayoutRateTask - onPostExecute: ", e);
            }
        }

        @Override
        protected void onPreExecute()
        {
        	// The progress dialog is shown in the parent group because this activity is hosted
        	// inside it.
        	showProgress(groupParent, "Option Order", "Waiting", null);
        }
    }
	
	/**
	 * payoutAdapter stays null until the first load finishes. Quote updates that arrive earlier
	 * only change the bid and ask views.
	 */
	private void refreshPayoutAdapter()
	{
	    // refresh the listview manually
		if (payoutAdapter != null)
			payoutAdapter.notifyDataSetChanged();
	}
	
	private void showQuote(Quote2 quote)
	{
		productQuote = quote;
		
		bidView.setText(quote.getClosePrice());
		askView.setText(quote.getBid());

		bidView.setTextColor(quote.getLastTrend().getColor2());
		askView.setTextColor(quote.getBidTrend().getColor2());
	}

	@Override
	public void onQuoteUnavailable()
	{
		// Posts the localized notice to messageHandler, which shows it as a short toast.
		messageHandler.obtainMessage(
				QuoteUpdateType.STATUS_CHANGE.ordinal(),
				Localizer.lookup("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
	}

	@Override
	public void onQuoteAvailable()
	{
	}

	/**
	 * The activity builds dialog 0 on first show and reuses it until the next payout load. Its
	 * labels come from expiryTypes as they were at that moment.
	 */
	public void btnExpiryDesc_onClick(View v)
	{
		// The first showDialog(0) call builds the dialog through onCreateDialog(0).
		showDialog(0);
	}

	public void btnSide_onClick(View r)
	{
		// Toggles 0 to 1 and back. The reload starts with the new side, and the label changes at
		// once while the load runs.
		sideIndex = (sideIndex + 1) % 2;

		PayoutRateTask pmr = new PayoutRateTask();
		pmr.execute();

		sideButton.setText(sideNames[sideIndex]);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option_order);		
		
		bindViews();
		
		int[] buttonIds = new int[] {
			R.id.btnSide,
			R.id.btnExpiryDesc
		};
		
		bindClickHandlers(buttonIds);

		appContext = getAppContext();
		// The activity must be hosted in a TabActivityGroup, or this cast throws.
		groupParent = (TabActivityGroup) this.getParent();

		productParam = (ProductInfo) getIntent().getSerializableExtra("com.zalrilio.ProductParam");
		productQuote = (Quote2) getIntent().getParcelableExtra("com.zalrilio.ProductQuote");
		
		setupItemClick();

		applySideNames(productParam.getOptionType());
		
		productNameView.setText(productParam.getPayoutName());
		// The feed is only created here. onResume starts it and onPause stops it.
		quoteFeed = new QuoteSubscriber(productParam.getPayoutName(), this);
		
		PayoutRateTask pmr = new PayoutRateTask();
		pmr.execute();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder ropBuilder = new AlertDialog.Builder(groupParent);
		DialogInterface.OnClickListener rppListener;

		switch (id)
		{
			case 0:
				// Labels follow the iteration order of expiryTypes, which after a load is the
				// sorted order. So item indexes here match the count positions in onPostExecute.
				int i = 0;
				// expiryTypes is empty until a payout load has finished.
				final CharSequence[] expiryLabels = new CharSequence[expiryTypes.size()];
				Set<Map.Entry<String, Object>> listTypes = expiryTypes.entrySet();

				for (Iterator<Map.Entry<String, Object>> s = listTypes.iterator(); s.hasNext(); i++)
				{
					Map.Entry<String, Object> r = s.next();
					expiryLabels[i] = (CharSequence) r.getKey().toString();
				}

				rppListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item)
					{
						// Storing the chosen position makes the next reload select the group at
						// the same position.
						selectedExpiryIndex = item;

						String expiryLabel = (String) expiryLabels[item];
						// The label maps to the expiry type, and the type's string form keys the
						// grouped rows in payoutRatesByExpiry.
						String key = expiryTypes.get(expiryLabel).toString();

						expiryButton.setText(expiryLabel);
						
						payoutRows.clear();
						payoutRows.addAll((ArrayList) payoutRatesByExpiry.get(key));
						payoutAdapter.notifyDataSetChanged();

						dismissDialog(0);
					}
				};

				// The current position starts out checked.
				ropBuilder.setSingleChoiceItems(expiryLabels, selectedExpiryIndex, rppListener);

				return ropBuilder.create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		try
		{
			// quoteFeed.stop() runs on a background task. Errors from stop() itself are swallowed.
			// Only a task that fails to start reaches the catch.
			new ProgressTask()
			{
				@Override
				protected StatusResult doInBackground(Void... voids)
				{
					try
					{
						quoteFeed.stop();
					}
					catch (Throwable e)
					{
					}

					return null;
				}

				@Override
				protected void onPostExecute(StatusResult sr)
				{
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
					// Cancelling the progress dialog cancels the task, and onCancelled then
					// dismisses the progress.
					showProgress(OptionOrder.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							cancel(true);
						}
					});
				}
	
			}.execute();
		}
		catch (Throwable e)
		{
			Log.e("OptionOrder", "Error in advanced quote stop.", e);

			new AlertDialog.Builder(groupParent).setMessage(Localizer.lookup("Stop Quote Fail")).setTitle(Localizer.lookup("Error"))
					.setNeutralButton(Localizer.lookup("OK"), null).show();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			// Same pattern as onPause, here starting the feed. Only a task that fails to start
			// shows the "Start Quote Fail" alert.
			new ProgressTask()
			{
				@Override
				protected StatusResult doInBackground(Void... voids)
				{
					try
					{
						quoteFeed.start();
					}
					catch (Throwable e)
					{
					}

					return null;
				}

				@Override
				protected void onPostExecute(StatusResult sr)
				{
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
					showProgress(OptionOrder.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							cancel(true);
						}
					});
				}

			}.execute();
		}
		catch (Throwable e)
		{
			Log.e("OptionOrder", "Error in advanced quote start.", e);

			new AlertDialog.Builder(groupParent).setMessage(Localizer.lookup("Start Quote Fail")).setTitle(Localizer.lookup("Error"))
					.setNeutralButton(Localizer.lookup("OK"), null).show();
		}
	}

	@Override
	public void onQuoteChanged(Quote2 quote)
	{
		// Posts the quote to messageHandler so that the views are updated on the handler's thread.
		messageHandler.obtainMessage(
				QuoteUpdateType.UPDATE_CHANGE.ordinal(),
				quote).sendToTarget();
	}
}
