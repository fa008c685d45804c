/*
 * Serves the one-way commitChangeModel operation by logging each call and printing the three
 * received values to standard output; nothing is stored or returned.
 */
package org.welmevex.repositorychangemodelnotification;

import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.jws.WebService;

/**
 * endpointInterface makes the interface's annotations govern the SOAP mapping, and the WSDL is
 * read from the class path at the same path the client class uses.
 */
@WebService(
                      serviceName = "RepositoryChangeModelNotification",
                      portName = "RepositoryChangeModelNotificationSOAP",
                      targetNamespace = "http://www.welmevex.org/RepositoryChangeModelNotification/",
                      wsdlLocation = "classpath:wsdl/RepositoryChangeModelNotification.wsdl",
                      endpointInterface = "org.welmevex.repositorychangemodelnotification.RepositoryChangeModelNotification")
                      
public class RepositoryChangeModelNotificationImpl implements RepositoryChangeModelNotification {

    private static final Logger LOG = Logger.getLogger(RepositoryChangeModelNotificationImpl.class.getName());

    /* (non-Javadoc)
     * @see org.welmevex.repositorychangemodelnotification.RepositoryChangeModelNotification#commitChangeModel(java.lang.String messageID, java.lang.String modelLocation, javax.activation.DataHandler changeModelContent)*
     */
    @Override
    public void commitChangeModel(String messageID,String modelLocation,DataHandler changeModelContent) { 
        LOG.info("Executing operation commitChangeModel");
        System.out.println(messageID);
        System.out.println(modelLocation);
        // This prints the DataHandler object itself through its toString, not the bytes of the
        // transferred content.
        System.out.println(changeModelContent);
    }

}
