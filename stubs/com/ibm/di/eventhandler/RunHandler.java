// Stands in for the host: runs the handler with the settings file named on the command line until Ctrl-C.
package com.ibm.di.eventhandler;

import com.ibm.di.config.interfaces.ConnectorConfig;

import java.io.FileInputStream;

public class RunHandler {

	public static void main(String[] args) throws Exception {
		ConnectorConfig config = new ConnectorConfig();
		try (FileInputStream in = new FileInputStream(args[0])) {
			config.getConnectionConfig().load(in);
		}
		LDAPSwitchboard handler = new LDAPSwitchboard();
		handler.setConfiguration(config);
		Thread thread = new Thread(handler);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			handler.requestExit();
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}));
		thread.start();
		thread.join();
	}
}
