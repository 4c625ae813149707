package privira.rmi.loader.parser.sax;

/**
 * One name/value pair of a start tag, as AttributeList stores it.
 */
public class Attribute {
    private String name;
    private String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
