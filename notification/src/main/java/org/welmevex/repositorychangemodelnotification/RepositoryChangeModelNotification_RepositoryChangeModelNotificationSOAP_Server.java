/*
 * Publishes a RepositoryChangeModelNotificationImpl as a web service endpoint from the
 * constructor. main then keeps the process alive for a fixed time and exits.
 */
package org.welmevex.repositorychangemodelnotification;

import javax.xml.ws.Endpoint;

public class RepositoryChangeModelNotification_RepositoryChangeModelNotificationSOAP_Server {

    protected RepositoryChangeModelNotification_RepositoryChangeModelNotificationSOAP_Server() throws Exception {

	System.out.println("Starting Server");
	Object implementor = new RepositoryChangeModelNotificationImpl();
	// The jms scheme binds the endpoint to a JMS topic instead of an HTTP URL.
	String address = "jms:topic:RepositoryChangeModelNotification";
	Endpoint.publish(address, implementor);
	
    }

    public static void main(String args[]) throws Exception {
	new RepositoryChangeModelNotification_RepositoryChangeModelNotificationSOAP_Server();
	System.out.println("Server ready...");
	
	// 5 * 60 * 1000 = 300000 ms, so the endpoint serves for five minutes before System.exit stops
	// the JVM.
	Thread.sleep(5 * 60 * 1000);
	System.out.println("Server exiting");
	System.exit(0);
    }
}
