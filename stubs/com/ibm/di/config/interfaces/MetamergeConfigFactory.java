// Stands in for the host's configuration factory.
package com.ibm.di.config.interfaces;

public class MetamergeConfigFactory {

	public static void copyObject(RawConnectorConfig from, RawConnectorConfig to) {
		to.putAll(from);
	}
}
