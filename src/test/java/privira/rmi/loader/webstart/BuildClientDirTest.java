/*
 * Tests BuildClientDir, run in child JVMs with the arguments a JNLP file passes. The program
 * downloads two boot jars from the file server into a client folder under the working directory
 * and writes webclient.cmd and mxdoc/jmdbrowser.cmd. It then tries to start a process. The client
 * folder is named from /CLIENT_DIR with the user.name property put in for USER.NAME. The test
 * builds its expected paths by joining names with backslashes inside one string.
 */
package privira.rmi.loader.webstart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privira.Programs.CLASSES;
import static privira.Programs.java;
import static privira.Programs.write;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import privira.Programs;
import privira.Programs.Result;

class BuildClientDirTest {
    static final String MAIN = "privira.rmi.loader.webstart.BuildClientDir";

    @TempDir
    Path temp;
    /**
     * Port of the server started by the latest run; the expected command lines contain it.
     */
    String port;

    /** Runs BuildClientDir in a new folder with the arguments that a JNLP file passes. */
    Result run(String name, String proxyHost, String proxyName) throws Exception {
        // Every run writes the same root folder and starts its own server on it.
        Path root = temp.resolve("root");
        // The two contents differ, so the assertions can tell that webclient/jar feeds the client
        // folder and webclient/mxdoc feeds mxdoc.
        write(root.resolve("webclient/jar/mxjboot.jar"), "boot jar");
        write(root.resolve("webclient/mxdoc/mxjboot.jar"), "mxdoc boot jar");
        port = "" + Programs.fileServer(root);
        // Arguments in JNLP order. The proxy host and login values decide the proxy options in
        // jmdbrowser.cmd, and a value still written as %NAME% counts as not given.
        List<String> args = new ArrayList<>(List.of("-cp", CLASSES, MAIN, "/FILE_SERVER=127.0.0.1", "/FILE_SERVER_PORT=" + port,
            "/CLIENT_DIR=client\\USER.NAME", "/MXDOC_SERVER=127.0.0.1", "/MXDOC_SERVER_PORT=" + port,
            "/MXDOC_HTTP_PROXY_HOST=" + proxyHost, "/MXDOC_HTTP_PROXY_PORT=3128", "/MXDOC_PROXY_AUTHENTIFICATION_NAME=" + proxyName,
            "/MXDOC_PROXY_AUTHENTIFICATION_PASSWD=secret", "-Djava.security.policy=java.policy",
            "-Djava.rmi.server.codebase=http://127.0.0.1:" + port + "/privira.download.app.download", "JAVA_HOME=C:\\jdk17",
            "JAVA_MAX_HEAPSIZE=512m", "JAVA_MIN_HEAPSIZE=128m", "/MXJ_CLASS_NAME:hello.Hello", "-user:ann"));
        return java(Files.createDirectories(temp.resolve(name)), args.toArray(new String[0]));
    }

    String client(String name) {
        // The folder that /CLIENT_DIR=client\USER.NAME names, with the running user's name in
        // place of USER.NAME.
        return temp.resolve(name) + "/client\\" + System.getProperty("user.name");
    }

