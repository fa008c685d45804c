/**
 * Binds this package's XML elements to the service namespace by default.
 */
@XmlSchema(namespace = "http://www.welmevex.org/RepositoryChangeModelNotification/")
package org.welmevex.repositorychangemodelnotification;

import javax.xml.bind.annotation.XmlSchema;
