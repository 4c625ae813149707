/*
 * Parses a download description held in a string and sorts its File elements into two lists of
 * CheckFile. The constructor registers itself as handler with the sax Parser and parses at once,
 * so the lists are ready when it returns. startElement picks the target list and records a File's
 * attributes, characters keeps the latest text as the name, and endElement appends a CheckFile to
 * the current list.
 */
package privira.rmi.loader.parser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import privira.rmi.loader.parser.sax.AttributeList;
import privira.rmi.loader.parser.sax.HandlerBase;

public class Parser implements HandlerBase {
    public final static String tagPhysicalDownLoad = "PhysicalDownLoad";
    public final static String tagMemoryDownLoad = "MemoryDownLoad";
    public final static String tagClassFiles = "ClassFiles";
    public final static String tagCheck = "Check";
    public final static String tagFile = "File";
    public final static String tagVersion = "Version";
    public final static String tagCheckSum = "CheckSum";

    private privira.rmi.loader.parser.sax.Parser parser = new privira.rmi.loader.parser.sax.Parser();
    /**
     * physical and memory stay null until their opening tag is seen; a repeated tag starts a new
     * list and drops the earlier entries.
     */
    private ArrayList physical;
    private ArrayList memory;

    /**
     * List that each closing File tag appends to; File elements must sit inside PhysicalDownLoad
     * or ClassFiles, since only those tags set it.
     */
    private ArrayList currentDld;

    private String currentTag;
    private String currentFile;
    private String currentCheck;
    private String currentVersion;
    private String currentCheckSum;

    public Parser(String strAllFile) throws Exception {
        parser.setDocumentHandler(this);
        parser.parse(strAllFile);
    }

    /**
     * Every text run overwrites this, so at </File> it holds the text just inside that element,
     * e.g. app.jar in <File>app.jar</File>.
     */
    public void characters(char[] ch, int start, int length) {
        currentFile = new String(ch, start, length);
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startElement(String name, AttributeList attributes) {
        if (name.equals(tagPhysicalDownLoad)) {
            physical = new ArrayList();
            currentTag = tagPhysicalDownLoad;

            currentDld = physical;
        } else if (name.equals(tagClassFiles)) {
            memory = new ArrayList();
            currentDld = memory;

            currentTag = tagMemoryDownLoad;
        } else if (name.equals(tagFile) && attributes != null) {
            // Each attribute missing from the tag reads as null through getValue.
            currentCheck = attributes.getValue(tagCheck);
            currentVersion = attributes.getValue(tagVersion);
            currentCheckSum = attributes.getValue(tagCheckSum);
        }
    }

    public void endElement(String name) {
        if (name.equals(tagFile)) {
            currentDld.add(new CheckFile(currentFile, currentCheck, currentVersion, currentCheckSum));
        }
    }

    /**
     * Returns an empty array, never null, when no PhysicalDownLoad tag was parsed.
     */
    public CheckFile[] getPhysicalDownload() {
        if (physical != null) {
            return (CheckFile[]) physical.toArray(new CheckFile[0]);
        } else {
            return new CheckFile[0];
        }
    }

    public CheckFile[] getMemoryDownload() {
        if (memory != null) {
            return (CheckFile[]) memory.toArray(new CheckFile[0]);
        } else {
            return new CheckFile[0];
        }
    }

    /**
     * Debug entry point: joins the lines of the file named by argv[0] without separators, parses
     * the result and prints both lists.
     */
    public static void main(String[] argv) {
        try {
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(argv[0])));

            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }

            Parser parser = new Parser(sb.toString());

            System.out.println("PhysicalDownload:");

            CheckFile[] physical = parser.getPhysicalDownload();

            if (physical != null) {
                for (int i = 0; i < physical.length; i++)
                    System.out.println(physical[i]);
            }

            System.out.println("MemoryDownload:");

            CheckFile[] memory = parser.getMemoryDownload();

            if (memory != null) {
                for (int i = 0; i < memory.length; i++)
                    System.out.println(memory[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
