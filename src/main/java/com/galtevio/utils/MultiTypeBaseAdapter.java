/*
 * Base list adapter that gives each item a view type equal to the index of the first constructor
 * class the item is an instance of, and reports the number of classes as the view type count.
 * Subclasses supply the items and views, and every item id is 0.
 */
package com.galtevio.utils;

import android.widget.BaseAdapter;

public abstract class MultiTypeBaseAdapter extends BaseAdapter {

	private final Class<?>[] classes;
	
	public MultiTypeBaseAdapter(Class<?>... classes) {
		this.classes = classes;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return classes.length;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		if (item == null) {
			throw new NullPointerException("Null returned from getItem for position " + position
					+ ".  This adapter does not support null items.  " + acceptableClassList());
		}
		// Order matters: a superclass listed before one of its subclasses also takes that
		// subclass's items.
		for (int i = 0; i < classes.length; i++) {
			Class<?> acceptableClass = classes[i];
			if (acceptableClass.isInstance(item)) {
				return i;
			}
		}
		// An item that matches no class throws, and the message lists the accepted class names.
		throw new ArrayIndexOutOfBoundsException("Unrecognized class of object at position " + position
				+ ".  Given class: " + item.getClass().getName() + ".  " + acceptableClassList());
	}
	
	private String acceptableClassList() {
		StringBuilder sb = new StringBuilder();
		sb.append("Acceptable classes of objects include: ");
		for (int i=0; i<classes.length; i++) {
			Class<?> clazz = classes[i];
			if (i > 0) sb.append(", ");
			sb.append(clazz.getName());
		}
		return sb.toString();
	}

}
