/*
 * Wraps a DOM Document and forwards each Document and Node method to it without change, except
 * createTextNode, which copies the input into a StringBuilder that keeps only characters in the
 * XML 1.0 character ranges before asking the wrapped document for the node. Code that builds
 * marshalled XML must call createTextNode on this wrapper, not on the wrapped document or on a
 * node's owner document, for the filtering to happen. Nodes it creates are made by, and belong to,
 * the wrapped document, and the wrapper holds no state besides that one reference.
 */
package com.torrotix.ubuild.domain.persistent;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * A DOM document for marshalling persistent objects: it passes every call to the document it
 * wraps, except that text nodes are made without the characters XML 1.0 does not allow (such
 * as most control characters), so any stored text can be written and read back.
 */
public class DocumentWrapper implements Document {

    /**
     * The document every call goes to; it is set once and never replaced, and the constructor does
     * not check it for null, so a null here fails with NullPointerException on the first call made
     * through the wrapper.
     */
    private final Document document;

    public DocumentWrapper(Document document) {
        this.document = document;
    }

    /**
     * @return a text node of the data without the characters not allowed in XML 1.0
     */
    public Text createTextNode(String data) {
        // Sized to the input length, which is the most the result can hold because characters are
        // only ever dropped; a null data argument fails here with NullPointerException.
        StringBuilder allowed = new StringBuilder(data.length());
        // Walks the string one UTF-16 char at a time, not one code point at a time.
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            // Keeps tab, line feed, carriage return and 0x20 through 0xFFFD, and drops the other
            // control characters below 0x20 as well as 0xFFFE and 0xFFFF. Surrogate halves (0xD800
            // to 0xDFFF) fall inside the kept range, so a supplementary character keeps both of
            // its halves. For example, "a", 0x01, tab, "b" becomes "a", tab, "b": 0x61 is kept,
            // 0x01 is below 0x20 and is dropped, 0x9 is kept and 0x62 is kept.
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD)) {
                allowed.append(c);
            }
        }
        // An input made only of disallowed characters, or an empty input, yields an empty text
        // node rather than null.
        return document.createTextNode(allowed.toString());
    }

    public DocumentType getDoctype() {
        return document.getDoctype();
    }

    public DOMImplementation getImplementation() {
        return document.getImplementation();
    }

    public Element getDocumentElement() {
        return document.getDocumentElement();
    }

    /**
     * Element and attribute names are not filtered; any check on them is left to the wrapped
     * document.
     */
    public Element createElement(String arg0) throws DOMException {
        return document.createElement(arg0);
    }

    public DocumentFragment createDocumentFragment() {
        return document.createDocumentFragment();
    }

    public Comment createComment(String arg0) {
        return document.createComment(arg0);
    }

    /**
     * CDATA section and comment data pass through without the filtering that text nodes get.
     */
    public CDATASection createCDATASection(String arg0) throws DOMException {
        return document.createCDATASection(arg0);
    }

    public ProcessingInstruction createProcessingInstruction(String arg0, String arg1) throws DOMException {
        return document.createProcessingInstruction(arg0, arg1);
    }

    public Attr createAttribute(String arg0) throws DOMException {
        return document.createAttribute(arg0);
    }

    public EntityReference createEntityReference(String arg0) throws DOMException {
        return document.createEntityReference(arg0);
    }

    public NodeList getElementsByTagName(String arg0) {
        return document.getElementsByTagName(arg0);
    }

    /**
     * Imported nodes keep their text as it is; only text created through createTextNode on this
     * wrapper is filtered.
     */
    public Node importNode(Node arg0, boolean arg1) throws DOMException {
        return document.importNode(arg0, arg1);
    }

    public Element createElementNS(String arg0, String arg1) throws DOMException {
        return document.createElementNS(arg0, arg1);
    }

    public Attr createAttributeNS(String arg0, String arg1) throws DOMException {
        return document.createAttributeNS(arg0, arg1);
    }

    public NodeList getElementsByTagNameNS(String arg0, String arg1) {
        return document.getElementsByTagNameNS(arg0, arg1);
    }

    public Element getElementById(String arg0) {
        return document.getElementById(arg0);
    }

    public String getInputEncoding() {
        return document.getInputEncoding();
    }

    public String getXmlEncoding() {
        return document.getXmlEncoding();
    }

    public boolean getXmlStandalone() {
        return document.getXmlStandalone();
    }

    public void setXmlStandalone(boolean arg0) throws DOMException {
        document.setXmlStandalone(arg0);
    }

    public String getXmlVersion() {
        return document.getXmlVersion();
    }

    public void setXmlVersion(String arg0) throws DOMException {
        document.setXmlVersion(arg0);
    }

    public boolean getStrictErrorChecking() {
        return document.getStrictErrorChecking();
    }

    public void setStrictErrorChecking(boolean arg0) {
        document.setStrictErrorChecking(arg0);
    }

    public String getDocumentURI() {
        return document.getDocumentURI();
    }

    public void setDocumentURI(String arg0) {
        document.setDocumentURI(arg0);
    }

    /**
     * Adopted nodes move into the wrapped document with their text unchanged.
     */
    public Node adoptNode(Node arg0) throws DOMException {
        return document.adoptNode(arg0);
    }

    public DOMConfiguration getDomConfig() {
        return document.getDomConfig();
    }

    public void normalizeDocument() {
        document.normalizeDocument();
    }

    public Node renameNode(Node arg0, String arg1, String arg2) throws DOMException {
        return document.renameNode(arg0, arg1, arg2);
    }

    public String getNodeName() {
        return document.getNodeName();
    }

    public String getNodeValue() throws DOMException {
        return document.getNodeValue();
    }

    public void setNodeValue(String arg0) throws DOMException {
        document.setNodeValue(arg0);
    }

    public short getNodeType() {
        return document.getNodeType();
    }

    public Node getParentNode() {
        return document.getParentNode();
    }

    public NodeList getChildNodes() {
        return document.getChildNodes();
    }

    public Node getFirstChild() {
        return document.getFirstChild();
    }

    public Node getLastChild() {
        return document.getLastChild();
    }

    public Node getPreviousSibling() {
        return document.getPreviousSibling();
    }

    public Node getNextSibling() {
        return document.getNextSibling();
    }

    public NamedNodeMap getAttributes() {
        return document.getAttributes();
    }

    /**
     * Forwarded like every other Node method, so this answers for the wrapped document and never
     * returns this wrapper.
     */
    public Document getOwnerDocument() {
        return document.getOwnerDocument();
    }

    public Node insertBefore(Node arg0, Node arg1) throws DOMException {
        return document.insertBefore(arg0, arg1);
    }

    public Node replaceChild(Node arg0, Node arg1) throws DOMException {
        return document.replaceChild(arg0, arg1);
    }

    public Node removeChild(Node arg0) throws DOMException {
        return document.removeChild(arg0);
    }

    /**
     * The appended node must belong to the wrapped document, which holds for the nodes made by the
     * create methods on this wrapper.
     */
    public Node appendChild(Node arg0) throws DOMException {
        return document.appendChild(arg0);
    }

    public boolean hasChildNodes() {
        return document.hasChildNodes();
    }

    /**
     * Returns a clone of the wrapped document, not a DocumentWrapper, so text nodes that the clone
     * creates are not filtered.
     */
    public Node cloneNode(boolean arg0) {
        return document.cloneNode(arg0);
    }

    public void normalize() {
        document.normalize();
    }

    public boolean isSupported(String arg0, String arg1) {
        return document.isSupported(arg0, arg1);
    }

    public String getNamespaceURI() {
        return document.getNamespaceURI();
    }

    public String getPrefix() {
        return document.getPrefix();
    }

    public void setPrefix(String arg0) throws DOMException {
        document.setPrefix(arg0);
    }

    public String getLocalName() {
        return document.getLocalName();
    }

    public boolean hasAttributes() {
        return document.hasAttributes();
    }

    public String getBaseURI() {
        return document.getBaseURI();
    }

    public short compareDocumentPosition(Node arg0) throws DOMException {
        return document.compareDocumentPosition(arg0);
    }

    public String getTextContent() throws DOMException {
        return document.getTextContent();
    }

    /**
     * Text set here reaches the wrapped document unfiltered, and the same holds for setNodeValue.
     */
    public void setTextContent(String arg0) throws DOMException {
        document.setTextContent(arg0);
    }

    public boolean isSameNode(Node arg0) {
        return document.isSameNode(arg0);
    }

    public String lookupPrefix(String arg0) {
        return document.lookupPrefix(arg0);
    }

    public boolean isDefaultNamespace(String arg0) {
        return document.isDefaultNamespace(arg0);
    }

    public String lookupNamespaceURI(String arg0) {
        return document.lookupNamespaceURI(arg0);
    }

    public boolean isEqualNode(Node arg0) {
        return document.isEqualNode(arg0);
    }

    public Object getFeature(String arg0, String arg1) {
        return document.getFeature(arg0, arg1);
    }

    /**
     * User data is stored on the wrapped document, so it can be read through either the wrapper or
     * the wrapped reference.
     */
    public Object setUserData(String arg0, Object arg1, UserDataHandler arg2) {
        return document.setUserData(arg0, arg1, arg2);
    }

    public Object getUserData(String arg0) {
        return document.getUserData(arg0);
    }
}
