/*
 * Checks the table read from the sample server under stubs. The tests cover its column names, one
 * row's values both raw and converted, the SAP HANA model's refusal on every read without a
 * licence, and how the HANA subclass shortens dotted level names.
 */
package com.fr.data.impl.multidimensional.xmla;

import com.fr.general.RegistEditionException;

import org.junit.Test;
import org.olap4j.CellSet;

import static org.junit.Assert.*;

public class XMLADataModelTest {
    /**
     * One measure on columns and the quarters on rows. The sample server answers with three rows
     * whose positions carry two members each.
     */
    static final String QUERY = "SELECT {[Measures].[Store Sales]} ON COLUMNS, [Time].[Quarter].Members ON ROWS FROM [Sales]";

    @Test
    public void readsTheQueryAsATable() {
        XMLADataModel model = new XMLADataModel(XMLADatabaseConnectionTest.URL, "FoodMart", false);
        model.setQuery(QUERY);
        assertEquals(3, model.getRowCount());
        assertArrayEquals(new Object[] {"Quarter", "State", "Store Sales"},
                new Object[] {model.getColumnName(0), model.getColumnName(1), model.getColumnName(2)});
        // Row 2 is the last row. Without conversion the cell value comes back as the text
        // "151.25".
        assertArrayEquals(new Object[] {"Q1 2026", "WA", "151.25"},
                new Object[] {model.getValueAt(2, 0), model.getValueAt(2, 1), model.getValueAt(2, 2)});
        XMLADataModel converted = new XMLADataModel(XMLADatabaseConnectionTest.URL, "FoodMart", true);
        converted.setQuery(QUERY);
        // With convert on, the same cell becomes the Double 151.25.
        assertEquals(151.25, converted.getValueAt(2, 2));
    }

    @Test
    public void theHanaModelRunsOnlyWithALicence() {
        XMLADataModel hana = new SAPHANAQueryXMLADataModel(XMLADatabaseConnectionTest.URL, "HANA", false);
        hana.setQuery("SELECT [Measures].[AMOUNT] ON COLUMNS FROM [SALES_VIEW]");
        // A second read must refuse again, since a failed load keeps no table and would otherwise
        // need to be checked only once.
        for (int read = 0; read < 2; read++) {
            try {
                hana.getRowCount();
                fail();
            } catch (RegistEditionException expected) {
            }
        }
    }

    @Test
    public void hanaNamesKeepTheFirstTwoPartsOfLongDottedNames() throws Exception {
        CellSet cellSet = new XMLADatabaseConnection(XMLADatabaseConnectionTest.URL, "", "", "HANA", "")
                .getOlapConnection().createStatement().executeOlapQuery("SELECT [Measures].[AMOUNT] ON COLUMNS FROM [SALES_VIEW]");
        SAPHANAQueryXMLADataModel hana = new SAPHANAQueryXMLADataModel(XMLADatabaseConnectionTest.URL, "HANA", false);
        // With a level count of 2, the names are the first two levels of the first row position,
        // each cut to at most two dotted parts: "REGION.AREA.NAME" gives "REGION.AREA".
        assertArrayEquals(new String[] {"REGION.AREA", "PRODUCT.NAME"}, hana.getRowAxeNames(cellSet, 2));
        assertEquals("REGION.AREA", hana.getDimensionName("REGION.AREA.NAME"));
        assertEquals("PRODUCT.NAME", hana.getDimensionName("PRODUCT.NAME"));
    }
}
