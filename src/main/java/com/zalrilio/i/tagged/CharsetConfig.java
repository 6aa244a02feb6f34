package com.zalrilio.i.tagged;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Helper class used to encode string values into the Packet for tagged packets. Holds configurations for default character sets
 * and fieldSpecific character sets for individual field IDs
 */
public class CharsetConfig {
	
	/** Default Charset for representing strings that aren't constrained to ASCII */
	private Charset utf8Charset = Charset.forName("UTF-8");
	
	/** Default Charset for representing strings that are constrained to ASCII */
	private Charset asciiCharset = Charset.forName("US-ASCII");
	
	/** maps from fieldID to specific Charset that is used to encode string associated with that field. If
	 * charset does not exist, then we default to utf8Charset or asciiCharset, depending on whether or not string must be ASCII only */
	private HashMap<Integer, Charset> charsetMap;
	
	/**
	 * Keeps the UTF-8 and US-ASCII defaults and no per-field map, so every lookup falls back to a
	 * default.
	 */
	public CharsetConfig() {
	}
	
	public CharsetConfig(Charset utf8Charset, Charset asciiCharset) {
		this(utf8Charset, asciiCharset, null);
	}
	
	/**
	 * Charsets are stored as given; a null default makes getCharset return null for any field
	 * without its own mapping.
	 */
	public CharsetConfig(Charset utf8Charset, Charset asciiCharset, HashMap<Integer, Charset> charsetMap) {
		this.utf8Charset = utf8Charset;
		this.asciiCharset = asciiCharset;
		this.charsetMap = charsetMap;		
	}
	
	/**
	 * A per-field entry wins outright: the same charset is returned whether asciiOnly is true or
	 * false.
	 */
	public Charset getCharset(boolean asciiOnly, Integer fieldId) {
		if (this.charsetMap != null && fieldId != null) {
			Charset charset = this.charsetMap.get(fieldId);
			if (charset != null) {
				return charset;
			} else {
				return asciiOnly ? this.asciiCharset : this.utf8Charset;
			}
		} else {
			return asciiOnly ? this.asciiCharset : this.utf8Charset;
		}
	}
	
	/**
	 * Returns null when the resolved charset is null.
	 */
	public String getCharsetName(boolean asciiOnly, Integer fieldId) {
		Charset cset = this.getCharset(asciiOnly, fieldId);
		if (cset != null) {
			return cset.name();
		} else {
			return null;
		}
	}
}
