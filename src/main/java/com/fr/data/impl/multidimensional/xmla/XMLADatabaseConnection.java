/*
 * Describes a connection to an OLAP server over XMLA through the olap4j driver, and reads its
 * catalogs, cubes, measures, dimensions, hierarchies and levels as string arrays for the designer.
 * Settings are loaded and saved as attributes of one XML tag, with the password encoded on write
 * and decoded on read. Each lookup opens a fresh connection through createConnection and, when it
 * can, closes it with try-with-resources. When xmlaDatabaseName matches the SAP BW type, cube,
 * measure and dimension lookups take separate BW paths. Those paths set the driver's static chosen
 * cube name and reuse a cube list cached on this instance.
 */
package com.fr.data.impl.multidimensional.xmla;

import com.fr.base.FRContext;
import com.fr.data.impl.Connection;
import com.fr.data.impl.multidimensional.MultiDatabaseConnection;
import com.fr.design.plugin.mdnl.XMLADefPane;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRLogger;
import com.fr.general.Inter;
import com.fr.plugin.ExtraClassManager;
import com.fr.stable.CodeUtils;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.FunctionHelper;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.fun.impl.AbstractFunctionProcessor;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.OlapWrapper;
import org.olap4j.driver.xmla.XmlaOlap4jConnection;
import org.olap4j.metadata.Catalog;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedList;

public class XMLADatabaseConnection implements Connection, MultiDatabaseConnection {
    public static final String XMLA_TAG = "XMLADatabaseAttr";
    public static final String XMLA_DRIVER = "org.olap4j.driver.xmla.XmlaOlap4jDriver";
    private static final String PLUGIN_ID = "com.fr.plugin.mdnl";
    /**
     * Passed to the plugin's function processor on every createConnection call; its id is
     * generated from PLUGIN_ID and its text is the localized XMLA engine label.
     */
    private static final FunctionProcessor FUNCTION_RECORD = new AbstractFunctionProcessor() {

        @Override
        public int getId() {
            return FunctionHelper.generateFunctionID(PLUGIN_ID);
        }


        @Override
        public String toString() {
            return Inter.getLocText("FR-Engine_XMLA");
        }
    };
    private static final long serialVersionUID = 1L;
    /**
     * Neither readXML nor writeXML touches the driver, so a loaded connection always starts with
     * XMLA_DRIVER unless setDriver is called.
     */
    private String driver = XMLA_DRIVER;
    private String url = "";
    private String user = "";
    private String password = "";
    private String catalog = "";
    private String xmlaDatabaseName = "";
    /**
     * SAP BW 连接时缓存的立方体列表
     */
    private NamedList<Cube> connectedCubeList = null;

    public XMLADatabaseConnection() {
    }

