/*
 * Ordered list of name/value attribute pairs for one tag, filled by the sax Parser and read by
 * handlers by name or by position. Types are not tracked, so both getType methods return null.
 */
package privira.rmi.loader.parser.sax;

import java.util.Vector;

public class AttributeList {
    private Vector attributes = new Vector();

    public void addAttribute(String name, String value) {
        attributes.addElement(new Attribute(name, value));
    }

    public int getLength() {
        return attributes.size();
    }

    public String getName(int index) {
        return ((Attribute) attributes.elementAt(index)).getName();
    }

    public String getValue(String n) {
        int i = getIndex(n);
        if (i != -1) {
            return getValue(i);
        } else {
            return null;
        }
    }

    public String getValue(int index) {
        return ((Attribute) attributes.elementAt(index)).getValue();
    }

    public String getType(int index) {
        return null;
    }

    public String getType(String n) {
        return null;
    }

    public void clear() {
        attributes.removeAllElements();
    }

    /**
     * Scans the whole list and keeps the last match, so with a repeated name the later value wins;
     * -1 means not found.
     */
    private int getIndex(String n) {
        int index = -1;
        for (int i = 0; i < attributes.size(); i++) {
            if (((Attribute) attributes.elementAt(i)).getName().equals(n)) {
                index = i;
            }
        }
        return index;
    }
}
