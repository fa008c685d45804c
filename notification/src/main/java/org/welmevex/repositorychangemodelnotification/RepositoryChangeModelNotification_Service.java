package org.welmevex.repositorychangemodelnotification;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "RepositoryChangeModelNotification", 
                  wsdlLocation = "classpath:wsdl/RepositoryChangeModelNotification.wsdl",
                  targetNamespace = "http://www.welmevex.org/RepositoryChangeModelNotification/") 
public class RepositoryChangeModelNotification_Service extends Service {

    /**
     * Resolved once, when the class loads. It stays null if the WSDL is not on the class path,
     * and the no-argument constructor then passes that null on to Service.
     */
    public final static URL WSDL_LOCATION;

    /**
     * Service and port names must match those in the WSDL. getPort looks the port up by the second
     * name.
     */
    public final static QName SERVICE = new QName("http://www.welmevex.org/RepositoryChangeModelNotification/", "RepositoryChangeModelNotification");
    public final static QName RepositoryChangeModelNotificationSOAP = new QName("http://www.welmevex.org/RepositoryChangeModelNotification/", "RepositoryChangeModelNotificationSOAP");
    static {
        URL url = null;
        // The WSDL ships on the class path. The default constructor reads it from there.
        url = RepositoryChangeModelNotification_Service.class.getClassLoader().getResource("wsdl/RepositoryChangeModelNotification.wsdl");
        if (url == null) {
            // The failure is only reported on standard error. Class initialization goes on and
            // leaves the location null.
            System.err.println("Can not initialize the default wsdl from classpath:wsdl/RepositoryChangeModelNotification.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public RepositoryChangeModelNotification_Service(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public RepositoryChangeModelNotification_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Relies on WSDL_LOCATION; use the URL constructor to load the WSDL from elsewhere.
     */
    public RepositoryChangeModelNotification_Service() {
        super(WSDL_LOCATION, SERVICE);
    }
    


    /**
     *
     * @return
     *     returns RepositoryChangeModelNotification
     */
    @WebEndpoint(name = "RepositoryChangeModelNotificationSOAP")
    public RepositoryChangeModelNotification getRepositoryChangeModelNotificationSOAP() {
        // Builds a client proxy bound to the SOAP port named above.
        return super.getPort(RepositoryChangeModelNotificationSOAP, RepositoryChangeModelNotification.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns RepositoryChangeModelNotification
     */
    @WebEndpoint(name = "RepositoryChangeModelNotificationSOAP")
    public RepositoryChangeModelNotification getRepositoryChangeModelNotificationSOAP(WebServiceFeature... features) {
        return super.getPort(RepositoryChangeModelNotificationSOAP, RepositoryChangeModelNotification.class, features);
    }

}
