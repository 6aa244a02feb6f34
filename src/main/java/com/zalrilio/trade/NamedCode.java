/*
 * Pairs an int code with a display name; equals and hashCode use only the code, and the name
 * appears only through toString.
 */
package com.zalrilio.trade;

public class NamedCode {
    private int code;
    private String name;

    public NamedCode(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode()	{
    	return this.code;
    }

    public boolean equals(Object obj) {return obj instanceof NamedCode && code == ((NamedCode)obj).code;}

    public int hashCode() {return code;}

    public String toString()	{
    	return this.name;
    }
}
