/*
 * Implements a raw-typed List over an Object array plus a count of live slots; slots from count up
 * to the array length are spare and are nulled after removals. ensureCapacity is the single growth
 * point, and every insertion calls it before writing. Bulk operations given a List go to
 * index-based helpers (appendList, containsEach, removeEach, retainEach), and other collections
 * fall back to AbstractList. Custom serialization writes only the live elements, and clone copies
 * them into an array trimmed to the count.
 */
package com.zalrilio.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A list backed by a growable array, similar to ArrayList.
 * @see java.util.ArrayList
 */
public final class GrowableList extends AbstractList implements
		List, Cloneable, Serializable {
	/**
	 * Only slots below count hold elements; it is transient because writeObject sends just those,
	 * not the spare capacity.
	 */
	private transient Object[] elements;
	private int count;

	public GrowableList() {
		this(10);
	}

	/**
	 * A capacity of 0 is allowed: the first add then grows the array to one slot, since (0*3)/2+1
	 * is 1.
	 */
	public GrowableList(int initialCapacity) {
		super();
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: "+
					initialCapacity);
		this.elements = new Object[initialCapacity];
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// defaultWriteObject writes count, and the live elements follow in order; readObject reads
		// them back in that same order.
		out.defaultWriteObject();
		for (int i=0; i<count; i++)
			out.writeObject(elements[i]);
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The restored array is sized exactly to count, so the next add has to grow it.
		elements = new Object[count];
		for (int i=0; i<count; i++)
			elements[i] = in.readObject();
	}

	public boolean appendList(List anotherList){
		// The size is read once so that the growth request and the loop bound agree; elements are
		// read by index with get.
		int snapshotSize = anotherList.size();
		ensureCapacity(count + snapshotSize);
		for (int i=0; i<snapshotSize; i++){
			elements[count++]=anotherList.get(i);
		}
		// Returns true only if something was appended, as Collection.addAll does.
		return snapshotSize!=0;
	}

	public void add(int index, Object element) {
		if (index > count || index < 0)
			throw new IndexOutOfBoundsException(
					"Index: "+index+", Size: "+count);

		ensureCapacity(count+1);
		// Shifts slots index..count-1 one place right; when index equals count nothing moves and
		// this is an append.
		System.arraycopy(elements, index, elements, index + 1,
				count - index);
		elements[index] = element;
		count++;
	}

	public boolean add(Object o) {
		ensureCapacity(count + 1);
		elements[count++] = o;
		return true;
	}

	public boolean addAll(int index, Collection c) {
		if (index > count || index < 0)
			throw new IndexOutOfBoundsException(
					"Index: "+index+", Size: "+count);

		int snapshotSize = c.size();
		ensureCapacity(count + snapshotSize );

		// E.g. count 5, index 2, three new elements: slots 2..4 move to 5..7, slots 2..4 are then
		// filled from the iterator, and count becomes 8.
		int numMoved = count - index;
		if (numMoved > 0)
			System.arraycopy(elements, index, elements, index+snapshotSize,
					numMoved);

		// Exactly the snapshot size is read from the iterator, so c must not change size during
		// the call.
		Iterator iter = c.iterator();
		for (int i=0; i<snapshotSize; i++) {
			elements[index++] = iter.next();
		}

		count += snapshotSize;
		return snapshotSize!=0;
	}

	public boolean addAll(Collection c) {
		if (c instanceof List) return appendList((List) c);
		else return super.addAll(c);
	}

	public boolean addIfAbsent(Object o){
		// Scans from the end, matching with equals, or by identity for null.
		if (lastIndexOf(o)!=-1) return false;
		else {
			ensureCapacity(count+1);
			elements[count++] = o;
			return true;
		}
	}

	public boolean containsEach(List anotherList){
		int snapshotSize = anotherList.size();
		// Walks the other list from its last element down and stops at the first one not found
		// here.
		while((snapshotSize--)>0)
			if (indexOf(anotherList.get(snapshotSize))==-1) return false;
		return true;
	}

	/**
	 * Sets every element in the collection to null and resets the size to zero,
	 * keeping the backing array.
	 */
	public void clear() {
		for (int i=0; i<count; i++){
			elements[i]=null;
		}
		count=0;
	}

	public Object clone() {
		try {
			GrowableList v = (GrowableList)super.clone();
			// The copy gets its own array trimmed to count, but the element objects themselves are
			// shared with this list.
			v.elements = new Object[count];
			System.arraycopy(elements, 0, v.elements, 0, count);
			return v;
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public boolean contains(Object elem) {
		return indexOf(elem) >= 0;
	}

	public boolean containsAll(Collection c) {
		if (c instanceof List) return containsEach((List)c);
		else return super.containsAll(c);
	}

	public void ensureCapacity(int minCapacity) {
		int oldCapacity = elements.length;
		if (minCapacity>oldCapacity) {
			Object oldData[] = elements;
			// Grows by half plus one, e.g. 10 to 16 to 25; if that still falls short, as when
			// appending a large list, the requested size is used instead.
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			elements = new Object[newCapacity];
			// Only the live slots are copied; the spare ones start as null.
			System.arraycopy(oldData, 0, elements, 0, count);
		}
	}

	public boolean removeEach(List anotherList){
		int snapshotSize = anotherList.size();
		boolean result = false;
		while((snapshotSize--)>0)
		{
			Object target = anotherList.get(snapshotSize);
			int foundAt;
			// Repeats until no match is left, so every occurrence of each target is removed, not
			// just the first one found.
			while ((foundAt = lastIndexOf(target))!=-1){
				remove(foundAt);
				result = true;
			}
		}
		return result;
	}

	public boolean equals(Object o) {
		if (o instanceof List){
			List anotherList = (List)o;
			// Sizes are compared first so lists of different length fail without the
			// element-by-element walk of AbstractList.equals.
			if (count==anotherList.size()) return super.equals(o);
			else return false;
		}
		else return false;
	}

	public boolean retainEach(List anotherList) {
		boolean result = false;
		// Walks from the end so that remove(i), which shifts later slots left, never moves an
		// element that has not been checked yet.
		for(int i=count; (i--)>0;){
			if (anotherList.lastIndexOf(elements[i])==-1){
				remove(i);
				result = true;
			}
		}
		return result;
	}

	public Object get(int index) {
		return elements[index];
	}

	public int indexOf(Object elem) {
		if (elem == null) {
			for (int i = 0; i < count; i++)
				if (elements[i]==null)
					return i;
		} else {
			for (int i = 0; i < count; i++)
				if (elem.equals(elements[i]))
					return i;
		}
		return -1;
	}

	public boolean isEmpty() {
		return count==0;
	}

	public int lastIndexOf(Object elem) {
		if (elem == null) {
			for (int i = count-1; i >= 0; i--)
				if (elements[i]==null)
					return i;
		} else {
			for (int i = count-1; i >= 0; i--)
				if (elem.equals(elements[i]))
					return i;
		}
		return -1;
	}

	public Object remove(int index) {
		Object oldValue = elements[index];

		// E.g. count 5, remove(1): slots 2..4 move to 1..3, and slot 4 is nulled so the array
		// keeps no stale reference.
		int numMoved = count - index - 1;
		if (numMoved > 0)
			System.arraycopy(elements, index+1, elements, index,
					numMoved);
		elements[--count] = null; 

		return oldValue;
	}

	public boolean removeAll(Collection c) {
		if (c instanceof List) return removeEach((List)c);
		else return super.removeAll(c);
	}

	protected void removeRange(int fromIndex, int toIndex) {
		// Elements from toIndex on move down to fromIndex, then the vacated tail is nulled while
		// count drops; e.g. count 6, range 1..3: slots 3..5 go to 1..3, count becomes 4 and slots
		// 5 and 4 are cleared.
		int numMoved = count - toIndex;
		System.arraycopy(elements, toIndex, elements, fromIndex,
				numMoved);

		int newCount = count - (toIndex-fromIndex);
		while (count != newCount)
			elements[--count] = null;
	}

	public boolean retainAll(Collection c) {
		if (c instanceof List) return retainEach((List)c);
		else return super.retainAll(c);
	}

	public Object set(int index, Object element) {
		Object oldValue = elements[index];
		elements[index] = element;
		return oldValue;
	}

	public int size() {
		return count;
	}

	public Object[] toArray() {
		Object[] arrayCopy = new Object[count];
		System.arraycopy(elements, 0, arrayCopy, 0, count);
		return arrayCopy;
	}

	public Object[] toArray(Object a[]) {
		// A too-short array is replaced by a new one of the same component type and exactly count
		// long.
		if (a.length < count)
			a = (Object[])Array.newInstance(
					a.getClass().getComponentType(), count);

		System.arraycopy(elements, 0, a, 0, count);

		// In a longer array the slot just after the last element is set to null as a terminator;
		// slots after it are left unchanged.
		if (a.length > count)
			a[count] = null;

		return a;
	}

	public String toString() {
		// Three characters per element is only an initial sizing hint for the buffer.
		StringBuffer buf = new StringBuffer(count*3);
		buf.append('[');
		// For an empty list last is -1 and the loop does not run, giving "[]".
		for(int i=0, last=count-1; i<=last; i++){
			buf.append(String.valueOf(elements[i]));
			if (i<last) buf.append(", ");
		}
		buf.append(']');
		return buf.toString();
	}
}
