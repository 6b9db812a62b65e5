package com.fr.data.impl.multidimensional;

/** Stand-in for the host reporting platform: a connection to a multidimensional source, and the listings it asks of it. */
public interface MultiDatabaseConnection {
    String[] getAllCatalog() throws Exception;

    String[] getAllCubes() throws Exception;

    String[] getAllMeasures(String cubeName);

    String[][] getAllDimensions(String cubeName);
}
