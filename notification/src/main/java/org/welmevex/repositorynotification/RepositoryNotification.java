/*
 * Declares an empty web service interface with no operations.
 */
package org.welmevex.repositorynotification;

import javax.jws.WebService;

@WebService(targetNamespace = "http://www.welmevex.org/RepositoryNotification/", name = "RepositoryNotification")
public interface RepositoryNotification {
}
