// Stands in for the host's system functions.
package com.ibm.di.function;

import com.ibm.di.config.interfaces.ConnectorConfig;

public class SystemFunctions {

	public static ConnectorConfig createRuntimeConnector() {
		return new ConnectorConfig();
	}

	public static Object loadConnector(ConnectorConfig config) throws Exception {
		String type = config.getConnectionConfig().getStringParameter("connectorType");
		return Class.forName(type).getConstructor(ConnectorConfig.class).newInstance(config);
	}
}
