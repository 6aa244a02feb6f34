/*
 * Holds one news headline and carries it between Android components as a Parcelable. It keeps the
 * time in milliseconds, the headline text, the story id and, once set, the story content. It is
 * built from a Bar record, whose open time, client and id supply the time, headline and story id.
 */
package com.zalrilio.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrilio.chart2.Bar;

/**
 * One headline of the news list, kept across a restart of the list and passed to the story
 * screen. The story text is filled in once the story arrives.
 */
public class NewsItem implements Parcelable
{
    private long   time;
    private String headline;
    private String storyId;
    private String content;

    /**
     * Takes the article time, the subject and the news id of the headline record.
     */
    public NewsItem(Bar news)
    {
        this.time = news.getOpenTime().getTime();
        this.headline = news.getClient();
        this.storyId = news.getId();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later field.
     */
    private NewsItem(Parcel in)
    {
        time = in.readLong();
        headline = in.readString();
        storyId = in.readString();
        // content is null until setContent, and Parcel's string calls carry that null through.
        content = in.readString();
    }

    public long getTime()
    {
        return time;
    }

    public String getHeadline()
    {
        return headline;
    }

    public String getStoryId()
    {
        return storyId;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    @Override
    public int describeContents()
    {
        // 0: the parcel holds no file descriptors or other specially handled objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(time);
        out.writeString(headline);
        out.writeString(storyId);
        out.writeString(content);
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild items and arrays from a parcel.
     */
    public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>()
    {
        @Override
        public NewsItem createFromParcel(Parcel in)
        {
            return new NewsItem(in);
        }

        @Override
        public NewsItem[] newArray(int size)
        {
            return new NewsItem[size];
        }
    };
}
