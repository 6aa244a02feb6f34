/*
 * Shows a language-filtered news headline list inside a tab group and opens a story screen for a
 * tapped item. onCreate builds one radio button per server news language code, restores or picks
 * the checked language, registers with the market control manager and sends the first history
 * request. Replies come back through setHistory or updateTickers and are merged into newsItemList.
 * Tapping a row stores the item and requests its story, whose text arrives in setSymbolEntry and
 * is handed to NewsStory through the tab group. The language code, checked button id and list are
 * saved to the instance state and restored on recreation.
 */
package com.zalrilio.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.chart2.ChartSeries;
import com.zalrilio.chart2.SymbolEntry;
import com.zalrilio.chart2.Bar;
import com.zalrilio.localization.Localizer;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.BaseActivity2;
import com.zalrilio.ui.util.BindId;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.MarketControlManager;
import com.zalrilio.ui.util.ChartControl;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ProgressTask;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TabActivityGroup;
import com.zalrilio.ui.util.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists news headlines for the selected language. It registers as a primary view on the market
 * control manager and receives its ChartControl callbacks. List changes are applied through
 * handler, so they run on the UI thread.
 */
public class News extends BaseActivity2 implements ChartControl
{
    // user interface
    @BindId(R.id.rgrpLang)
    private RadioGroup      radioGrp_Lang;          // list of languages
    /**
     * Shows the failure text set by updateEmptyView, which runs with every applied batch and every
     * history failure.
     */
    @BindId(R.id.empty_center)
    private TextView        empty;

    /**
     * The hosting tab group, used as the context for dialogs and toasts and to launch the story
     * screen.
     */
    private TabActivityGroup parentGroup ;

    // adapter
    private NewsAdapter     adapter;

    private MarketControlManager marketControlManager ;
    /**
     * The adapter wraps this very list, so adapter.clear() empties it and direct changes need
     * notifyDataSetChanged; it is also saved to the instance state as a parcelable list.
     */
    private final ArrayList<NewsItem>   newsItemList    = new ArrayList<NewsItem>();
    /**
     * Also returned by getLocale and sent with story requests.
     */
    private String          langCode;
    private NewsItem        selectedItem;

    /**
     * Stays -1 until setRequestId is called.
     */
    private int             selectedLangId = -1;

    /**
     * Raised when a language switch starts, so that the first batch after it turns the loading
     * state off.
     */
    private boolean         langChanging;
    private final Handler   handler                     = new Handler();
    /**
     * Becomes true one second after each resume and false on destroy; while false, updateEmptyView
     * shows no failure text.
     */
    private boolean         isResumed                   = false;

    private AppContext appContext;

    /*
     * News row ViewHolder
     */
    private static class NewsViewHolder
    {
        @BindId(R.id.tvDate)
        TextView dateView;
        @BindId(R.id.tvHeadline)
        TextView headlineView;
    }

    private class NewsAdapter extends ArrayAdapter<NewsItem>
    {
        private int     rowColor;
        private int     altRowColor;
        /**
         * Read once, when the adapter is built, so a later change to the login timestamp does not
         * affect the shown dates.
         */
        private long    timeOffset;

        private Context context;
        private int     itemLayoutResource;

        public NewsAdapter(Context context, int itemLayoutResource, List<NewsItem> newsItemList)
        {
            super(context, -1, newsItemList); // layout resource is specified in getView()

            this.context = context;
            this.itemLayoutResource = itemLayoutResource;
            timeOffset = appContext.getLoginInfo().getTimestamp();

            rowColor = getResources().getColor(R.color.row);
            altRowColor = getResources().getColor(R.color.altRow);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            NewsViewHolder holder;
            View view;
            // Rows are recycled: a new view gets its holder injected and stored as its tag, and a
            // reused view gives its holder back from the tag.
            if (convertView == null)
            {
                view = LayoutInflater.from(context).inflate(itemLayoutResource, parent, false);

                holder = new NewsViewHolder();
                UiHelper.injectViews(holder, view);

                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (NewsViewHolder) view.getTag();
            }

            // Even positions take the alternate color: rows 0, 2 and 4 use altRow, and rows 1 and
            // 3 use row.
            int color = (position % 2 == 0) ? altRowColor : rowColor;
            view.setBackgroundColor(color);

            NewsItem item = getItem(position);
            long dateTime = item.getTime() + timeOffset;

            // Shows month-day and hour:minute of the offset time, with no year.
            holder.dateView.setText(DateFormat.format("MM-dd kk:mm", dateTime));
            holder.headlineView.setText(item.getHeadline());

            return view;
        }

    }// endclass NewsAdapter

