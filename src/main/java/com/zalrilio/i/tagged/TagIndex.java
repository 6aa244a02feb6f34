package com.zalrilio.i.tagged;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * This class will hold a pre-computed index of this tag that will be
 * used to resolve field indexes
 */
public class TagIndex {
	/**
	 * Maps each tag id to its column position. Insertion order follows the tag list.
	 */
	LinkedHashMap<Integer,Integer> indexByTag;
	
	public TagIndex(ArrayList<Integer> tag){
		indexByTag=new LinkedHashMap<Integer,Integer>(tag.size());
		for(int i=0;i<tag.size();i++) {
			// A repeated id keeps its last position, and size() then counts distinct ids only.
			indexByTag.put(tag.get(i),i);
		}
	}
	/**
	 * A missing id throws rather than returning a sentinel.
	 */
	public int indexOf(Integer key) throws FieldNotFoundException {
		Integer val=indexByTag.get(key);
		if(val==null) {
			throw new FieldNotFoundException("Tag "+key+" was not found!");
		}
		return val.intValue();
	}
	public int size() {
		return indexByTag.size();
	}
}
