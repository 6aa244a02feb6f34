package com.zalrilio.news;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabActivityGroup;

/**
 * Tab container whose first screen is the News list. News requires this group as its parent.
 */
public class NewsGroup extends TabActivityGroup
{
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // start by launching the news list activity in tab group
        String newsListClassName = News.class.getName();
        Intent newsListIntent = new Intent(this, News.class);
        launchActivity(newsListClassName, newsListIntent);
    }
}
