/*
 * Declares the SOAP contract for delivering a change model: a message ID, the model's location and
 * its content as a DataHandler. The JAX-WS runtime uses these annotations to map calls onto the
 * commitChangeModel wrapper element.
 */
package org.welmevex.repositorychangemodelnotification;

import javax.activation.DataHandler;
import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;

@WebService(targetNamespace = "http://www.welmevex.org/RepositoryChangeModelNotification/", name = "RepositoryChangeModelNotification")
@XmlSeeAlso({ObjectFactory.class})
public interface RepositoryChangeModelNotification {

    // One-way: the caller gets no reply and no fault back, and the three parameters travel inside
    // a CommitChangeModel wrapper in this order.
    @Oneway
    @RequestWrapper(localName = "commitChangeModel", targetNamespace = "http://www.welmevex.org/RepositoryChangeModelNotification/", className = "org.welmevex.repositorychangemodelnotification.CommitChangeModel")
    @WebMethod(action = "http://www.welmevex.org/RepositoryChangeModelNotification/commitChangeModel")
    public void commitChangeModel(
        @WebParam(name = "messageID", targetNamespace = "")
        String messageID,
        @WebParam(name = "modelLocation", targetNamespace = "")
        String modelLocation,
        @WebParam(name = "changeModelContent", targetNamespace = "")
        DataHandler changeModelContent
    );
}
