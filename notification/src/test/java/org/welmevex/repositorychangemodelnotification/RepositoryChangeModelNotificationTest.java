/*
 * Starts an in-memory ActiveMQ broker once for the class, then publishes the server, sends one
 * change model through the client port and waits for the server's printout on captured standard
 * output.
 */
package org.welmevex.repositorychangemodelnotification;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.activation.DataHandler;

import org.apache.activemq.broker.BrokerService;
import org.apache.cxf.BusFactory;
import org.apache.cxf.attachment.ByteDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RepositoryChangeModelNotificationTest {

	private static BrokerService broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		// The shipped WSDL names a broker at tcp://localhost:61616.
		broker = new BrokerService();
		// Non-persistent, so no message store is left behind between runs.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:61616");
		broker.start();
		broker.waitUntilStarted();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		// Stops the published endpoint first, so it does not try to reconnect.
		BusFactory.getDefaultBus().shutdown(true);
		broker.stop();
		broker.waitUntilStopped();
	}

	@Test(timeout = 60000)
	public void serverPrintsChangeModelSentByClient() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes each println reach the buffer that the loop below polls.
		System.setOut(new PrintStream(out, true));
		try {
			new RepositoryChangeModelNotification_RepositoryChangeModelNotificationSOAP_Server();
			RepositoryChangeModelNotification port = new RepositoryChangeModelNotification_Service().getRepositoryChangeModelNotificationSOAP();
			port.commitChangeModel("msg-1", "http://localhost/models/a.xmi", new DataHandler(new ByteDataSource("<change/>".getBytes(), "text/xml")));
			long end = System.currentTimeMillis() + 20000;
			// Polls every 100 ms for up to 20 s, inside the test's 60 s timeout, until
			// "DataHandler", the last printed value, shows up.
			while (!out.toString().contains("DataHandler") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		} finally {
			// Restored in finally, so a failed send still leaves System.out as it was.
			System.setOut(stdout);
		}
		// Expects the three arguments on consecutive lines, with the DataHandler printed by its
		// default toString.
		assertTrue(out.toString(), out.toString().contains("msg-1\nhttp://localhost/models/a.xmi\njavax.activation.DataHandler@"));
	}
}
