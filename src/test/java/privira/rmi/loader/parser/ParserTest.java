/*
 * The list helper writes the given text to a file in the temp folder. It then runs a main on that
 * relative name, with the temp folder as the working directory, and returns stdout and stderr
 * together. Each expected string pins down both a parse rule and the exact print format, including
 * the newline after every line.
 */
package privira.rmi.loader.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privira.Programs.CLASSES;
import static privira.Programs.java;
import static privira.Programs.write;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import privira.Programs;

/**
 * Runs the lister mains Parser and VersionParser, and Version, as a user does.
 */
class ParserTest {
    @TempDir
    Path temp;

    String list(String mainClass, String file, String text) throws Exception {
        write(temp.resolve(file), text);
        return java(temp, "-cp", CLASSES, mainClass, file).out();
    }

    @Test
    void parserListsBothSectionsOfADownload() throws Exception {
        // ClassFiles entries carry no attributes yet print as Check A, Version 1. A physical entry
        // leaves out any attribute it lacks.
        assertEquals("PhysicalDownload:\n[File : /app/app.jar , Check : N]\n[File : /app/libnative.so , Check : Y , CheckSum : 6]\n"
            + "[File : /app/notes.txt , Check : A , Version : 1]\nMemoryDownload:\n"
            + "[File : privira/testapp/DownloadedHelper.class , Check : A , Version : 1]\n",
            list("privira.rmi.loader.parser.Parser", "app.download", Programs.DOWNLOAD));
    }

    @Test
    void versionParserListsAFileVersionInNameOrder() throws Exception {
        // Entries print sorted by name, /a.jar before /b.jar. When both attributes are present
        // only Version prints, as for /b.jar; otherwise CheckSum prints, as for /a.jar.
        assertEquals("File : \n[File : /a.jar , CheckSum : 5]\n[File : /b.jar , Version : 3]\n", list("privira.rmi.loader.parser.VersionParser",
            "file.version", "<Files>\r\n<File Version=\"3\" CheckSum=\"9\">/b.jar</File>\r\n<File CheckSum=\"5\">/a.jar</File>\r\n</Files>\r\n"));
    }

    @Test
    void versionPrintsTheCheckRules() throws Exception {
        // Version takes no file argument; it prints the loader's version number and the Check
        // rules.
        String out = java(temp, "-cp", CLASSES, "privira.rmi.loader.Version").out();
        assertTrue(out.startsWith("The version of this class loader is 1.\n"), out);
        assertTrue(out.contains("    3-The attribute Check is set to A (Automatic) :\n"), out);
    }

    @Test
    void downloadRulesSkipDeclarationsAndCommentsAndReadAttributesSelfClosingTagsAndEntities() throws Exception {
        // The XML declaration and the comment are skipped, and entities are decoded. A repeated
        // attribute keeps its last value, here Version 2, and an empty CheckSum prints as empty. A
        // self-closing File takes the previous file's name but none of its attributes. Extra
        // spaces inside a tag are ignored.
        assertEquals("PhysicalDownload:\n[File : /app/a&b<1>.jar , Check : Y , Version : 2 , CheckSum : ]\n"
            + "[File : /app/a&b<1>.jar , Check : N]\n[File : /app/c.jar , Check : A]\n[File : /app/c.jar , Check : A , Version : 4]\n"
            + "MemoryDownload:\n", list("privira.rmi.loader.parser.Parser", "rules.download",
            "<?xml version=\"1.0\"?>\n<!-- the list -->\n<Download><PhysicalDownLoad>\n"
            + "<File Check=\"Y\" CheckSum=\"\" Version=\"1\" Version=\"2\">/app/a&amp;b&lt;1&gt;.jar</File>\n"
            + "<File Check=\"N\"/>\n<File  Check=\"A\" >/app/c.jar</File>\n<File Check=\"A\" Version=\"4\" />\n"
            + "</PhysicalDownLoad><ClassFiles/></Download>\n"));
    }

    @Test
    void versionRulesReplaceARepeatedFileAndCarryNoAttributesOver() throws Exception {
        // The second /b.jar entry replaces the first, so Version 3 is lost. /a.jar, which has no
        // attributes, prints CheckSum : null.
        assertEquals("File : \n[File : /a.jar , CheckSum : null]\n[File : /b.jar , CheckSum : 5]\n", list(
            "privira.rmi.loader.parser.VersionParser", "file.version",
            "<Files><File Version=\"3\">/b.jar</File><File>/a.jar</File><File CheckSum=\"5\">/b.jar</File></Files>"));
    }
}
