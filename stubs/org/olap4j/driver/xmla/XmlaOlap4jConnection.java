/*
 * Serves catalogs and cubes from an in-memory server, and counts open connections in a static
 * counter that the public driver does not have. Tests use that counter to check that every listing
 * closes what it opens.
 */
package org.olap4j.driver.xmla;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.olap4j.OlapConnection;
import org.olap4j.OlapDatabaseMetaData;
import org.olap4j.OlapException;
import org.olap4j.OlapStatement;
import org.olap4j.PreparedOlapStatement;
import org.olap4j.Scenario;
import org.olap4j.mdx.parser.MdxParserFactory;
import org.olap4j.metadata.Catalog;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Database;
import org.olap4j.metadata.NamedList;
import org.olap4j.metadata.Schema;

/**
 * Stand-in for the XMLA driver's connection, over the stand-in server. It keeps the two members that
 * the plug-in's own build of the driver adds: the chosen cube, with which an SAP BW source asks for
 * one cube, and the list of all cube names. Members that nothing calls have one-line bodies.
 */
public class XmlaOlap4jConnection implements OlapConnection {
    private static String chosenCubeName = "";
    private static int openCount;
    private boolean closed;
    private final XmlaServer server;
    private final String catalog;

    XmlaOlap4jConnection(XmlaServer server, String catalog) throws OlapException {
        this.server = server;
        this.catalog = catalog == null && !server.catalogs.isEmpty() ? server.catalogs.get(0).getName() : catalog;
        if (!server.cubes.containsKey(this.catalog)) {
            throw new OlapException("No such catalog: " + catalog);
        }
        openCount++;
    }

    public static int getOpenCount() {
        return openCount;
    }

    @Override
    public void close() {
        // Counts down only on the first close, so closing twice keeps the total right.
        openCount -= closed ? 0 : 1;
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /** While the name is not empty, the schema holds only that cube. */
    public static void setChosenCubeName(String cubeName) {
        chosenCubeName = cubeName;
    }

    public String[] getAllCubesNameList() {
        NamedList<Cube> cubes = server.cubes.get(catalog);
        String[] names = new String[cubes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cubes.get(i).getName();
        }
        return names;
    }

    @Override
    public NamedList<Catalog> getOlapCatalogs() {
        return server.catalogs;
    }

    @Override
    public String getCatalog() {
        return catalog;
    }

    @Override
    public Schema getOlapSchema() {
        NamedList<Cube> cubes = server.cubes.get(catalog);
        if (chosenCubeName != null && !chosenCubeName.isEmpty()) {
            Cube chosen = cubes.get(chosenCubeName);
            cubes = chosen == null ? XmlaServer.<Cube>list() : XmlaServer.list(chosen);
        }
        return XmlaServer.element(Schema.class, "getName", catalog, "getCubes", cubes);
    }

    @Override
    public OlapStatement createStatement() {
        XmlaServer.Answer query = args -> server.execute(server.cubes.get(catalog), (String) args[0]);
        return XmlaServer.element(OlapStatement.class, "executeOlapQuery", query, "getConnection", this);
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        return type.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) {
        return type.isInstance(this);
    }

    /**
     * Gives null here, where the public driver returns its metadata object.
     */
    public OlapDatabaseMetaData getMetaData() { return null; }
    /**
     * Gives null here, where the public driver returns a prepared statement.
     */
    public PreparedOlapStatement prepareOlapStatement(String mdx) { return null; }
    public MdxParserFactory getParserFactory() { return null; }
    public String getDatabase() { return null; }
    public void setDatabase(String database) { }
    public Database getOlapDatabase() { return null; }
    /**
     * Gives null here, where the public driver lists its databases.
     */
    public NamedList<Database> getOlapDatabases() { return null; }
    /**
     * Ignores the argument here; in the public driver this switches the catalog.
     */
    public void setCatalog(String catalog) { }
    public Catalog getOlapCatalog() { return null; }
    public String getSchema() { return catalog; }
    public void setSchema(String schema) { }
    public NamedList<Schema> getOlapSchemas() { return null; }
    /**
     * Ignores the locale here, where the public driver stores it.
     */
    public void setLocale(Locale locale) { }
    public Locale getLocale() { return null; }
    public void setRoleName(String roleName) { }
    public String getRoleName() { return null; }
    public List<String> getAvailableRoleNames() { return null; }
    public Scenario createScenario() { return null; }
    public void setScenario(Scenario scenario) { }
    public Scenario getScenario() { return null; }
    public PreparedStatement prepareStatement(String sql) { return null; }
    public CallableStatement prepareCall(String sql) { return null; }
    public String nativeSQL(String sql) { return sql; }
    public void setAutoCommit(boolean autoCommit) { }
    public boolean getAutoCommit() { return true; }
    public void commit() { }
    public void rollback() { }
    public void setReadOnly(boolean readOnly) { }
    public boolean isReadOnly() { return true; }
    public void setTransactionIsolation(int level) { }
    public int getTransactionIsolation() { return TRANSACTION_NONE; }
    public SQLWarning getWarnings() { return null; }
    public void clearWarnings() { }
    public Statement createStatement(int type, int concurrency) { return null; }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) { return null; }
    public CallableStatement prepareCall(String sql, int type, int concurrency) { return null; }
    public Map<String, Class<?>> getTypeMap() { return null; }
    public void setTypeMap(Map<String, Class<?>> map) { }
    public void setHoldability(int holdability) { }
    public int getHoldability() { return 0; }
    public Savepoint setSavepoint() { return null; }
    public Savepoint setSavepoint(String name) { return null; }
    public void rollback(Savepoint savepoint) { }
    public void releaseSavepoint(Savepoint savepoint) { }
    public Statement createStatement(int type, int concurrency, int holdability) { return null; }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) { return null; }
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) { return null; }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) { return null; }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) { return null; }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) { return null; }
    public Clob createClob() { return null; }
    public Blob createBlob() { return null; }
    public NClob createNClob() { return null; }
    public SQLXML createSQLXML() { return null; }
    public boolean isValid(int timeout) { return true; }
    public void setClientInfo(String name, String value) { }
    public void setClientInfo(Properties properties) { }
    public String getClientInfo(String name) { return null; }
    public Properties getClientInfo() { return null; }
    public Array createArrayOf(String typeName, Object[] elements) { return null; }
    public Struct createStruct(String typeName, Object[] attributes) { return null; }
    public void abort(Executor executor) { }
    public void setNetworkTimeout(Executor executor, int milliseconds) { }
    public int getNetworkTimeout() { return 0; }
}
