/*
 * Carries a status code, a title, a detail text and an untyped payload from an operation back to
 * its caller.
 */
package com.zalrilio.trade2;

public class StatusResult
{
    /**
     * status is -1 until setStatus runs, and title and detail start empty rather than null.
     * payload stays null until set, and callers must cast it.
     */
    private int status = -1;
    private String title = "";
    private String detail = "";
    private Object payload = null;

    public String getTitle()
    {
        return this.title;
    }

    public String getDetail()
    {
        return this.detail;
    }

    public int getStatus()
    {
        return this.status;
    }

    public Object getPayload()
    {
        return this.payload;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setPayload(Object payload)
    {
        this.payload = payload;
    }
}
