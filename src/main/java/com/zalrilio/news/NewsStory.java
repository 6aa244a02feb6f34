package com.zalrilio.news;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;

public class NewsStory
        extends BaseActivity
{

    // user interface
    @BindId(R.id.tvHeadline)
    private TextView headlineView;
    @BindId(R.id.tvStory)
    private TextView storyView;

    private NewsItem  newsItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_story);
        bindViews();

        Intent intent = getIntent();
        // Expects the NewsItem that News puts under "com.zalrilio.NewsTitle". It is null if the intent
        // lacks that extra.
        newsItem = intent.getParcelableExtra("com.zalrilio.NewsTitle");

        headlineView.setText(newsItem.getHeadline());
        // Carriage returns are removed, so CRLF line ends display as single line breaks.
        storyView.setText(newsItem.getContent().replaceAll("\r", ""));
    }
}
