/*
 * Declares only method signatures here, so no behaviour can be read from this file.
 */
package com.fr.data.impl;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host reporting platform: the type of its saved connections. */
public interface Connection extends Cloneable, Serializable {
    void readXML(XMLableReader reader);

    void writeXML(XMLPrintWriter writer);

    void setOriginalCharsetName(String name);

    String getOriginalCharsetName();

    void setNewCharsetName(String name);

    String getNewCharsetName();

    void testConnection() throws Exception;

    java.sql.Connection createConnection() throws Exception;

    String connectMessage(boolean success);

    void addConnection(List<String> list, String connectionName, Class<? extends Connection>[] support);

    Object clone() throws CloneNotSupportedException;
}
