/*
 * Turns LDAP persistent-search notifications into switchboard events. run registers the listener
 * through initListener, then waits until exit is requested, and finally deregisters and closes the
 * contexts. initListener builds a runtime LDAPConnector from this handler's connection settings,
 * requires persistent-search support, and registers for events on the search base using the
 * configured filter and scope. Each JNDI callback stores the event's names, search results or
 * exception in instance fields. callEventFunction then copies those fields into an Entry,
 * dispatches it and clears the fields for the next event.
 */
package com.ibm.di.eventhandler;

import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.MetamergeConfigFactory;
import com.ibm.di.config.interfaces.RawConnectorConfig;
import com.ibm.di.connector.LDAPConnector;
import com.ibm.di.entry.Entry;
import com.ibm.di.function.SystemFunctions;
import com.ibm.di.server.ResourceHash;

import javax.naming.Binding;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;
import javax.naming.ldap.InitialLdapContext;

public class LDAPSwitchboard extends Switchboard implements NamespaceChangeListener, ObjectChangeListener {

	private static final String COPYRIGHT =
	"Licensed Materials - Property of Example Vendor \n" +
	"(c) Copyright Example Vendor 2003, 2006" +
	"     All Rights Reserved. \n" +
	"US Government Users Restricted Rights - Use, duplication or \n" +
	"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

	private final static String PROPERTIES_FILE = "ldapeventhandler";

	private final String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
	private int childCounter = 0;

	private String id = "LDAP Listener";

	// Class wide directory context pointers
	private InitialLdapContext ctx;
	private EventDirContext evt;

	private LDAPConnector conn;

	/**
	 * These fields carry one event from setVars (or namingExceptionThrown) into callEventFunction,
	 * which resets them all to null afterwards.
	 */
	private String oldName;
	private Object oldEntry;
	private String newName;
	private Object newEntry;
	private Exception error;

	private static ResourceHash sResHash = null;
	static {
		sResHash = new ResourceHash(PROPERTIES_FILE);
	}

	public LDAPSwitchboard() {
	}	

	/**
	 * Registers the LDAP listener and waits until an exit is requested.
	 *
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		threadStarted( this,null);
		try {
			initListener();
			while (!exitRequested()) {
				// The sleep only paces the exit check; an interrupt ends the loop through the
				// empty catch and still reaches the cleanup below.
				Thread.sleep(10000);
			}		
		} catch (InterruptedException iex) {
		} catch (Exception e) {
			getParent().logmsg(sResHash.getString("EVENTHANDLER.LDAP.RUN.EXC", e.toString()));
			e.printStackTrace();
			exitProcess(e);
		}
		// Deregistration and closing run on every exit path; failures are ignored so close and
		// threadStopped still run.
		if (evt != null) {
			try {
				evt.removeNamingListener(this);
				evt.close();
			} catch (Exception ex) {}
		}
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception ex) {}
		}
		close();
		threadStopped( this, null, null);
	}

	public void initListener() throws Exception  {

		ConnectorConfig config = SystemFunctions.createRuntimeConnector();
		RawConnectorConfig rcc = config.getConnectionConfig();

		// The configured connection parameters are copied first and the connector type is set
		// afterwards, so loadConnector always builds an LDAPConnector whatever type the
		// configuration named.
		MetamergeConfigFactory.copyObject(getConfiguration().getConnectionConfig(), rcc);
		rcc.setParameter("connectorType", "com.ibm.di.connector.LDAPConnector");

		//Init LDAPConnector
		conn = (LDAPConnector)SystemFunctions.loadConnector(config);
		// initialize must run before getLdapContext; the context it returns is closed by run, not
		// by initListener.
		conn.initialize(null);
		ctx = conn.getLdapContext();	

		// Without persistent search no events would ever arrive, so the exception reaches run,
		// which logs it and calls exitProcess.
		if (!conn.supportsPersistantSearch()) {
			String message = sResHash.getString("EVENTHANDLER.LDAP.NO.PERSSEARCH");			
			logmsg(message);
			throw new Exception(message);
		}
		String searchBase = rcc.getStringParameter("ldapSearchBase");
		String searchFilter = rcc.getStringParameter("ldapSearchFilter");
		String searchScope = rcc.getStringParameter("ldapSearchScope");
		

		// A value other than the three checked below, such as "sub", leaves the SearchControls
		// default scope, which is one level.
		if (searchScope == null) {
			searchScope = "subtree";
		}

		// get a dir context that can be used for event-notification
		evt = (EventDirContext) ctx.lookup(searchBase);
		if (evt == null) {
			throw new Exception(sResHash.getString("EVENTHANDLER.LDAP.GETCONTEXT.FAILED"));
		}

		// define search controls
		SearchControls c = new SearchControls();
		if (searchScope.equalsIgnoreCase("subtree")) {
			c.setSearchScope(SearchControls.SUBTREE_SCOPE);
		}
		if (searchScope.equalsIgnoreCase("onelevel")) {
			c.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		}
		if (searchScope.equalsIgnoreCase("base")) {
			c.setSearchScope(SearchControls.OBJECT_SCOPE);
		}
		// add the listener
		evt.addNamingListener("", searchFilter, c, this);
	}

	/**
	 * Only SearchResult bindings are kept as entries, because callEventFunction casts them to
	 * SearchResult for entry2at. An add event has no old binding and a remove event has no new
	 * one, so only one side gets set.
	 */
	private void setVars(NamingEvent evt) {
		Binding b = evt.getOldBinding();
		if (b != null) {
			oldName = b.getName();
			if (b instanceof SearchResult)
				oldEntry = b;
		}
		b = evt.getNewBinding();
		if (b != null) {
			newName = b.getName();
			if (b instanceof SearchResult)
				newEntry = b;
		}
	}

