/*
 * Reads the whole description file when constructed and answers metadata and queries with proxies;
 * unlike an XMLA server, query handling ignores the rows axis and any slicer and always returns
 * one row per fact of the cube.
 */
package org.olap4j.driver.xmla;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import org.olap4j.Axis;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.OlapException;
import org.olap4j.Position;
import org.olap4j.impl.ArrayNamedListImpl;
import org.olap4j.impl.Named;
import org.olap4j.mdx.CallNode;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.AxisNode;
import org.olap4j.mdx.parser.impl.DefaultMdxParserImpl;
import org.olap4j.metadata.Catalog;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the XMLA server and for the part of the XMLA driver that reads its answers. The server
 * is a description file on this machine (its format is in the README), read whole when a connection
 * opens. Metadata elements are proxies that answer their getters from a map; the MDX engine is a plain
 * one: the cube after FROM, the measures named on the columns axis, one rows position per fact row.
 */
final class XmlaServer {
    final NamedList<Catalog> catalogs = list();
    final Map<String, NamedList<Cube>> cubes = new LinkedHashMap<String, NamedList<Cube>>();
    private final Map<Cube, List<Position>> facts = new HashMap<Cube, List<Position>>();
    private final Map<Position, String[]> factValues = new HashMap<Position, String[]>();

    XmlaServer(File file) throws OlapException {
        Element server;
        try {
            server = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new OlapException("XMLA server description not readable: " + file, e);
        }
        for (Element catalog : children(server, "catalog")) {
            catalogs.add(element(Catalog.class, "getName", catalog.getAttribute("name")));
            NamedList<Cube> catalogCubes = list();
            cubes.put(catalog.getAttribute("name"), catalogCubes);
            for (Element cube : children(catalog, "cube")) {
                catalogCubes.add(cube(cube));
            }
        }
    }

    private Cube cube(Element xml) throws OlapException {
        NamedList<Dimension> dimensions = list();
        List<Measure> measures = new ArrayList<Measure>();
        Cube cube = element(Cube.class, "getName", xml.getAttribute("name"), "getDimensions", dimensions, "getMeasures", measures);
        // This Measures dimension answers null for getHierarchies, whereas in olap4j it has a
        // Measures hierarchy whose level holds the measures.
        dimensions.add(element(Dimension.class, "getName", "Measures", "getUniqueName", "[Measures]"));
        for (Element measure : children(xml, "measure")) {
            measures.add(element(Measure.class, "getName", measure.getAttribute("name"), "getUniqueName", "[Measures].[" + measure.getAttribute("name") + "]"));
        }
        Map<String, Member> members = new HashMap<String, Member>();
        for (Element dimension : children(xml, "dimension")) {
            dimensions.add(dimension(dimension, members));
        }
        List<Position> rows = new ArrayList<Position>();
        for (Element fact : children(xml, "fact")) {
            List<Member> factMembers = new ArrayList<Member>();
            for (String name : fact.getAttribute("members").split(";")) {
                if (!members.containsKey(name)) {
                    throw new OlapException("Fact of an unknown member: " + name);
                }
                factMembers.add(members.get(name));
            }
            Position row = element(Position.class, "getMembers", factMembers);
            rows.add(row);
            factValues.put(row, fact.getAttribute("values").split(";"));
        }
        facts.put(cube, rows);
        return cube;
    }

