/*
 * Turns an announcement XML stream into an AnnouncementData through SAX callbacks. startDocument
 * creates a fresh result. startElement records the notification's category and lang attributes, or
 * raises a flag for the text element just opened. characters appends text while a flag is up, and
 * endElement stores the collected text in the matching list and resets the buffer. getResult
 * returns null until a parse has reached startDocument.
 */
package com.zalrilio.news;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AnnouncementHandler extends DefaultHandler
{
    /**
     * Created anew in startDocument, so a second parse with the same handler yields a new object,
     * and the earlier one stays with whoever fetched it.
     */
    private AnnouncementData    result;
    private boolean             isNotification;
    private boolean             isHeadline;
    private boolean             isDate;
    private boolean             isDueDate;
    private boolean             isDateFormat;
    private boolean             isContent;

    /**
     * One buffer is shared by all text elements, so it is emptied after every end tag to keep one
     * element's text out of the next.
     */
    private String              textBuffer;

    private String              currentCategory;
    private String              currentLang;

    public AnnouncementHandler()
    {
        isNotification = false;
        isHeadline = false;
        isDate = false;
        isDueDate = false;
        isDateFormat = false;
        isContent = false;

        textBuffer = "";

        currentCategory = null;
        currentLang = null;
    }

    public AnnouncementData getResult()
    {
        return result;
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // SAX may deliver one element's text in several chunks, so the pieces are concatenated
        // rather than replaced.
        if (isNotification || isHeadline || isDate || isDueDate || isDateFormat || isContent)
        {
            textBuffer += new String(ch, start, length);
        }
    }

    @Override
    public void endDocument()
    {

    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // Matching uses localName, which SAX parsers fill only when namespace processing is on
        // (Announcement turns it on).
        if (localName.equals("notification"))
        {
            result.addCategory(currentCategory);
            result.addLang(currentLang);
            isNotification = false;
        }
        else if (localName.equals("headline"))
        {
            result.addHeadline(textBuffer);
            isHeadline = false;
        }
        else if (localName.equals("date"))
        {
            result.addDate(textBuffer);
            isDate = false;
        }
        else if (localName.equals("dueDate"))
        {
            result.addDueDate(textBuffer);
            isDueDate = false;
        }
        else if (localName.equals("dateFormat"))
        {
            result.addDateFormat(textBuffer);
            isDateFormat = false;
        }
        else if (localName.equals("content"))
        {
            result.addContent(textBuffer);
            isContent = false;
        }

        // Runs for every end tag, including names not matched above.
        textBuffer = "";
    }

    @Override
    public void startDocument()
    {
        result = new AnnouncementData();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        if (localName.equals("notification"))
        {
            // Held until the notification closes, so category and lang are appended once per
            // notification, after that notification's inner elements; getValue yields null for an
            // absent attribute, and that null is stored as it is.
            currentCategory = attributes.getValue("category");
            currentLang = attributes.getValue("lang");
        }
        else if (localName.equals("headline"))
        {
            isHeadline = true;
        }
        else if (localName.equals("date"))
        {
            isDate = true;
        }
        else if (localName.equals("dueDate"))
        {
            isDueDate = true;
        }
        else if (localName.equals("dateFormat"))
        {
            isDateFormat = true;
        }
        else if (localName.equals("content"))
        {
            isContent = true;
        }
    }
}
