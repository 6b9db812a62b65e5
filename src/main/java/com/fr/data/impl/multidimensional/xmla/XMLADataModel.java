/*
 * Runs one MDX query against an XMLA source and serves the result as a table. Loading is lazy:
 * every accessor calls initData, which opens a connection, executes the query, caches the column
 * names and rows, and returns at once on later calls. The query must therefore be set before the
 * first read, since the cached table is not rebuilt afterwards. Row-axis members fill the leading
 * columns, one per level name taken from the first row position. Each column-axis position adds
 * one value column. Subclasses change the naming through getRowAxeNames and getDimensionName.
 */
package com.fr.data.impl.multidimensional.xmla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.OlapConnection;
import org.olap4j.Position;
import org.olap4j.metadata.Member;

/**
 * XMLA 数据集: 在 XMLA 源上执行 MDX 查询, 结果读成表. 行轴的每个成员放在以其层名为名的列,
 * 列轴的每个位置一列, 值为单元格的值.
 */
public class XMLADataModel {
    /**
     * Axis ordinals as MDX numbers them: axis 0 is ON COLUMNS, axis 1 is ON ROWS.
     */
    private static final int AXIS_COLUMNS = 0;
    private static final int AXIS_ROWS = 1;
    private String xmlaURL;
    private String catalogName;
    /**
     * 为 true 时单元格的值转换成数字
     */
    private boolean convert;
    private String query = "";
    private String[] columnNames;
    /**
     * Stays null until a load succeeds; columnNames is set in the same step.
     */
    protected List<Object[]> valueList = null;

    public XMLADataModel(String xmlaURL, String catalogName, boolean convert) {
        this.xmlaURL = xmlaURL;
        this.catalogName = catalogName;
        this.convert = convert;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    protected void initData() {
        if (valueList != null) {
            return;
        }
        // Only the URL and catalog reach the connection; user, password and source type are empty.
        XMLADatabaseConnection connection = new XMLADatabaseConnection(xmlaURL, "", "", catalogName, "");
        // Try-with-resources closes the connection once every cell is copied into memory, so later
        // reads need no open connection.
        try (OlapConnection olapConnection = connection.getOlapConnection()) {
            CellSet cellSet = olapConnection.createStatement().executeOlapQuery(query);
            List<Position> columns = cellSet.getAxes().get(AXIS_COLUMNS).getPositions();
            List<Position> rows = cellSet.getAxes().get(AXIS_ROWS).getPositions();
            // With no row positions there are no row-name columns. In the test query each row
            // position has two members, so two names are read: Quarter and State.
            String[] rowNames = rows.isEmpty() ? new String[0] : getRowAxeNames(cellSet, rows.get(0).getMembers().size());
            // copyOf pads the array with nulls to the full width; for example 2 row names + 1
            // column position gives 3 columns.
            String[] names = Arrays.copyOf(rowNames, rowNames.length + columns.size());
            for (int i = 0; i < columns.size(); i++) {
                // Each column position is named by its first member only, so a crossjoin on
                // columns repeats names.
                names[rowNames.length + i] = columns.get(i).getMembers().get(0).getName();
            }
            List<Object[]> values = new ArrayList<Object[]>();
            for (Position row : rows) {
                Object[] line = new Object[names.length];
                for (Member member : row.getMembers()) {
                    // A member's column is found by matching its mapped level name against
                    // rowNames. indexOf takes the first match, and a member with no match leaves
                    // null in its row.
                    int column = Arrays.asList(rowNames).indexOf(getDimensionName(member.getLevel().getName()));
                    if (column >= 0) {
                        line[column] = member.getName();
                    }
                }
                for (int i = 0; i < columns.size(); i++) {
                    Cell cell = cellSet.getCell(columns.get(i), row);
                    // Cell.getDoubleValue throws OlapException for a value that is not numeric.
                    // That failure surfaces as the RuntimeException below.
                    line[rowNames.length + i] = convert ? cell.getDoubleValue() : cell.getValue();
                }
                values.add(line);
            }
            // Both fields are assigned only after every row is built. A failed load therefore
            // leaves valueList null, and the next read runs the query again.
            columnNames = names;
            valueList = values;
        } catch (Exception e) {
            // Checked failures are rethrown unchecked so the accessors need no throws clause; the
            // original message and cause are kept.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * @return 行轴第一个位置的各成员的层名
     */
    protected String[] getRowAxeNames(CellSet cellSet, int levelCount) {
        // Reads only the first row position, so levelCount must not exceed that position's member
        // count.
        List<Member> members = cellSet.getAxes().get(AXIS_ROWS).getPositions().get(0).getMembers();
        String[] rowAxeNames = new String[levelCount];
        for (int i = 0; i < levelCount; i++) {
            rowAxeNames[i] = members.get(i).getLevel().getName();
        }
        return rowAxeNames;
    }

    /**
     * @return 成员所在列的列名
     */
    protected String getDimensionName(String axeMemberName) {
        // In this class a level name is its own column name; subclasses may map it to a shorter
        // one.
        return axeMemberName;
    }

    public int getRowCount() {
        initData();
        return valueList.size();
    }

    public int getColumnCount() {
        initData();
        return columnNames.length;
    }

    public String getColumnName(int columnIndex) {
        initData();
        return columnNames[columnIndex];
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        initData();
        // An index out of range throws from List.get or from the array.
        return valueList.get(rowIndex)[columnIndex];
    }
}