    @Test
    void writesTheClientFolderAndItsCommandFiles() throws Exception {
        Result result = run("work", "%MXDOC_HTTP_PROXY_HOST_NAME%", "%MXDOC_PROXY_AUTHENTIFICATION_NAME%");
        assertEquals(0, result.code(), result.out());
        // Starting the process fails in the test environment, yet the run still exits with 0 and
        // only prints the failure.
        assertTrue(result.out().contains("Failure executing process"), result.out());
        String client = client("work");
        assertArrayEquals("boot jar".getBytes(), Files.readAllBytes(Path.of(client + "\\mxjboot.jar")));
        assertArrayEquals("mxdoc boot jar".getBytes(), Files.readAllBytes(Path.of(client + "\\mxdoc\\mxjboot.jar")));
        // webclient.cmd keeps the heap sizes, policy, codebase, MXDOC arguments and loader
        // arguments. It drops the FILE_SERVER, CLIENT_DIR, JAVA_HOME and proxy host and port
        // arguments.
        assertTrue(Files.readAllLines(Path.of(client, "webclient.cmd")).contains("java -Xmx512m -Xms128m -cp mxjboot.jar "
            + "-Djava.security.policy=java.policy -Djava.rmi.server.codebase=http://127.0.0.1:" + port + "/privira.download.app.download"
            + " privira.rmi.loader.RmiLoader /MXDOC_SERVER=127.0.0.1 /MXDOC_SERVER_PORT=" + port
            + " /MXDOC_PROXY_AUTHENTIFICATION_NAME=%MXDOC_PROXY_AUTHENTIFICATION_NAME% /MXDOC_PROXY_AUTHENTIFICATION_PASSWD=secret"
            + " /MXJ_CLASS_NAME:hello.Hello -user:ann"));
        // jmdbrowser.cmd swaps in the jmdbrowser download and class, points -fs at the file
        // server, and passes through up to six arguments.
        assertTrue(Files.readAllLines(Path.of(client + "\\mxdoc", "jmdbrowser.cmd")).contains("java -cp mxjboot.jar "
            + "-Djava.security.policy=java.policy -Djava.rmi.server.codebase=http://127.0.0.1:" + port
            + "/privira.download.jmdbrowser.download privira.rmi.loader.RmiLoader /MXJ_CLASS_NAME:privira.JMDBrowser.JMDBrowser"
            + " -fs:127.0.0.1:" + port + " %1 %2 %3 %4 %5 %6"));
    }

    @Test
    void jmdbrowserUsesTheProxyAndItsLoginOnceTheyAreGiven() throws Exception {
        // Host given but login unset produces proxy options only; host and login together add the
        // username and password properties.
        run("proxy", "proxyhost", "%MXDOC_PROXY_AUTHENTIFICATION_NAME%");
        run("login", "proxyhost", "ann");
        assertTrue(Files.readString(Path.of(client("proxy") + "\\mxdoc", "jmdbrowser.cmd"))
            .contains("\njava -Dhttp.proxyHost=proxyhost -Dhttp.proxyPort=3128 -cp mxjboot.jar -Djava.security.policy"));
        assertTrue(Files.readString(Path.of(client("login") + "\\mxdoc", "jmdbrowser.cmd"))
            .contains("\njava -Dhttp.proxyHost=proxyhost -Dhttp.proxyPort=3128 -Dprivira.proxy.username=ann"
                + " -Dprivira.proxy.password=secret -cp mxjboot.jar -Djava.security.policy"));
    }

    @Test
    void aBootJarCutShortIsNeitherWrittenNorLaunched() throws Exception {
        List<String> args = new ArrayList<>(List.of("-cp", CLASSES, MAIN, "/FILE_SERVER=127.0.0.1",
            "/FILE_SERVER_PORT=" + Programs.cutShortServer(), "/CLIENT_DIR=client"));
        // Three arguments plus 13 copies makes sixteen, so the argument-count check passes and the
        // download is reached.
        args.addAll(Collections.nCopies(13, "-user:ann"));
        Result result = java(temp, args.toArray(new String[0]));
        assertTrue(result.out().contains("java.io.IOException: the connection ended after 10 of 100 bytes."), result.out());
        // After a cut-short download, no boot jar is written and no process is started.
        assertFalse(Files.exists(temp.resolve("client\\mxjboot.jar")) || result.out().contains("Exec:"), result.out());
    }

    @Test
    void fewerThanSixteenArgumentsWriteNothing() throws Exception {
        // With only two arguments the program prints a usage message and nothing else.
        Result result = java(temp, "-cp", CLASSES, MAIN, "/FILE_SERVER=127.0.0.1", "/CLIENT_DIR=client");
        assertTrue(result.out().contains("Please Enter the minimum number of arguments in the JNLP file..."), result.out());
        try (var files = Files.list(temp)) {
            assertEquals(0, files.count());
        }
    }
}
