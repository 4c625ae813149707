/*
 * Drives RmiMxLoader in child JVMs against the served tree and the file server from Programs. The
 * host helper requires exit code 0, so a failure shows up as null in the printed create,
 * commitArguments and findClass lines. The URL uses the servlet form, naming the download in the
 * File query parameter.
 */
package privira.xml.server.mx.mxnative.mxloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privira.Programs.BASE;
import static privira.Programs.CLASSES;
import static privira.Programs.java;
import static privira.Programs.tree;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import privira.Programs;

/**
 * Runs examples/NativeHost.java, which calls RmiMxLoader as a native host does.
 */
class RmiMxLoaderTest {
    static final String APPLICATION = "privira.testapp.DownloadedApplication";

    @TempDir
    Path temp;

    /**
     * NativeHost runs as a source file with the built classes on the class path; its output is
     * returned only once exit code 0 has been checked.
     */
    String host(Path work, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("-cp", CLASSES, BASE.resolve("examples/NativeHost.java").toString()));
        command.addAll(List.of(args));
        Programs.Result result = java(Files.createDirectories(work), command.toArray(new String[0]));
        assertEquals(0, result.code(), result.out());
        return result.out();
    }

    String url(Path root) throws Exception {
        return "http://127.0.0.1:" + Programs.fileServer(root) + "/servlet?File=privira.download.app.download";
    }

    @Test
    void servletUrlStartsTheApplicationAndFindsItsClassFilesClass() throws Exception {
        // The second argument names the class to start. Only the ClassFiles entry supplies
        // DownloadedHelper, so the helper runs and commitArguments prints its instance.
        String out = host(temp.resolve("work"), url(tree(temp.resolve("root"))), "privira.testapp.DownloadedHelper");
        assertTrue(out.contains("helper loaded by privira.rmi.loader.FileServerClassLoader\n"
            + "commitArguments: privira.testapp.DownloadedHelper@"), out);
        assertTrue(out.contains("findClass: class privira.testapp.DownloadedHelper"), out);
        assertTrue(Files.exists(temp.resolve("work/jar/app.jar")));
    }

    @Test
    void remoteSiteHandedInThroughPushArgumentsServesThePhysicalFiles() throws Exception {
        Path root = tree(temp.resolve("root"));
        Files.move(root.resolve("app"), Files.createDirectories(temp.resolve("remote")).resolve("app"));
        // The name and the value go in as two separate arguments; NativeHost passes them to
        // pushArguments before it calls commitArguments.
        String out = host(temp.resolve("work"), url(root), APPLICATION, "/MXJ_FILE_SERVER_REMOTE_SITE_URL:",
            "http://127.0.0.1:" + Programs.fileServer(temp.resolve("remote")) + "/");
        assertTrue(out.contains("resource: hello from the jar\ncommitArguments: " + APPLICATION + "@"), out);
    }

    @Test
    void jniFlagOpensOnlyTheLocalJars() throws Exception {
        String url = url(tree(temp.resolve("root")));
        Path work = Files.createDirectories(temp.resolve("work/jar"));
        // A third argument sets the JNI flag. With no local jar nothing is downloaded, and both
        // calls print null.
        String out = host(temp.resolve("work"), url, APPLICATION, "yes");
        assertTrue(out.contains("commitArguments: null\nfindClass: null"), out);
        assertFalse(Files.exists(work.resolve("app.jar")) || Files.exists(temp.resolve("work/notes.txt")), out);

        // Once the jar has been copied in by hand, the application starts from it, and the native
        // file is still not fetched.
        Files.copy(temp.resolve("root/app/app.jar"), work.resolve("app.jar"));
        out = host(temp.resolve("work"), url, APPLICATION, "yes");
        assertTrue(out.contains("application started\nhelper loaded by privira.rmi.loader.FileServerClassLoader"), out);
        assertTrue(out.contains("findClass: class " + APPLICATION), out);
        assertFalse(Files.exists(temp.resolve("work/bin/libnative.so")), out);
    }

    @Test
    void urlWithoutDownloadGivesNull() throws Exception {
        // The URL names no download and the temp root holds none, so create returns a loader while
        // commitArguments and findClass print null.
        String out = host(temp.resolve("work"), "http://127.0.0.1:" + Programs.fileServer(temp) + "/servlet", APPLICATION);
        assertTrue(out.contains("commitArguments: null\nfindClass: null"), out);
    }
}
