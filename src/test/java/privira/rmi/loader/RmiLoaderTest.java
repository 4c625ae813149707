/*
 * Tests RmiLoader's main in a fresh JVM whose working directory is a temp folder. Each test writes
 * the served tree, starts the file server, and passes the server URL through the
 * java.rmi.server.codebase property. Loader arguments such as /MXJ_CLASS_NAME: follow the main
 * class name. The tests then check the exit code, the output, and the files the loader leaves
 * behind: app.jar in jar/, libnative.so in bin/ and notes.txt at the top. Each of those folders
 * gets its own file.version list.
 */
package privira.rmi.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privira.Programs.CLASSES;
import static privira.Programs.java;
import static privira.Programs.tree;
import static privira.Programs.write;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import privira.Programs;
import privira.Programs.Result;

class RmiLoaderTest {
    static final String LOADER = "privira.rmi.loader.RmiLoader";
    /**
     * Names the class to start. That class exists only in the served jar, so it loads only if the
     * download worked.
     */
    static final String APPLICATION = "/MXJ_CLASS_NAME:privira.testapp.DownloadedApplication";

    @TempDir
    Path temp;

    /**
     * Returns a named subfolder of the test's temp folder, creating it when needed; calling again
     * with the same name returns the same folder.
     */
    Path work(String name) throws Exception {
        return Files.createDirectories(temp.resolve(name));
    }

    /**
     * A run passes only with exit code 0 and these three lines in this order: the application ran,
     * its helper came from FileServerClassLoader, and the jar resource was read.
     */
    static void assertStarted(Result result) {
        assertEquals(0, result.code(), result.out());
        assertTrue(result.out().contains("application started\nhelper loaded by privira.rmi.loader.FileServerClassLoader\n"
            + "resource: hello from the jar"), result.out());
    }

    @Test
    void plainFormDownloadsFilesKeepsVersionsAndStartsTheApplication() throws Exception {
        int port = Programs.fileServer(tree(work("root")));
        Path work = work("work");
        // Plain form: the last path segment is the download name with dots in place of slashes, so
        // it maps to privira/download/app.download.
        Result result = java(work, "-cp", CLASSES, "-Djava.rmi.server.codebase=http://127.0.0.1:" + port
            + "/privira.download.app.download", LOADER, APPLICATION);
        assertStarted(result);
        assertEquals(Files.size(temp.resolve("root/app/app.jar")), Files.size(work.resolve("jar/app.jar")));
        assertEquals("native", Files.readString(work.resolve("bin/libnative.so")));
        assertEquals("notes 1", Files.readString(work.resolve("notes.txt")));
        // file.version lines end in CRLF. The Check Y file is recorded with its CheckSum, the
        // Check A file with its Version, and the Check N jar with neither.
        assertEquals("<Files>\r\n<File CheckSum=\"6\">/app/libnative.so</File>\r\n</Files>\r\n",
            Files.readString(work.resolve("bin/file.version")));
        assertEquals("<Files>\r\n<File Version=\"1\">/app/notes.txt</File>\r\n</Files>\r\n",
            Files.readString(work.resolve("file.version")));
        assertEquals("<Files>\r\n<File>/app/app.jar</File>\r\n</Files>\r\n", Files.readString(work.resolve("jar/file.version")));
    }

    @Test
    void servletFormNamesTheDownloadInAnArgument() throws Exception {
        int port = Programs.fileServer(tree(work("root")));
        // Servlet form: the codebase ends in /servlet, and the download name comes from the
        // /MXJ_SERVLET_DOWNLOAD: argument instead.
        assertStarted(java(work("work"), "-cp", CLASSES, "-Djava.rmi.server.codebase=http://127.0.0.1:" + port + "/servlet",
            LOADER, APPLICATION, "/MXJ_SERVLET_DOWNLOAD:privira.download.app.download"));
    }

    @Test
    void remoteSiteServesThePhysicalFilesByArgumentOrProperty() throws Exception {
        Path root = tree(work("root"));
        // Moving app/ away leaves the main server with only the list and the class file, so the
        // physical files must come from the remote site.
        Files.move(root.resolve("app"), work("remote").resolve("app"));
        String codebase = "-Djava.rmi.server.codebase=http://127.0.0.1:" + Programs.fileServer(root) + "/privira.download.app.download";
        String site = "http://127.0.0.1:" + Programs.fileServer(temp.resolve("remote")) + "/";
        // The same remote site is given once as a loader argument and once as a system property;
        // both runs must start the application.
        assertStarted(java(work("byArgument"), "-cp", CLASSES, codebase, LOADER, APPLICATION, "/MXJ_FILE_SERVER_REMOTE_SITE_URL:" + site));
        assertStarted(java(work("byProperty"), "-cp", CLASSES, codebase, "-Dprivira.application.codebase.remote.site=" + site,
            LOADER, APPLICATION));
    }