	public void objectAdded(NamingEvent evt) {
		setVars(evt);
		callEventFunction("objAdded");
	}

	public void objectRemoved(NamingEvent evt) {
		setVars(evt);
		callEventFunction("objRemoved");
	}

	public void objectRenamed(NamingEvent evt) {
		setVars(evt);
		callEventFunction("objRenamed");
	}

	/**
	 * Only the error is set here, so the dispatched Entry holds just the operation and ldap.error.
	 */
	public void namingExceptionThrown(NamingExceptionEvent evt) {
		error = evt.getException();
		callEventFunction("handleError");
	}

	public void objectChanged(NamingEvent evt) {
		setVars(evt);
		callEventFunction("objModified");
	}

	public void addEventProperties(Entry en) throws Exception{
		en.setProperty("event.originator", this);
		en.setProperty("event.connector", conn);
	}

	/**
	 * For a rename from "cn=a" to "cn=b", the Entry gets ldap.operation "objRenamed", ldap.dn
	 * "cn=a" and ldap.newdn "cn=b". Note that ldap.dn always holds the old name, so an add event
	 * sets only ldap.newdn.
	 */
	public void callEventFunction(String opcode) {
		try {
			Entry en = new Entry();
			addEventProperties( en);
			en.setProperty("ldap.operation", opcode);
			if (error!=null) {
				en.setProperty("ldap.error", error);
			}
			if (oldName != null) {
				en.setProperty("ldap.dn", oldName);
			}
			if (newName != null) {
				en.setProperty("ldap.newdn", newName);
			}
			if (oldEntry != null) {
				en.setProperty("ldap.entry", conn.entry2at((SearchResult) oldEntry));
			}
			if (newEntry != null) {
				en.setProperty("ldap.newentry", conn.entry2at((SearchResult) newEntry));
			}
			
			dispatchEvent( en);
		} catch (Exception e) {
			logmsg(e);
			e.printStackTrace();
		}
		// The fields are cleared even when building or dispatching the entry failed, so stale
		// values never reach the next event.
		oldName = null;
		newName = null;
		oldEntry = null;
		newEntry = null;
		error = null;
	}
	
	public String getVersion() {
		return "2.1-di6.1.1 1.16 2006/08/22";
	}


}
