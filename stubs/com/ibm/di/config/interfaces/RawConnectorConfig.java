// Stands in for the host's connector parameters.
package com.ibm.di.config.interfaces;

import java.util.Properties;

public class RawConnectorConfig extends Properties {

	public void setParameter(String name, String value) {
		setProperty(name, value);
	}

	public String getStringParameter(String name) {
		return getProperty(name);
	}
}
