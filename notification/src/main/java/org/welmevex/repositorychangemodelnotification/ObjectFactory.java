package org.welmevex.repositorychangemodelnotification;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the org.welmevex.repositorychangemodelnotification package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: org.welmevex.repositorychangemodelnotification
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link CommitChangeModel }
     * 
     */
    public CommitChangeModel createCommitChangeModel() {
        // JAXB finds this package's classes through this registry, which the service interface
        // names in XmlSeeAlso. Each factory method returns a new instance whose fields are all
        // null.
        return new CommitChangeModel();
    }

    /**
     * Create an instance of {@link CommitChangeModelResponse }
     * 
     */
    public CommitChangeModelResponse createCommitChangeModelResponse() {
        return new CommitChangeModelResponse();
    }

}