    @Test
    void automaticDownloadOnlyDownloads() throws Exception {
        int port = Programs.fileServer(tree(work("root")));
        Path work = work("work");
        // With FileServerAutomaticDownload as the class name, the loader fetches the files and
        // stops without starting the application.
        Result result = java(work, "-cp", CLASSES, "-Djava.rmi.server.codebase=http://127.0.0.1:" + port
            + "/privira.download.app.download", LOADER, "/MXJ_CLASS_NAME:privira.rmi.loader.start.FileServerAutomaticDownload");
        assertEquals(0, result.code(), result.out());
        assertTrue(result.out().contains("MX files were successfully downloaded..."), result.out());
        assertFalse(result.out().contains("application started"), result.out());
        assertTrue(Files.exists(work.resolve("jar/app.jar")) && Files.exists(work.resolve("bin/libnative.so"))
            && Files.exists(work.resolve("notes.txt")));
    }

    @Test
    void checkRulesDecideWhatALaterRunDownloadsAgain() throws Exception {
        Path root = tree(work("root"));
        String codebase = "-Djava.rmi.server.codebase=http://127.0.0.1:" + Programs.fileServer(root) + "/privira.download.app.download";
        Path work = work("work");
        assertStarted(java(work, "-cp", CLASSES, codebase, LOADER, APPLICATION));
        write(root.resolve("app/app.jar"), "changed");
        write(root.resolve("app/libnative.so"), "native 2");
        write(root.resolve("app/notes.txt"), "notes 2");
        // All three served files change, but the list changes only CheckSum 6 to 7 and Version 1
        // to 2.
        write(root.resolve("privira/download/app.download"), Programs.DOWNLOAD.replace("\"6\"", "\"7\"").replace("\"1\"", "\"2\""));

        Result second = java(work, "-cp", CLASSES, codebase, LOADER, APPLICATION);
        // Still starts. The served jar now holds only text, so this run must be using the jar kept
        // from the first run.
        assertStarted(second);
        // Check N: a jar that is already present is not fetched again, even though the server copy
        // changed.
        assertFalse(second.out().contains("jar/app.jar copied."), second.out());
        // The Y and A files were fetched again because their CheckSum and Version differ from the
        // values in the local file.version lists.
        assertEquals("native 2", Files.readString(work.resolve("bin/libnative.so")));
        assertEquals("notes 2", Files.readString(work.resolve("notes.txt")));

        // The list keeps the second run's values, so neither file is fetched again even though its
        // content changed.
        write(root.resolve("app/libnative.so"), "native 3");
        write(root.resolve("app/notes.txt"), "notes 3");
        Result third = java(work, "-cp", CLASSES, codebase, LOADER, APPLICATION);
        assertStarted(third);
        assertFalse(third.out().contains(" copied."), third.out());
        assertEquals("native 2", Files.readString(work.resolve("bin/libnative.so")));
        assertEquals("notes 2", Files.readString(work.resolve("notes.txt")));
    }

    @Test
    void errorsEndWithExitCodeOneAndTheirMessage() throws Exception {
        // The server root is an empty folder, so any download list the loader asks for is missing.
        String server = "-Djava.rmi.server.codebase=http://127.0.0.1:" + Programs.fileServer(work("root"));
        // Each row holds a codebase option, a loader argument and the expected exception message.
        // -Dno.codebase leaves the codebase property unset; the third row has no /MXJ_CLASS_NAME:;
        // the fourth row's path names no .download file.
        String[][] runs = {
            {server + "/privira.download.missing.download", APPLICATION, "file /privira/download/missing.download not found"},
            {"-Dno.codebase=", APPLICATION, " no codebase specified."},
            {server + "/privira.download.app.download", "/OTHER:argument", "Class name not found"},
            {server + "/privira/app", APPLICATION, " no file .download is specified in your codebase."}};
        for (String[] run : runs) {
            Result result = java(work("work"), "-cp", CLASSES, run[0], LOADER, run[1]);
            assertEquals(1, result.code(), result.out());
            assertTrue(result.out().contains("java.lang.Exception: " + run[2]), result.out());
        }
        // A reply that ends before its Content-Length must fail the run, rather than be kept as a
        // short file.
        Result cut = java(work("work"), "-cp", CLASSES, "-Djava.rmi.server.codebase=http://127.0.0.1:" + Programs.cutShortServer()
            + "/privira.download.app.download", LOADER, APPLICATION);
        assertEquals(1, cut.code(), cut.out());
        assertTrue(cut.out().contains("java.io.IOException: the connection ended after 10 of 100 bytes."), cut.out());
    }
}
