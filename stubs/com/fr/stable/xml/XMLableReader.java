/*
 * readXMLObject passes each child element of the root in turn; isChildNode is true only during
 * that callback.
 */
package com.fr.stable.xml;

import java.io.Reader;
import java.util.function.Consumer;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Stand-in for the host reporting platform: reads an object's XML element and hands each of its child elements to the object. */
public class XMLableReader {
    private final Element root;
    private Element current;

    public XMLableReader(Reader in) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(in)).getDocumentElement();
        current = root;
    }

    public void readXMLObject(Consumer<XMLableReader> object) {
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                current = (Element) node;
                object.accept(this);
            }
        }
        current = root;
    }

    public boolean isChildNode() {
        return current != root;
    }

    public String getTagName() {
        return current.getTagName();
    }

    public String getAttrAsString(String name, String defaultValue) {
        return current.hasAttribute(name) ? current.getAttribute(name) : defaultValue;
    }
}
