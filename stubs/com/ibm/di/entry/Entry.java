// Stands in for the host's entry: named properties, printed in order.
package com.ibm.di.entry;

import java.util.TreeMap;

public class Entry extends TreeMap<String, Object> {

	public void setProperty(String name, Object value) {
		put(name, value);
	}
}
