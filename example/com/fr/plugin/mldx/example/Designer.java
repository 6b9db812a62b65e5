/*
 * Runs the plug-in from the command line, in the order its host's designer would. It first
 * registers the plug-in's locale bundle, so every message built later can draw on it. It then
 * loads a connection from the XML file named by the first argument and tests it. On success it
 * prints the catalogs, the cubes, each cube's measures and dimensions, the connection's entry in a
 * name list, and its XML form. With a second argument, that MDX query is read through the plain
 * XMLA data model and then through the SAP HANA model, whose licence refusal is printed rather
 * than thrown.
 */
package com.fr.plugin.mldx.example;

import com.fr.data.impl.multidimensional.xmla.SAPHANAQueryXMLADataModel;
import com.fr.data.impl.multidimensional.xmla.XMLADataModel;
import com.fr.data.impl.multidimensional.xmla.XMLADatabaseConnection;
import com.fr.general.Inter;
import com.fr.general.RegistEditionException;
import com.fr.plugin.mldx.locale.LocaleFinder;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part, as its designer does it: loads the plug-in, reads the saved connection that the
 * first argument names and uses it; an MDX query as second argument is run through both data models.
 */
public class Designer {
    public static void main(String[] args) throws Exception {
        Inter.addLocaleFinder(new LocaleFinder());
        XMLADatabaseConnection connection = new XMLADatabaseConnection();
        // A missing first argument fails here with ArrayIndexOutOfBoundsException. The reader
        // hands each child element of the file's root to connection.readXML, so the saved
        // definition must sit one level below the root.
        try (Reader in = new FileReader(args[0])) {
            new XMLableReader(in).readXMLObject(connection::readXML);
        }
        boolean success = true;
        try {
            // A failed test prints the exception's own message before the failure text from
            // connectMessage(false). The method then returns, so no listing is tried on a source
            // that did not answer.
            connection.testConnection();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            success = false;
        }
        System.out.println(connection.connectMessage(success));
        if (!success) {
            return;
        }
        System.out.println("Catalogs: " + Arrays.toString(connection.getAllCatalog()));
        String[] cubes = connection.getAllCubes();
        System.out.println("Cubes: " + Arrays.toString(cubes));
        // getAllCubes gives null for a blank catalog, so null is replaced by an empty array to let
        // the loop run zero times.
        for (String cube : cubes == null ? new String[0] : cubes) {
            System.out.println(cube + " measures: " + Arrays.toString(connection.getAllMeasures(cube)));
            System.out.println(cube + " dimensions: " + Arrays.deepToString(connection.getAllDimensions(cube)));
        }
        List<String> connections = new ArrayList<String>();
        // The file path is used as the connection's name. It is added only because
        // XMLADatabaseConnection is among the supported types passed in.
        connection.addConnection(connections, args[0], new Class[] {XMLADatabaseConnection.class});
        System.out.println("Connections: " + connections);
        StringWriter xml = new StringWriter();
        connection.writeXML(new XMLPrintWriter(xml));
        System.out.println(xml);
        if (args.length > 1) {
            print(new XMLADataModel(connection.getURL(), connection.getCatalog(), false), args[1]);
            // The HANA model refuses at its first read, inside print, so the catch must wrap the
            // print call and not only the constructor.
            try {
                print(new SAPHANAQueryXMLADataModel(connection.getURL(), connection.getCatalog(), false), args[1]);
            } catch (RegistEditionException e) {
                System.out.println("SAP HANA: " + e.getMessage());
            }
        }
    }

    /**
     * The header comes from row -1, which prints column names. Rows 0 up to getRowCount() - 1 then
     * print values, joined by " | ". The first accessor call runs the query, and later calls reuse
     * the cached table.
     */
    private static void print(XMLADataModel model, String query) {
        model.setQuery(query);
        for (int row = -1; row < model.getRowCount(); row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < model.getColumnCount(); column++) {
                line.append(column == 0 ? "" : " | ").append(row < 0 ? model.getColumnName(column) : model.getValueAt(row, column));
            }
            System.out.println(line);
        }
    }
}