    /**
     * The chart fields of the interface do not apply to a news list, so these three getters return
     * 0.
     */
    @Override
    public int getProductId()
    {
        return 0;
    }

    @Override
    public int getPeriod()
    {
        return 0;
    }

    @Override
    public int getChartType()
    {
        return 0;
    }

    @Override
    public void setRequestId(int selectedLangId)
    {
        this.selectedLangId = selectedLangId;
    }

    @Override
    public int getRequestId()
    {
        return selectedLangId;
    }

    @Override
    public String getLocale()
    {
        return langCode;
    }

    @Override
    public void setMessage(String message)
    {
        // The toast uses the tab group as its context.
        Toast.makeText(parentGroup,message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
        bindViews();
        bindViews();

        // hosting tab activity group
        parentGroup             = (TabActivityGroup) getParent();

        appContext              = getAppContext();
        marketControlManager             = appContext.getMarketControl();

        langCode                = savedInstanceState == null ? null : savedInstanceState.getString("com.zalrilio.sNewsLangCode");
        langCode                = langCode == null ? marketControlManager.getLocaleCodes().get(marketControlManager.getUserId()) : langCode;

        adapter = new NewsAdapter(this, R.layout.news_item, newsItemList);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {
                // view current story
                loadStory(newsItemList.get(position));
            }
        });

        // populate language selection radio buttons
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        // The comma-separated codes from the server config decide which buttons exist and in what
        // order.
        splitter.setString(ServerConfig.getInstance().getNewsLangCodes());

