/*
 * Callbacks the sax Parser makes while scanning: document bounds, each tag start and end, and text
 * runs.
 */
package privira.rmi.loader.parser.sax;

public interface HandlerBase {
    public void characters(char[] ch, int start, int length);

    public void startDocument();

    public void endDocument();

    public void startElement(String name, AttributeList attributes);

    public void endElement(String name);
}
