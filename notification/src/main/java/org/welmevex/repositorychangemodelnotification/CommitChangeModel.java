package org.welmevex.repositorychangemodelnotification;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.welmevex.org/RepositoryChangeModelNotification/}messageID"/>
 *         &lt;element ref="{http://www.welmevex.org/RepositoryChangeModelNotification/}modelLocation"/>
 *         &lt;element ref="{http://www.welmevex.org/RepositoryChangeModelNotification/}changeModelContent"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageID",
    "modelLocation",
    "changeModelContent"
})
@XmlRootElement(name = "commitChangeModel")
public class CommitChangeModel {

    // Field access means JAXB reads and writes these fields directly, not through the accessors.
    // The propOrder above fixes the element order: messageID, modelLocation, changeModelContent.
    // Renaming a field changes its element name and breaks the binding.
    @XmlElement(required = true)
    protected String messageID;
    @XmlElement(required = true)
    protected String modelLocation;
    // Bound as binary content held by a DataHandler rather than text. The required flag shapes the
    // schema, but the setters still accept null.
    @XmlElement(required = true)
    protected DataHandler changeModelContent;

    /**
     * Gets the value of the messageID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * Sets the value of the messageID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessageID(String value) {
        this.messageID = value;
    }

    /**
     * Gets the value of the modelLocation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getModelLocation() {
        return modelLocation;
    }

    /**
     * Sets the value of the modelLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setModelLocation(String value) {
        this.modelLocation = value;
    }

    /**
     * Gets the value of the changeModelContent property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getChangeModelContent() {
        return changeModelContent;
    }

    /**
     * Sets the value of the changeModelContent property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setChangeModelContent(DataHandler value) {
        this.changeModelContent = value;
    }

}