        Map<String, String> langStrings = marketControlManager.getLocaleStrings();
        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                // clearCheck reports -1, and an id not found in this group has no tag to read, so
                // both are ignored.
                if (radioGroup == null || checkedId < 0 || radioGroup.findViewById(checkedId) == null)
                {
                    return;
                }
                changeLanguage((String) radioGroup.findViewById(checkedId).getTag());
            }
        };

        // populate radio-group
        int i = 0;
        for (String langCode : splitter)
        {
            RadioButton rb = new GESRadioButton(this);
            // Ids count from 1 in split order, so the first language gets id 1; a saved button id
            // refers to this numbering.
            rb.setId(++i);
            rb.setTag(langCode);
            // The label is the locale string for the code, parsed as HTML.
            rb.setText(Html.fromHtml(langStrings.get(langCode)));
            rb.setTextSize(12);
            // Width 0 with weight 1 gives every button an equal share of the row.
            radioGrp_Lang.addView(rb, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        if (savedInstanceState != null)
        {
            @SuppressWarnings("rawtypes")
            ArrayList newsList = savedInstanceState.getParcelableArrayList("com.zalrilio.NewsList");
            if (newsList != null)
            {
                newsItemList.clear();
                newsItemList.addAll(newsList);
                adapter.notifyDataSetChanged();
            }

            // Falls back to the first button when the saved state holds no button id.
            radioGrp_Lang.check(savedInstanceState.getInt("com.zalrilio.NewsLangButtonId", radioGrp_Lang.getChildAt(0).getId()));
        }
        else
        {
            // get default language from Preferences
            String sLangCode = Preferences.getInstance().getString("sLangCode", "en");
            // The stored preference code is mapped through the locale codes before it is matched
            // against the button tags.
            sLangCode = marketControlManager.getLocaleCodes().get(sLangCode);

            int buttonId = 0;
            try
            {
                // findViewWithTag returns null when no button carries the code, and the resulting
                // NullPointerException selects the first button instead.
                buttonId = radioGrp_Lang.findViewWithTag(sLangCode).getId();
            }
            catch (NullPointerException ex)
            {
                Log.e(this.getClass().getSimpleName(), "sLangCode in Preferences not match with News Language Codes");
                buttonId = radioGrp_Lang.getChildAt(0).getId();
            }
            radioGrp_Lang.check(buttonId);
        }

        // The checked button's language is loaded; with none checked, the translator's.
        View checked = radioGrp_Lang.findViewById(radioGrp_Lang.getCheckedRadioButtonId());
        langCode = checked != null ? (String) checked.getTag()
                : marketControlManager.getLocaleCodes().get(appContext.getTranslator().getLanguage());

        marketControlManager.addPrimaryView(this);

        // The listener is set after the checks above, so this call sends the one first request.
        radioGrp_Lang.setOnCheckedChangeListener(listener);
        changeLanguage(langCode);
    }

    /**
     * Stores the item, then requests its story. setSymbolEntry uses the stored item when the
     * answer arrives. The request is sent in the background.
     */
    private void loadStory(NewsItem selectedItem)
    {
        this.selectedItem                = selectedItem;

        try
        {
            new ProgressTask()
            {
                @Override
                protected void onPreExecute()
                {
                    showProgress(getParent(), null, null, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }

                @Override
                protected StatusResult doInBackground(Void... params)
                {
                    try
                    {
                        marketControlManager.requestChart(News.this, langCode, selectedItem.getStoryId());
                    }
                    catch (Throwable t)
                    {
                        // failures are ignored
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(StatusResult result)
                {
                    dismissProgress();
                }

                @Override
                protected void onCancelled()
                {
                    dismissProgress();
                }
            }.execute();
        }
        catch (Throwable t)
        {
            Log.e("News", "Error in advanced quote stop.", t);
            new AlertDialog.Builder(parentGroup).setMessage(Localizer.lookup("Start News Story Fail")).setTitle(Localizer.lookup("Error"))
                    .setNeutralButton(Localizer.lookup("OK"), null).show();
        }
    }

    private void changeLanguage(String langCode)
    {
        // Clearing the adapter also empties newsItemList, which it wraps.
        adapter.clear();

        this.langCode = langCode;

        startNews();

        setLoading(true);

        // Setting the flag after the task starts still comes first, because replies reach
        // applyNews through the handler, which runs only after this UI-thread method returns.
        langChanging = true;
    }

    private void startNews()
    {
        try
        {
            new StartNewsTask().execute();
        }
        catch (Throwable t)
        {
            Log.e("News", "Error in news start.", t);
            new AlertDialog.Builder(parentGroup).setMessage(Localizer.lookup("Start News Fail")).setTitle(Localizer.lookup("Error"))
                    .setNeutralButton(Localizer.lookup("OK"), null).show();
        }
    }

    /**
     * Sends the history request. Cancelling the progress dialog cancels the task, and
     * onCancelled dismisses the dialog.
     */
    private class StartNewsTask extends ProgressTask
    {
        @Override
        protected void onPreExecute()
        {
            showProgress(getParent(), null, null, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancel(true);
                }
            });
        }

        @Override
        protected StatusResult doInBackground(Void... params)
        {
            marketControlManager.requestHistory(News.this);
            return null;
        }

        @Override
        protected void onPostExecute(StatusResult result)
        {
            dismissProgress();
        }

        @Override
        protected void onCancelled()
        {
            dismissProgress();
        }

    }

    private void stopNews()
    {
        try
        {
            new StopNewsTask().execute();
        }
        catch (Throwable t)
        {
            Log.e("News", "Error in news stop.", t);
            new AlertDialog.Builder(parentGroup).setMessage(Localizer.lookup("Stop News Fail")).setTitle(Localizer.lookup("Error"))
                    .setNeutralButton(Localizer.lookup("OK"), null).show();
        }
    }

    /**
     * Started from onDestroy; sends requestDetails for this view in the background behind a
     * cancellable progress dialog.
     */
    private class StopNewsTask extends ProgressTask
    {
        @Override
        protected void onPreExecute()
        {
            showProgress(getParent(), null, null, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancel(true);
                }
            });
        }

        @Override
        protected StatusResult doInBackground(Void... params)
        {
            marketControlManager.requestDetails(News.this);
            return null;
        }

        @Override
        protected void onPostExecute(StatusResult result)
        {
            dismissProgress();
        }

        @Override
        protected void onCancelled()
        {
            dismissProgress();
        }
    }

    @Override
    public void onChartFailed()
    {
    }

    @Override
    public void onChartReady()
    {
    }

    @Override
    public void showLoading()
    {
    }

    @Override
    public void onDisconnected()
    {
    }

    @Override
    public void onHistoryFinished()
    {
    }

    public void updateEmptyView()
    {
        // updates empty message

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The failure text appears only while disconnected and once the one-second resume
                // delay has passed; otherwise the view is made transparent and empty.
                if (!marketControlManager.isConnected() && isResumed)
                {
                    empty.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.half_transparent));
                    empty.setText(localize("Err_Fail_To_Get_News"));
                }
                else
                {
                    empty.setBackgroundColor(Color.TRANSPARENT);
                    empty.setText("");
                }
            }
        });
    }

    @Override
    public void onHistoryFailed()
    {
        updateEmptyView();
    }

    private void applyNews(boolean inform, boolean newsOnTop, List<Bar> news)
    {
        // Only the first batch after a language change ends the loading state.
        if (langChanging)
        {
            langChanging = false;
            setLoading(false);
        }

        updateEmptyView();

        // With inform set, the batch replaces the list; otherwise it is merged into the existing
        // items.
        if (inform)
        {
            newsItemList.clear();
        }

        // An empty reply arrives as null with inform set: the list is just cleared.
        if (news == null)
        {
            news = new ArrayList<Bar>();
        }

        List<NewsItem> list = new ArrayList<NewsItem>(news.size());
        // The copy holds the list's monitor, so a producer that also locks on it cannot change the
        // list during the loop.
        synchronized (news)
        {
            for (Bar n : news)
            {
                list.add(new NewsItem(n));
            }
        }

        // The batch goes before the existing items and keeps its own order: existing [A, B] plus
        // batch [C, D] gives [C, D, A, B].
        if (newsOnTop)
        {
            newsItemList.addAll(0, list);
        }
        else
        {
            newsItemList.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setHistory(final boolean inform, final boolean newsOnTop, final List<Bar> news)
    {
        // Posting moves the list update onto the handler's thread, where the adapter is changed.
        handler.post(new Runnable()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void run()
            {
                applyNews(inform, newsOnTop, news);
            }
        });
    }

    @Override
    public void updateTickers(final List<Bar> news)
    {
        // A ticker update replaces the list, with the batch at the top, just as a history reply
        // with inform set does.
        setHistory(true, true, news);
    }

    @Override
    public void setSymbolEntry(final SymbolEntry se)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Relies on loadStory having set selectedItem; without it this is null. The
                // entry's label is the story text.
                selectedItem.setContent(se.getLabel());

                Intent newsIntent = new Intent(parentGroup, NewsStory.class);
                newsIntent.putExtra("com.zalrilio.NewsTitle", selectedItem);

                parentGroup.launchActivity(newsIntent.getComponent().getClassName(), newsIntent);
            }
        });
    }

    @Override
    public void setChartSeries(boolean toUpdate, ChartSeries series)
    {
    }

    @Override
    public long getRequestOptions()
    {
        return 0;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        isResumed = false;

        // Null when onCreate did not get that far, and then there is nothing to stop or
        // unregister.
        if (marketControlManager != null)
        {
            stopNews();
            marketControlManager.removePrimaryView(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Forces every visible row to be rebuilt through getView.
        getListView().invalidateViews();

        // isResumed turns true only after a second, so an empty-view update right after resuming
        // shows no failure text.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                isResumed = true;
            }
        }, 1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putString("com.zalrilio.sNewsLangCode", langCode);
        savedInstanceState.putInt("com.zalrilio.NewsLangButtonId", radioGrp_Lang.getCheckedRadioButtonId());
        // Restored in onCreate under the same key, which requires NewsItem to be Parcelable.
        savedInstanceState.putParcelableArrayList("com.zalrilio.NewsList", newsItemList);
    }

}
