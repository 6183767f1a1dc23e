// Stands in for the host's connector configuration.
package com.ibm.di.config.interfaces;

public class ConnectorConfig {

	private final RawConnectorConfig connectionConfig = new RawConnectorConfig();

	public RawConnectorConfig getConnectionConfig() {
		return connectionConfig;
	}
}
