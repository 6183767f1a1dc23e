/*
 * Tests LDAPSwitchboard against an ApacheDS server that starts once for the class in a temporary
 * folder, and against an UnboundID in-memory server for the refusal case. Each test runs a Handler
 * on its own thread through start. start waits until the handler's persistent search is
 * registered, an event arrives, or the thread ends. The test then changes entries through the
 * shared JNDI context and polls the handler's queue. The directory is kept across tests, so each
 * test uses its own RDNs.
 */
package com.ibm.di.eventhandler;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.entry.Entry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import java.util.*;
import java.util.concurrent.*;
import javax.naming.Context;
import javax.naming.directory.*;
import org.apache.directory.server.ApacheDsService;
import org.apache.directory.server.core.api.InstanceLayout;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class LDAPSwitchboardTest {

	/**
	 * BASE begins with a comma so it can be appended to an RDN; substring(1) strips that comma
	 * where a bare base DN is needed.
	 */
	static final String URL = "ldap://localhost:10389", BASE = ",dc=example,dc=com";
	static final BasicAttributes OU = new BasicAttributes("objectClass", "organizationalUnit");

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static ApacheDsService directory = new ApacheDsService();
	static DirContext ldap;

	/**
	 * Queues events and records the exit exception instead of logging, so tests can inspect both;
	 * thread runs this handler but only start starts it.
	 */
	static class Handler extends LDAPSwitchboard {
		final BlockingQueue<Entry> events = new LinkedBlockingQueue<>();
		final Thread thread = new Thread(this);
		Exception exit;

		public void dispatchEvent(Entry en) {
			events.add(en);
		}

		public void exitProcess(Exception e) {
			exit = e;
		}
	}

	@BeforeClass
	public static void startDirectory() throws Exception {
		directory.start(new InstanceLayout(folder.getRoot()));
		// The Map is copied into a Hashtable because InitialDirContext takes one; this context
		// makes the changes the handler should report.
		ldap = new InitialDirContext(new Hashtable<>(Map.of(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory", Context.PROVIDER_URL, URL)));
	}

	@AfterClass
	public static void stopDirectory() throws Exception {
		directory.stop();
	}

	/** Runs a handler as the host does, until ApacheDS holds its persistent search or it ends. */
	static Handler start(String url, String scope, String filter) throws Exception {
		ConnectorConfig config = new ConnectorConfig();
		config.getConnectionConfig().putAll(Map.of("ldapUrl", url, "ldapSearchBase", BASE.substring(1), "ldapSearchFilter", filter, "ldapSearchScope", scope));
		Handler h = new Handler();
		h.setConfiguration(config);
		// The loop below compares the size of this registration list with its count before the
		// thread starts.
		List<?> searches = directory.getDirectoryService().getEventService().getRegistrationEntries();
		int before = searches.size();
		h.thread.start();
		// Waits at most 100 × 50 ms = 5 s. Without this wait, changes made before the search is
		// registered would never be reported.
		for (int i = 0; i < 100 && h.thread.isAlive() && h.events.isEmpty() && searches.size() == before; i++) {
			Thread.sleep(50);
		}
		return h;
	}

	@Test
	public void reportsEachChangeInOrderUntilStopped() throws Exception {
		// Four changes follow in a fixed order (add, modify, rename, delete), and the events must
		// come back in that same order.
		Handler h = start(URL, "subtree", "(objectClass=*)");
		ldap.createSubcontext("ou=a" + BASE, OU);
		ldap.modifyAttributes("ou=a" + BASE, DirContext.ADD_ATTRIBUTE, new BasicAttributes("description", "x"));
		ldap.rename("ou=a" + BASE, "ou=b" + BASE);
		ldap.destroySubcontext("ou=b" + BASE);
		Entry added = h.events.poll(5, SECONDS);
		assertSame(h, added.get("event.originator"));
		assertEquals("{ldap.newdn=ou=a, ldap.newentry={objectClass=[top, organizationalUnit], ou=[a]}, ldap.operation=objAdded}",
				added.tailMap("ldap").toString());
		assertEquals("objModified", h.events.poll(5, SECONDS).get("ldap.operation"));
		// The shared suffix shows that the renamed entry keeps the description added by the
		// modify.
		String b = "={description=[x], objectClass=[top, organizationalUnit], ou=[b]}, ldap.operation=";
		assertEquals("{ldap.dn=ou=a, ldap.newdn=ou=b, ldap.newentry" + b + "objRenamed}", h.events.poll(5, SECONDS).tailMap("ldap").toString());
		// A removal reports ldap.dn and ldap.entry instead of the new* keys.
		assertEquals("{ldap.dn=ou=b, ldap.entry" + b + "objRemoved}", h.events.poll(5, SECONDS).tailMap("ldap").toString());

		h.requestExit();
		// The interrupt wakes the handler if it is blocked; requestExit alone only sets the flag.
		h.thread.interrupt();
		h.thread.join(5000);
		assertFalse(h.thread.isAlive());
		ldap.createSubcontext("ou=c" + BASE, OU);
		// A change made after the thread ends must yield no event within one second.
		assertNull(h.events.poll(1, SECONDS));
	}

	@Test
	public void oneLevelScopeSkipsDeeperEntries() throws Exception {
		// Created before the handler starts, so its own creation is never reported.
		ldap.createSubcontext("ou=p" + BASE, OU);
		Handler h = start(URL, "onelevel", "(objectClass=*)");
		// This entry lies two levels below the base, outside onelevel scope, so the first event
		// must be ou=child.
		ldap.createSubcontext("ou=deep,ou=p" + BASE, OU);
		ldap.createSubcontext("ou=child" + BASE, OU);
		assertEquals("ou=child", h.events.poll(5, SECONDS).get("ldap.newdn"));
	}

	@Test
	public void refusesADirectoryWithoutPersistentSearch() throws Exception {
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(BASE.substring(1));
		// Listens on a port it picks itself, which getListenPort reads back.
		server.startListening();
		Handler h = start("ldap://localhost:" + server.getListenPort(), "subtree", "(objectClass=*)");
		h.thread.join(5000);
		server.shutDown(true);
		assertFalse(h.thread.isAlive());
		// The handler is expected to end by itself and pass an exception carrying the bundle's
		// message to exitProcess.
		assertEquals(ResourceBundle.getBundle("ldapeventhandler").getString("EVENTHANDLER.LDAP.NO.PERSSEARCH"), h.exit.getMessage());
	}

	@Test
	public void reportsAListenerErrorAsOneEvent() throws Exception {
		// The filter lacks its closing parenthesis and so is malformed; the failure must arrive as
		// a single handleError event.
		Entry error = start(URL, "subtree", "(objectClass=").events.poll(5, SECONDS);
		assertTrue(error.get("ldap.error") instanceof InvalidSearchFilterException);
		assertEquals("[ldap.error, ldap.operation]", error.tailMap("ldap").keySet().toString());
		assertEquals("handleError", error.get("ldap.operation"));
	}
}
