package com.zalrilio.i.tagged;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Helper class that will allow different charset resolving on different usages.
 * If you don't set, it will return always UTF-8 or ASCII
 */
public class CharsetResolver {
	private HashMap<String,Charset> charsetNames;
	private Charset utf8=Charset.forName("UTF-8");
	private Charset ascii=Charset.forName("US-ASCII");
	
	/**
	 * Constructor that will create a resolver using default UTF-8 charsets
	 */
	public CharsetResolver() {}
	
	/**
	 * Retrieve a charset to be used for a given field
	 * @param ascii true if this is meant to be a ASCII String 
	 * @param tag the optional tag (name) this charset is asked, can be null
	 * @return the charset
	 */
	public Charset charsetFor(boolean ascii,String tag) {
		// Without a name map or a tag, the ascii flag alone picks US-ASCII or UTF-8.
		if(charsetNames==null || tag==null) {
			return ascii?this.ascii:utf8;
		}
		// A charset mapped to the tag wins over the ascii flag. An unmapped tag falls back to the
		// default pair.
		Charset charset=charsetNames.get(tag);
		if(charset!=null) {
			return charset;
		}
		return ascii?this.ascii:utf8;
	}
	
	/**
	 * Retrieve the name of a charset to be used to pick a charset for a given field
	 * @param ascii true if this is meant to be a ASCII String 
	 * @param tag the optional tag (name) this charset is asked, can be null
	 * @return the charset name
	 */
	public String charsetNameFor(boolean ascii,String tag) {
		Charset charset=charsetFor(ascii,tag);
		if(charset!=null) {
			return charset.name();
		}
		return null;
	}
}
