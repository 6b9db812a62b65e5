/*
 * Registers itself with DriverManager and, unlike the olap4j XMLA driver, which sends XMLA
 * requests over HTTP, opens connections backed by a local description file named by Server=.
 */
package org.olap4j.driver.xmla;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.olap4j.impl.ConnectStringParser;

/**
 * Stand-in for the olap4j XMLA driver: jdbc:xmla:Server=FILE;Catalog=NAME, where Server= names the
 * stand-in server's description file on this machine.
 */
public class XmlaOlap4jDriver implements Driver {
    private static final String PREFIX = "jdbc:xmla:";

    static {
        try {
            DriverManager.registerDriver(new XmlaOlap4jDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Map<String, String> properties = ConnectStringParser.parseConnectString(url.substring(PREFIX.length()));
        return new XmlaOlap4jConnection(new XmlaServer(new File(String.valueOf(properties.get("Server")))), properties.get("Catalog"));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(XmlaOlap4jDriver.class.getName());
    }
}
