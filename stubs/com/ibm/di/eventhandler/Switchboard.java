// Stands in for the host integration server's event handler base class.
package com.ibm.di.eventhandler;

import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.entry.Entry;

public abstract class Switchboard implements Runnable {

	private ConnectorConfig configuration;
	private volatile boolean exit;

	public abstract String getVersion();

	public ConnectorConfig getConfiguration() {
		return configuration;
	}

	public void setConfiguration(ConnectorConfig configuration) {
		this.configuration = configuration;
	}

	public Switchboard getParent() {
		return this;
	}

	public void logmsg(Object message) {
		System.out.println(message);
	}

	public void threadStarted(Switchboard handler, Object x) {
		logmsg(handler.getClass().getSimpleName() + " started, version " + handler.getVersion());
	}

	public void threadStopped(Switchboard handler, Object x, Object y) {
		logmsg(handler.getClass().getSimpleName() + " stopped");
	}

	public boolean exitRequested() {
		return exit;
	}

	public void requestExit() {
		exit = true;
	}

	public void exitProcess(Exception e) {
		exit = true;
	}

	public void close() {
	}

	public void dispatchEvent(Entry en) throws Exception {
		logmsg(en);
	}
}
