/*
 * Builds a map from file name to FileVersion out of a file listing File elements. The constructor
 * reads the whole file, joins its lines and parses the result with the sax Parser, using itself as
 * handler. startElement keeps a File's Version and CheckSum attributes, characters keeps the
 * latest text as the name, and endElement stores the entry and clears the attributes.
 */
package privira.rmi.loader.parser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import privira.rmi.loader.parser.sax.AttributeList;
import privira.rmi.loader.parser.sax.HandlerBase;

public class VersionParser implements HandlerBase {
    public String tagFiles = "Files";
    public String tagFile = "File";
    public String tagVersion = "Version";
    public String tagCheckSum = "CheckSum";

    private privira.rmi.loader.parser.sax.Parser parser;
    private Map map;

    private String currentFile;
    private String currentVersion;
    private String currentCheckSum;

    public VersionParser(String strFile) throws Exception {
        StringBuffer sb = new StringBuffer();
        // Line breaks are dropped while joining, so the sax Parser never sees a newline ending a
        // text run.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(strFile)));

        String line = br.readLine();
        while (line != null) {
            sb.append(line);
            line = br.readLine();
        }
        br.close();

        // TreeMap keeps entries sorted by file name; a repeated name replaces the earlier entry.
        map = new TreeMap();
        parser = new privira.rmi.loader.parser.sax.Parser();
        parser.setDocumentHandler(this);
        parser.parse(sb.toString());
    }

    public void characters(char[] ch, int start, int length) {
        currentFile = new String(ch, start, length);
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startElement(String name, AttributeList attributes) {

        if (name.equals(tagFile) && attributes != null) {
            currentVersion = attributes.getValue(tagVersion);
            currentCheckSum = attributes.getValue(tagCheckSum);
        }
    }

    public void endElement(String name) {
        if (name.equals(tagFile)) {
            FileVersion fileVersion = new FileVersion(currentFile, currentVersion, currentCheckSum);
            map.put(fileVersion.getFile(), fileVersion);

            // Cleared so a later File without attributes, which startElement skips, gets null
            // rather than these values.
            currentVersion = null;
            currentCheckSum = null;
        }
    }

    public Map getFileVersion() {
        return map;
    }

    /**
     * Prints each stored entry in file-name order for the file named by argv[0].
     */
    public static void main(String[] argv) {
        try {
            VersionParser versionParser = new VersionParser(argv[0]);
            System.out.println("File : ");
            Map map = versionParser.getFileVersion();

            Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String strFile = (String) iterator.next();
                System.out.println(map.get(strFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
