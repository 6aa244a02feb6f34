/*
 * Collects parsed announcement fields into separate string lists, one per field, which the SAX
 * handler fills as each element closes and callers read back through the getters. Entries of
 * different lists line up by index only when every announcement supplies each element exactly
 * once, because the handler appends per element and a missing element shifts the later entries of
 * that list.
 */
package com.zalrilio.news;

import java.util.ArrayList;

public class AnnouncementData
{
    /**
     * Getters hand out these live lists rather than copies, so a caller that modifies a returned
     * list changes this object's contents.
     */
    private ArrayList<String>   langs;
    private ArrayList<String>   categories;
    private ArrayList<String>   contents;
    private ArrayList<String>   headlines;
    private ArrayList<String>   dates;
    private ArrayList<String>   dueDates;
    private ArrayList<String>   dateFormats;

    /**
     * All seven lists start empty, so getters never return null and the add methods can append
     * right away.
     */
    public AnnouncementData()
    {
        categories = new ArrayList<String>();
        contents = new ArrayList<String>();
        headlines = new ArrayList<String>();
        dates = new ArrayList<String>();
        dueDates = new ArrayList<String>();
        dateFormats = new ArrayList<String>();
        langs = new ArrayList<String>();
    }

    public void addCategory(String category)
    {
        categories.add(category);
    }

    public void addContent(String content)
    {
        contents.add(content);
    }

    public void addDate(String date)
    {
        dates.add(date);
    }

    public void addDateFormat(String dateFormat)
    {
        dateFormats.add(dateFormat);
    }

    public void addDueDate(String dueDate)
    {
        dueDates.add(dueDate);
    }

    public void addHeadline(String headline)
    {
        headlines.add(headline);
    }

    public void addLang(String lang)
    {
        langs.add(lang);
    }

    public ArrayList<String> getCategories()
    {
        return categories;
    }

    public ArrayList<String> getLangs()
    {
        return langs;
    }

    public ArrayList<String> getDates()
    {
        return dates;
    }

    public ArrayList<String> getDueDates()
    {
        return dueDates;
    }

    public ArrayList<String> getHeadlines()
    {
        return headlines;
    }

    public ArrayList<String> getContents()
    {
        return contents;
    }
}