    public XMLADatabaseConnection(String url, String user, String password, String catalog, String xmlaDatabaseName) {
        this.setURL(url);
        this.setUser(user);
        this.setPassword(password);
        this.setCatalog(catalog);
        this.setXmlaDatabaseName(xmlaDatabaseName);
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Only a child node tagged XMLA_TAG is read; an attribute that is absent leaves the
        // matching field at its current value, so defaults or earlier settings survive a partial
        // tag.
        if (reader.isChildNode()) {
            if (XMLA_TAG.equals(reader.getTagName())) {
                String url;
                if ((url = reader.getAttrAsString("url", null)) != null) {
                    this.setURL(url);
                }

                String user;
                if ((user = reader.getAttrAsString("user", null)) != null) {
                    this.setUser(user);
                }

                String password;
                if ((password = reader.getAttrAsString("password", null)) != null) {
                    // The stored value is the encoded form written by writeXML, so it must be
                    // decoded before use.
                    this.setPassword(CodeUtils.passwordDecode(password));
                }

                String catalog;
                if ((catalog = reader.getAttrAsString("catalog", null)) != null) {
                    this.setCatalog(catalog);
                }

                String xmlaDatabaseName;
                if ((xmlaDatabaseName = reader.getAttrAsString("xmlaDatabaseName", null)) != null) {
                    this.setXmlaDatabaseName(xmlaDatabaseName);
                }
            }

        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        // Writes all five settings as attributes of one tag that readXML reads back; the driver is
        // not written.
        writer.startTAG(XMLA_TAG)
                .attr("url", this.url)
                .attr("user", this.user)
                .attr("password", CodeUtils.passwordEncode(this.password))
                .attr("catalog", this.catalog)
                .attr("xmlaDatabaseName", this.xmlaDatabaseName);
        writer.end();
    }

    /**
     * Charset settings are not used by this connection: both setters ignore their argument and
     * both getters return null.
     */
    @Override
    public void setOriginalCharsetName(String name) {
    }

    @Override
    public String getNewCharsetName() {
        return null;
    }

    public String getDriver() {
        return this.driver;
    }

    @Override
    public void setNewCharsetName(String name) {
    }

    /**
     * Succeeds only if a connection opens and the schema's cube list can be fetched; any failure
     * propagates to the caller, and the unwrapped connection is closed either way.
     */
    public void testConnection() throws Exception {
        OlapWrapper conn = (OlapWrapper) this.createConnection();
        try (OlapConnection olapConn = conn.unwrap(OlapConnection.class)) {
            olapConn.getOlapSchema().getCubes();
        }
    }

    public java.sql.Connection createConnection() throws Exception {
        // Records use of this plugin feature when a function processor is registered; without one
        // the connection still opens.
        final FunctionProcessor functionProcessor = ExtraClassManager.getInstance().getFunctionProcessor();
        if (functionProcessor != null) {
            functionProcessor.recordFunction(FUNCTION_RECORD);
        }
        // Loading the driver class registers it with DriverManager before the URL is resolved.
        Class.forName(this.driver);
        StringBuilder urlBuilder = new StringBuilder(url);
        // A non-blank catalog is appended as a URL property: url U with catalog Sales becomes
        // "U;Catalog=Sales". A blank catalog sends the URL unchanged.
        return DriverManager.getConnection(
                StringUtils.isBlank(catalog) ? url : urlBuilder.append(";Catalog=").append(catalog).toString(),
                user,
                password
        );
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields by reference, so a clone shares the cached cube list with the
        // original until either one replaces it.
        return super.clone();
    }

    public String getURL() {
        return this.url;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getOriginalCharsetName() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof XMLADatabaseConnection)) {
            return false;
        } else {
            XMLADatabaseConnection con = (XMLADatabaseConnection) obj;
            // Only driver, URL, user and password are compared, so two connections differing just
            // in catalog or XMLA type are equal.
            return ComparatorUtils.equals(this.driver, con.driver) && ComparatorUtils.equals(this.url, con.url) && ComparatorUtils.equals(this.user, con.user) && ComparatorUtils.equals(this.password, con.password);
        }
    }

    private NamedList<Cube> getConnectedCubeList() {
        return connectedCubeList;
    }

    private void setConnectedCubeList(NamedList<Cube> connectedCubeList) {
        this.connectedCubeList = connectedCubeList;
    }

    /**
     * 获取连接
     *
     * @throws Exception 异常
     * @return olap连接
     */
    public OlapConnection getOlapConnection() throws Exception {
        // The caller owns the returned connection and must close it, as getAllCatalog does with
        // try-with-resources.
        OlapWrapper conn = (OlapWrapper) this.createConnection();
        return conn.unwrap(OlapConnection.class);
    }

    /**
     * 获取所有目录
     *
     * @throws Exception 异常
     * @return 所有目录名
     */
    public String[] getAllCatalog() throws Exception {
        try (OlapConnection olapConnection = getOlapConnection()) {
            NamedList<Catalog> catalogs = olapConnection.getOlapCatalogs();
            // Names are copied in the order the server lists the catalogs; an empty list gives an
            // empty array.
            int length = catalogs.size();
            String[] strlist = new String[length];

            for (int i = 0; i < length; ++i) {
                Catalog catalog = catalogs.get(i);
                strlist[i] = catalog.getName();
            }

            return strlist;
        }
    }

    @Override
    public String[] getAllCubes() throws Exception {
        // A blank catalog returns null without connecting, since the URL would carry no catalog.
        if (StringUtils.isBlank(this.getCatalog())) {
            return null;
        }
        if (ComparatorUtils.equals(getXmlaDatabaseName(), XMLADefPane.XMLAType.SAPBW.getValue())) {
            return getAllCubesFromBW();
        } else {
            // 清空已选立方体名，获取全部立方体
            XmlaOlap4jConnection.setChosenCubeName("");

            try (OlapConnection olapConnection = getOlapConnection()) {
                NamedList<Cube> cubes = olapConnection.getOlapSchema().getCubes();
                int length = cubes.size();
                String[] strlist = new String[length];

                for (int i = 0; i < length; ++i) {
                    Cube cube = cubes.get(i);
                    strlist[i] = cube.getName();
                }

                return strlist;
            }
        }
    }

    /**
     * Returns the unique names of the cube's measures, in the order the cube lists them.
     */
    public String[] getAllMeasures(String cubeName) {
        if (StringUtils.isBlank(cubeName)) {
            // A blank cube name gives null. Any failure below is logged and gives an empty array.
            return null;
        }
        if (ComparatorUtils.equals(getXmlaDatabaseName(), XMLADefPane.XMLAType.SAPBW.getValue())) {
            return getAllMeasuresFromBW(cubeName);
        } else {
            try (OlapConnection olapConnection = getOlapConnection()) {
                NamedList<Cube> cubes = olapConnection.getOlapSchema().getCubes();
                // A cube name not found in the schema gives null here, and the call on it below
                // ends in the catch block.
                Cube currentCube = cubes.get(cubeName);
                List<Measure> measuresList = currentCube.getMeasures();
                int length = measuresList.size();
                String[] strlist = new String[length];

                for (int k = 0; k < length; ++k) {
                    Measure measure = measuresList.get(k);
                    strlist[k] = measure.getUniqueName();
                }

                return strlist;
            } catch (Exception exc) {
                FRLogger.getLogger().error(exc.getMessage());
                return new String[0];
            }
        }
    }

    /**
     * On success returns three arrays: dimension unique names, hierarchy unique names and level
     * unique names. A failure returns an empty outer array instead of three rows.
     */
    public String[][] getAllDimensions(String cubeName) {
        if (StringUtils.isBlank(cubeName)) {
            return null;
        } else {
            if (ComparatorUtils.equals(getXmlaDatabaseName(), XMLADefPane.XMLAType.SAPBW.getValue())) {
                return getDimensionFromBW(cubeName);
            } else {
                // Each dimension is listed once more, so the measure lookup below opens a second
                // connection while this one is open.
                String[][] strAll = new String[3][];

                try (OlapConnection olapConnection = getOlapConnection()) {
                    NamedList<Cube> cubes = olapConnection.getOlapSchema().getCubes();
                    Cube currentCube = cubes.get(cubeName);
                    NamedList<Dimension> dimensions = currentCube.getDimensions();
                    int length = dimensions.size();
                    ArrayList<String> dimensionList = new ArrayList<>();
                    dimensionList.ensureCapacity(length);
                    ArrayList<String> hierarchyList = new ArrayList<>();
                    ArrayList<String> levelList = new ArrayList<>();
                    HashSet<String> measures = new HashSet<>(Arrays.asList(this.getAllMeasures(cubeName)));

                    for (int i = 0; i < length; ++i) {
                        String dimName = dimensions.get(i).getName();
                        // A dimension is kept unless its plain name is "Measures" or appears among
                        // the measure unique names fetched above.
                        if (!ComparatorUtils.equals(dimName, "Measures") && !measures.contains(dimName)) {
                            dimensionList.add(dimensions.get(i).getUniqueName());
                            hierarchyList.addAll(this.getHierarchy(dimensions.get(i)));
                            NamedList<Hierarchy> hierarchies = dimensions.get(i).getHierarchies();
                            // Once the collected hierarchy names equal the collected dimension
                            // names, the result switches to a member grid. For example, if the
                            // first kept dimension "[Time]" has one hierarchy "[Time]", both lists
                            // are ["[Time]"], so the member names of that dimension's levels are
                            // returned and later dimensions are skipped.
                            if (ComparatorUtils.equals(hierarchyList, dimensionList)) {
                                return this.getDimensionFromLevels(hierarchies);
                            }

                            int hierarchyCount = hierarchies.size();

                            for (int j = 0; j < hierarchyCount; ++j) {
                                levelList.addAll(this.getLevels(hierarchies.get(j)));
                            }
                        }
                    }

                    String[] strlist = dimensionList.toArray(new String[dimensionList.size()]);
                    String[] hierarchyArr = hierarchyList.toArray(new String[hierarchyList.size()]);
                    String[] levelArray = levelList.toArray(new String[levelList.size()]);
                    strAll[0] = strlist;
                    strAll[1] = hierarchyArr;
                    strAll[2] = levelArray;
                    return strAll;
                } catch (Exception exc) {
                    FRLogger.getLogger().error(exc.getMessage());
                    return new String[0][0];
                }
            }

        }
    }

    /**
     * Builds the member grid from the first hierarchy only; no hierarchies gives an empty array.
     */
    private String[][] getDimensionFromLevels(NamedList<Hierarchy> hierarchies) throws OlapException {
        if (hierarchies.isEmpty()) {
            return new String[0][0];
        } else {
            NamedList<Level> levels = hierarchies.get(0).getLevels();
            String[][] ret = new String[levels.size()][];

            for (int i = 0; i < levels.size(); ++i) {
                // Rows run from the deepest level up: with levels Year, Month and Day, row 0 holds
                // Day's members and row 2 holds Year's. Each entry is the member's full path from
                // getFamilyName.
                List<Member> members = levels.get(levels.size() - i - 1).getMembers();
                ret[i] = new String[members.size()];

                for (int j = 0; j < members.size(); ++j) {
                    ret[i][j] = this.getFamilyName(members.get(j));
                }
            }

            return ret;
        }
    }

    /**
     * Lists SAP BW cube names through the driver's own parsing instead of the olap4j schema, and
     * drops any cached cube list so the next measure or dimension lookup fetches fresh cubes.
     */
    private String[] getAllCubesFromBW() throws Exception {
        String[] cubes = null;
        try (OlapConnection olapConnection = getOlapConnection()) {
            // The catalog is fetched but its value is not used.
            olapConnection.getCatalog();
            setConnectedCubeList(null);
            // 走自己的解析
            if (olapConnection instanceof XmlaOlap4jConnection) {
                // Only the XMLA driver's connection class has this name list; any other connection
                // type yields an empty array rather than null.
                cubes = ((XmlaOlap4jConnection) olapConnection).getAllCubesNameList();
            } else {
                cubes = new String[0];
            }
        }

        return cubes;
    }

    /**
     * Returns measure unique names for a BW cube; any failure, including a cube the server does
     * not return, is logged and gives an empty array.
     */
    private String[] getAllMeasuresFromBW(String cubeName) {
        try {
            NamedList<Cube> cubes = getConnectedCubeList();
            // The chosen cube name is set before the schema is fetched. The cached list is reused
            // while it holds the cube, until getAllCubesFromBW clears it.
            XmlaOlap4jConnection.setChosenCubeName(cubeName);
            if (null == cubes || null == cubes.get(cubeName)) {
                cubes = getOlapConnection().getOlapSchema().getCubes();
                this.setConnectedCubeList(cubes);
            }

            Cube currentCube = cubes.get(cubeName);
            List<Measure> measuresList = currentCube.getMeasures();
            int length = measuresList.size();
            String[] strlist = new String[length];

            for (int k = 0; k < length; ++k) {
                Measure measure = measuresList.get(k);
                strlist[k] = measure.getUniqueName();
            }

            return strlist;
        } catch (Exception exc) {
            FRLogger.getLogger().error(exc.getMessage());
            return new String[0];
        }
    }

    /**
     * Returns the same three-array shape as getAllDimensions, drawn from the cached BW cube list.
     * Failures, including a kept dimension with no hierarchies, are logged and give an empty outer
     * array.
     */
    private String[][] getDimensionFromBW(String cubeName) {
        String[][] strAll = new String[3][];

        try {
            NamedList<Cube> cubes = getConnectedCubeList();
            // Set before any schema fetch below so the driver loads this cube; a cached list is
            // reused only while it still holds the cube.
            XmlaOlap4jConnection.setChosenCubeName(cubeName);
            if (null == cubes || null == cubes.get(cubeName)) {
                cubes = getOlapConnection().getOlapSchema().getCubes();
                this.setConnectedCubeList(cubes);
            }

            Cube currentCube = cubes.get(cubeName);

            NamedList<Dimension> dimensions = currentCube.getDimensions();
            int length = dimensions.size();
            ArrayList<String> dimensionList = new ArrayList<>();
            ArrayList<String> hierarchyList = new ArrayList<>();
            ArrayList<String> levelList = new ArrayList<>();
            dimensionList.ensureCapacity(length);

            // The measure lookup takes the BW path again and reuses the cube list cached just
            // above.
            HashSet<String> measures = new HashSet<>(Arrays.asList(this.getAllMeasures(cubeName)));
            for (int i = 0; i < length; ++i) {
                String dimName = dimensions.get(i).getUniqueName();
                // Unlike the non-BW path, dimensions are matched on unique name, so the measures
                // dimension is skipped as "[Measures]".
                if (!ComparatorUtils.equals(dimName, "[Measures]") && !measures.contains(dimName)) {
                    dimensionList.add(dimensions.get(i).getUniqueName());
                    ArrayList<String> hierarchyNames = this.getHierarchy(dimensions.get(i));
                    NamedList<Hierarchy> hierarchies = dimensions.get(i).getHierarchies();
                    // When the first hierarchy shares the dimension's unique name, that
                    // hierarchy's levels go into the hierarchy row and nothing goes into the level
                    // row for this dimension. Otherwise every hierarchy name goes into the
                    // hierarchy row and all their levels into the level row.
                    if (ComparatorUtils.equals(hierarchies.get(0).getUniqueName(), dimName)) {
                        hierarchyList.addAll(this.getLevels(hierarchies.get(0)));
                    } else {
                        hierarchyList.addAll(hierarchyNames);
                        int hierarchyCount = hierarchies.size();

                        for (int j = 0; j < hierarchyCount; ++j) {
                            levelList.addAll(this.getLevels(hierarchies.get(j)));
                        }
                    }
                }
            }

            String[] strlist = dimensionList.toArray(new String[dimensionList.size()]);
            String[] hierarchyArr = hierarchyList.toArray(new String[hierarchyList.size()]);
            String[] levelArray = levelList.toArray(new String[levelList.size()]);
            strAll[0] = strlist;
            strAll[1] = hierarchyArr;
            strAll[2] = levelArray;
            return strAll;
        } catch (Exception e) {
            FRLogger.getLogger().error(e.getMessage());
            return new String[0][0];
        }
    }

    /**
     * Builds a dotted path of unique names from the top ancestor down to the given member.
     */
    private String getFamilyName(Member member) {
        String familyName = member.getUniqueName();

        Member parent;
        // Walks up the parent chain, prefixing each parent's unique name and a dot, so the top
        // ancestor ends up first. For example, member "[B]" whose parent is "[A]" yields
        // "[A].[B]". The loop ends at the top member, whose parent is null.
        for (parent = member.getParentMember(); parent != null; parent = member.getParentMember()) {
            member = member.getParentMember();
            familyName = parent.getUniqueName() + "." + familyName;
        }

        return familyName;
    }

    /**
     * Reports whether the name is one of the cube's measure unique names; each call fetches the
     * measure list again.
     */
    private boolean dmIsContainMeasure(String uniqName, String cubeName) {
        String[] allMeasures = this.getAllMeasures(cubeName);

        for (String measure : allMeasures) {
            if (ComparatorUtils.equals(measure, uniqName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects the unique names of every hierarchy of the dimension, in the order the dimension
     * lists them.
     */
    private ArrayList<String> getHierarchy(Dimension dimension) {
        NamedList<Hierarchy> hierarchies = dimension.getHierarchies();
        int length = hierarchies.size();
        ArrayList<String> hierarchyList = new ArrayList<>();
        hierarchyList.ensureCapacity(length);

        for (int j = 0; j < length; ++j) {
            String hierarchyName = hierarchies.get(j).getUniqueName();
            hierarchyList.add(hierarchyName);
        }

        return hierarchyList;
    }

    /**
     * Returns unique names of the hierarchy's real levels, in order, leaving out the all-members
     * level.
     */
    private ArrayList<String> getLevels(Hierarchy hierarchy) {
        NamedList<Level> levels = hierarchy.getLevels();
        int length = levels.size();
        ArrayList<String> levelList = new ArrayList<>();
        levelList.ensureCapacity(length);

        String levelType;
        String levelName;
        String hierarchyName = hierarchy.getName();
        for (int i = 0; i < length; ++i) {
            levelName = levels.get(i).getName();
            levelType = levels.get(i).getLevelType().name();
            // A level is dropped if it is named like its hierarchy, named "(All)", or of type ALL.
            // For hierarchy "Date" with levels "(All)", "Year" and "Month", only Year and Month
            // are kept.
            if (!ComparatorUtils.equals(hierarchyName, levelName) && !ComparatorUtils.equals(levelName, "(All)") && !ComparatorUtils.equals(levelType, "ALL")) {
                String strlevel = levels.get(i).getUniqueName();
                levelList.add(strlevel);
            }
        }

        return levelList;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getXmlaDatabaseName() {
        return xmlaDatabaseName;
    }

    public void setXmlaDatabaseName(String xmlaDatabaseName) {
        this.xmlaDatabaseName = xmlaDatabaseName;
    }

    /**
     * 连接结果信息
     *
     * @param success 是否连接成功
     * @return 连接结果信息
     */
    @Override
    public String connectMessage(boolean success) {
        // An empty catalog reports failure even when the connection test passed, and logs the
        // reason. Only an empty string counts here, while getAllCubes also rejects a catalog of
        // spaces.
        if (StringUtils.isEmpty(catalog)) {
            String catalogMessage = Inter.getLocText("FR-Designer_XMLA_Not_NULL");
            FRContext.getLogger().error("catalog" + catalogMessage + "!");
            return Inter.getLocText("Datasource-Connection_failed") + "! catalog" + catalogMessage + "!";
        }
        if (success) {
            return Inter.getLocText("Datasource-Connection_successfully") + "!";
        } else {
            return Inter.getLocText("Datasource-Connection_failed") + "!";
        }
    }

    @Override
    public void addConnection(List<String> list, String connectionName, Class<? extends Connection>[] support) {
        // The name is added at most once, as soon as this class matches any supported connection
        // class; with no match the list is unchanged.
        for (Class<? extends Connection> clazz : support) {
            if (StableUtils.classInstanceOf(this.getClass(), clazz)) {
                list.add(connectionName);
                break;
            }
        }
    }
}
