// Stands in for the host's message lookup.
package com.ibm.di.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceHash {

	private final ResourceBundle bundle;

	public ResourceHash(String name) {
		bundle = ResourceBundle.getBundle(name);
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	public String getString(String key, Object arg) {
		return MessageFormat.format(bundle.getString(key), arg);
	}
}
