/*
 * A start tag stays open until the next startTAG or end, so an element without children is closed
 * as "/>".
 */
package com.fr.stable.xml;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/** Stand-in for the host reporting platform: writes elements and their attributes as XML. */
public class XMLPrintWriter {
    private final PrintWriter out;
    private final Deque<String> open = new ArrayDeque<String>();
    private boolean inStartTag;

    public XMLPrintWriter(Writer out) {
        this.out = new PrintWriter(out);
    }

    public XMLPrintWriter startTAG(String tag) {
        if (inStartTag) {
            out.print(">");
        }
        out.print("<" + tag);
        open.push(tag);
        inStartTag = true;
        return this;
    }

    /** A null value writes no attribute. */
    public XMLPrintWriter attr(String name, String value) {
        if (value != null) {
            out.print(" " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
        }
        return this;
    }

    public void end() {
        String tag = open.pop();
        out.print(inStartTag ? "/>" : "</" + tag + ">");
        inStartTag = false;
        out.flush();
    }
}
