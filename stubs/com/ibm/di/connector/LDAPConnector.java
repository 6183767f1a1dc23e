// Stands in for the host's LDAP connector, doing its work over JNDI.
package com.ibm.di.connector;

import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.RawConnectorConfig;
import com.ibm.di.entry.Entry;

import java.util.Collections;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LDAPConnector {

	private final RawConnectorConfig rcc;
	private InitialLdapContext ctx;

	public LDAPConnector(ConnectorConfig config) {
		rcc = config.getConnectionConfig();
	}

	public void initialize(Object o) throws NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, rcc.getStringParameter("ldapUrl"));
		if (rcc.getStringParameter("ldapUsername") != null) {
			env.put(Context.SECURITY_PRINCIPAL, rcc.getStringParameter("ldapUsername"));
			env.put(Context.SECURITY_CREDENTIALS, rcc.getStringParameter("ldapPassword"));
		}
		ctx = new InitialLdapContext(env, null);
	}

	public InitialLdapContext getLdapContext() {
		return ctx;
	}

	/** Whether the root DSE lists the persistent search control. */
	public boolean supportsPersistantSearch() throws NamingException {
		Attribute a = ctx.getAttributes("", new String[] { "supportedControl" }).get("supportedControl");
		return a != null && a.contains("2.16.840.1.113730.3.4.3");
	}

	public Entry entry2at(SearchResult result) throws NamingException {
		Entry en = new Entry();
		for (Attribute a : Collections.list(result.getAttributes().getAll())) {
			en.setProperty(a.getID(), Collections.list(a.getAll()));
		}
		return en;
	}
}