    /** Hierarchy unique names are [Dimension].[Hierarchy], or [Dimension] for the one named as its dimension. */
    private Dimension dimension(Element xml, Map<String, Member> members) {
        String unique = "[" + xml.getAttribute("name") + "]";
        NamedList<Hierarchy> hierarchies = list();
        for (Element hierarchyXml : children(xml, "hierarchy")) {
            String hierarchyName = hierarchyXml.getAttribute("name");
            String hierarchyUnique = hierarchyName.equals(xml.getAttribute("name")) ? unique : unique + ".[" + hierarchyName + "]";
            NamedList<Level> levels = list();
            hierarchies.add(element(Hierarchy.class, "getName", hierarchyName, "getUniqueName", hierarchyUnique, "getLevels", levels));
            for (Element levelXml : children(hierarchyXml, "level")) {
                List<Member> levelMembers = new ArrayList<Member>();
                Level level = element(Level.class, "getName", levelXml.getAttribute("name"), "getUniqueName", hierarchyUnique + ".[" + levelXml.getAttribute("name") + "]",
                        "getLevelType", levelXml.hasAttribute("type") ? Level.Type.valueOf(levelXml.getAttribute("type")) : Level.Type.REGULAR,
                        "getMembers", levelMembers);
                levels.add(level);
                for (Element memberXml : children(levelXml, "member")) {
                    String memberUnique = hierarchyUnique + ".[" + memberXml.getAttribute("name") + "]";
                    Member member = element(Member.class, "getName", memberXml.getAttribute("name"), "getUniqueName", memberUnique, "getLevel", level,
                            "getParentMember", members.get(hierarchyUnique + ".[" + memberXml.getAttribute("parent") + "]"));
                    levelMembers.add(member);
                    members.put(memberUnique, member);
                }
            }
        }
        return element(Dimension.class, "getName", xml.getAttribute("name"), "getUniqueName", unique, "getHierarchies", hierarchies);
    }

    CellSet execute(NamedList<Cube> catalogCubes, String mdx) throws OlapException {
        SelectNode select = new DefaultMdxParserImpl().parseSelect(mdx);
        final Cube cube = catalogCubes.get(((IdentifierNode) select.getFrom()).getSegmentList().get(0).getName());
        if (cube == null) {
            throw new OlapException("No such cube: " + select.getFrom());
        }
        List<Position> columns = new ArrayList<Position>();
        for (AxisNode axis : select.getAxisList()) {
            ParseTreeNode expression = axis.getExpression();
            for (ParseTreeNode name : expression instanceof CallNode ? ((CallNode) expression).getArgList() : Collections.singletonList(expression)) {
                for (Measure measure : cube.getMeasures()) {
                    // Only measures named directly, or as arguments of one call, on COLUMNS become
                    // columns; a real server evaluates any set expression on any axis.
                    if (axis.getAxis() == Axis.COLUMNS && measure.getUniqueName().equals(name.toString())) {
                        columns.add(element(Position.class, "getMembers", Collections.singletonList(measure)));
                    }
                }
            }
        }
        Answer cell = args -> {
            Position[] at = (Position[]) args[0];
            String value = factValues.get(at[1])[cube.getMeasures().indexOf(at[0].getMembers().get(0))];
            Answer number = none -> Double.valueOf(value);
            // getValue gives the fact's text as a String, where the olap4j XMLA driver gives a
            // value typed from the response, such as a Double.
            return element(Cell.class, "getValue", value, "getDoubleValue", number);
        };
        return element(CellSet.class, "getAxes", Arrays.asList(element(CellSetAxis.class, "getPositions", columns), element(CellSetAxis.class, "getPositions", facts.get(cube))), "getCell", cell);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
                children.add((Element) node);
            }
        }
        return children;
    }

    static <T> NamedList<T> list(T... items) {
        return new ArrayNamedListImpl<T>(Arrays.asList(items)) {
            @Override
            public String getName(Object element) {
                return ((Named) element).getName();
            }
        };
    }

    /** A getter's answer computed from the call's arguments. */
    interface Answer {
        Object apply(Object[] args) throws Exception;
    }

    /** A proxy of the type whose getters answer the given values; an Answer value is applied to the call's arguments. */
    static <T> T element(Class<T> type, Object... getters) {
        final Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < getters.length; i += 2) {
            values.put((String) getters[i], getters[i + 1]);
        }
        InvocationHandler handler = (Object proxy, Method method, Object[] args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    // Getters not passed to element, such as getCaption or getDescription, answer
                    // null here.
                    Object value = values.get(method.getName());
                    return value instanceof Answer ? ((Answer) value).apply(args) : value;
            }
        };
        return type.cast(Proxy.newProxyInstance(XmlaServer.class.getClassLoader(), new Class<?>[] {type, Named.class}, handler));
    }
}
