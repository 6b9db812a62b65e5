/*
 * Exercises XMLADatabaseConnection against the sample server file under stubs. The tests cover its
 * XML round trip, connection testing and messages, the catalog, cube, measure and dimension
 * listings, and that every listing closes the connections it opens. They also cover SAP BW
 * fetching per cube and the supported-type check in addConnection. The locale finder is loaded
 * once before all tests. The driver's chosen cube name is static, so it is reset before each test;
 * a value left by an earlier test would narrow later schemas to one cube.
 */
package com.fr.data.impl.multidimensional.xmla;

import com.fr.data.impl.Connection;
import com.fr.general.Inter;
import com.fr.plugin.mldx.locale.LocaleFinder;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.olap4j.driver.xmla.XmlaOlap4jConnection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class XMLADatabaseConnectionTest {
    /**
     * The Server part names the sample file that the driver reads its catalogs and cubes from.
     */
    static final String URL = "jdbc:xmla:Server=stubs/sample-server.xml";

    /**
     * Every connection made here carries the same user and the password "secret", so the XML test
     * can look for that password.
     */
    static XMLADatabaseConnection connection(String catalog, String type) {
        return new XMLADatabaseConnection(URL, "analyst", "secret", catalog, type);
    }

    @BeforeClass
    public static void loadPlugin() {
        Inter.addLocaleFinder(new LocaleFinder());
    }

    @Before
    public void forgetTheChosenCube() {
        // An empty name means no cube is chosen, so schemas list every cube.
        XmlaOlap4jConnection.setChosenCubeName("");
    }

    @Test
    public void definitionRoundTripsAndAbsentAttributesKeepTheirValue() throws Exception {
        StringWriter xml = new StringWriter();
        connection("HANA", "SAP BW").writeXML(new XMLPrintWriter(xml));
        // The password must not be written in clear.
        assertFalse(xml.toString().contains("secret"));
        XMLADatabaseConnection read = new XMLADatabaseConnection();
        // The output is wrapped in an outer element because the reader hands only the root's
        // children to readXML.
        new XMLableReader(new StringReader("<C>" + xml + "</C>")).readXMLObject(read::readXML);
        assertEquals(connection("HANA", "SAP BW"), read);
        // This partial definition gives only a catalog, plus an unrelated element. Values it does
        // not mention must keep what the first read set, and the url on Other must not replace the
        // URL.
        new XMLableReader(new StringReader("<C><XMLADatabaseAttr catalog=\"FoodMart\"/><Other url=\"x\"/></C>")).readXMLObject(read::readXML);
        assertEquals("FoodMart", read.getCatalog());
        assertEquals("SAP BW", read.getXmlaDatabaseName());
        assertEquals("secret", read.getPassword());
        assertEquals(URL, read.getURL());
    }

    @Test
    public void testConnectionFailsOnABadSourceAndTheMessageSaysSo() throws Exception {
        connection("FoodMart", "").testConnection();
        assertEquals("Connection succeeded!", connection("FoodMart", "").connectMessage(true));
        assertEquals("Connection failed!", connection("FoodMart", "").connectMessage(false));
        // An empty catalog turns even a successful test into a failure message that names the
        // cause.
        assertEquals("Connection failed! catalog must not be empty!", connection("", "").connectMessage(true));
        // An unknown catalog and a missing server file must both fail the test with SQLException,
        // of which OlapException is a subclass.
        for (XMLADatabaseConnection bad : new XMLADatabaseConnection[] {connection("Nope", ""),
                new XMLADatabaseConnection("jdbc:xmla:Server=stubs/missing.xml", "", "", "", "")}) {
            try {
                bad.testConnection();
                fail();
            } catch (java.sql.SQLException expected) {
            }
            // After such a failure, listings return empty arrays instead of throwing.
            assertEquals(0, bad.getAllMeasures("Sales").length);
            assertEquals(0, bad.getAllDimensions("Sales").length);
        }
    }

    @Test
    public void openingAppendsTheCatalogAndRecordsTheUse() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is captured because the log writes there. It is restored in finally so later
        // tests print normally.
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals("HANA", connection("HANA", "").getOlapConnection().getCatalog());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("XMLA data source"));
        // A blank catalog falls back to FoodMart, the server's first catalog.
        assertEquals("FoodMart", connection(" ", "").getOlapConnection().getCatalog());
    }

    @Test
    public void listsCatalogsAndCubes() throws Exception {
        assertArrayEquals(new String[] {"FoodMart", "HANA"}, connection("", "").getAllCatalog());
        // Cubes of a blank catalog come back as null, unlike the empty arrays a failed source
        // gives.
        assertNull(connection(" ", "").getAllCubes());
        assertArrayEquals(new String[] {"Sales", "Warehouse"}, connection("FoodMart", "").getAllCubes());
        assertArrayEquals(new String[] {"SALES_VIEW"}, connection("HANA", "SAP BW").getAllCubes());
    }

    @Test
    public void listsMeasures() {
        XMLADatabaseConnection connection = connection("FoodMart", "");
        assertArrayEquals(new String[] {"[Measures].[Unit Sales]", "[Measures].[Store Sales]"}, connection.getAllMeasures("Sales"));
        // A blank cube name gives null, while an unknown cube gives an empty array.
        assertNull(connection.getAllMeasures(" "));
        assertEquals(0, connection.getAllMeasures("Nope").length);
    }

    @Test
    public void listingClosesEveryConnectionItOpens() throws Exception {
        // The open count is a static total, so it is compared with its value before these calls
        // rather than with zero.
        int open = XmlaOlap4jConnection.getOpenCount();
        connection("FoodMart", "").testConnection();
        connection("FoodMart", "").getAllCatalog();
        connection("FoodMart", "").getAllCubes();
        connection("FoodMart", "SAP BW").getAllCubes();
        connection("FoodMart", "").getAllDimensions("Sales");
        assertEquals(open, XmlaOlap4jConnection.getOpenCount());
    }

    @Test
    public void sapBwFetchesTheCubeListAgainForAnotherCube() throws Exception {
        XMLADatabaseConnection bw = connection("FoodMart", "SAP BW");
        // Asking for Warehouse first and Sales second shows that a second cube is fetched again
        // and not served from the first answer.
        assertArrayEquals(new String[] {"[Measures].[Units Shipped]"}, bw.getAllMeasures("Warehouse"));
        assertEquals(2, bw.getAllMeasures("Sales").length);
        assertArrayEquals(new String[] {"Sales", "Warehouse"}, bw.getAllCubes());
        // Here the levels are in row 1 and row 2 is empty. The other source type puts hierarchies
        // in row 1 and levels in row 2.
        assertEquals(1, bw.getAllDimensions("Warehouse")[0].length);
        String[][] dimensions = bw.getAllDimensions("Sales");
        assertArrayEquals(new String[] {"[Time]", "[Store]"}, dimensions[0]);
        assertArrayEquals(new String[] {"[Time].[Year]", "[Time].[Quarter]", "[Store].[Country]", "[Store].[State]"}, dimensions[1]);
        assertEquals(0, dimensions[2].length);
    }

    @Test
    public void listsDimensionsHierarchiesAndRealDrillLevels() {
        String[][] dimensions = connection("FoodMart", "").getAllDimensions("Sales");
        assertArrayEquals(new String[] {"[Time]", "[Store]"}, dimensions[0]);
        // Row 0 holds dimensions, row 1 hierarchies and row 2 levels, each as unique names in
        // server order.
        assertArrayEquals(new String[] {"[Time]", "[Time].[Fiscal]", "[Store]"}, dimensions[1]);
        assertArrayEquals(new String[] {"[Time].[Year]", "[Time].[Quarter]", "[Time].[Fiscal].[Fiscal Year]",
                "[Store].[Country]", "[Store].[State]"}, dimensions[2]);
        // An empty cube name gives null.
        assertNull(connection("FoodMart", "").getAllDimensions(""));
    }

    @Test
    public void aDimensionWhoseHierarchyIsNamedAsItGivesTheMemberTableDeepestLevelFirst() {
        String[][] members = connection("FoodMart", "").getAllDimensions("Warehouse");
        // For a dimension whose hierarchy shares its name, row 0 holds full member paths instead
        // of dimension names.
        assertArrayEquals(new String[] {"[Product].[All Products].[Product].[Food].[Product].[Bread]",
                "[Product].[All Products].[Product].[Drink].[Product].[Milk]"}, members[0]);
        assertArrayEquals(new String[] {"[Product].[All Products]"}, members[2]);
    }

    @Test
    public void addsTheConnectionOnlyForASupportedType() {
        List<String> list = new ArrayList<String>();
        // Only "xmla" may be added: its supported types include XMLADatabaseConnection, while the
        // second call offers only Other.
        connection("", "").addConnection(list, "xmla", new Class[] {Connection.class, XMLADatabaseConnection.class});
        connection("", "").addConnection(list, "other", new Class[] {Other.class});
        assertEquals(java.util.Collections.singletonList("xmla"), list);
    }

    /**
     * A Connection subtype with no implementation, used as a type the connection does not support.
     */
    interface Other extends Connection {
    }
}
