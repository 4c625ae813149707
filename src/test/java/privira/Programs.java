/*
 * Helpers for the integration tests. They start the built programs and the file-server script in
 * separate JVMs that use the current JVM's java binary, and they return each child's exit code and
 * output. They also lay out the file tree that the file server hands out. fileServer and
 * cutShortServer each return a loopback port that a test puts into a codebase URL. Paths such as
 * target/classes and stubs/FileServer.java resolve against the working directory, so they are
 * found only when the tests run from the project root.
 */
package privira;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Runs the project's programs and the stub file server as child processes, the way a user does,
 * and writes the tree that the stub serves.
 */
public class Programs {
    /**
     * Absolute form of the working directory; every project path below resolves against it.
     */
    public static final Path BASE = Path.of("").toAbsolutePath();
    public static final String CLASSES = BASE.resolve("target/classes").toString();
    /**
     * The same java executable as the test JVM, so every child runs on the same runtime.
     */
    public static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Download list written to privira/download/app.download. It names one physical file for each
     * Check value N, Y and A, plus one class file under ClassFiles. Tests rewrite its quoted
     * CheckSum and Version values to make a later run fetch files again.
     */
    public static final String DOWNLOAD = "<Download><PhysicalDownLoad>\n"
        + "<File Check=\"N\">/app/app.jar</File>\n"
        + "<File Check=\"Y\" CheckSum=\"6\">/app/libnative.so</File>\n"
        + "<File Check=\"A\" Version=\"1\">/app/notes.txt</File>\n"
        + "</PhysicalDownLoad><ClassFiles>\n"
        + "<File>privira/testapp/DownloadedHelper.class</File>\n"
        + "</ClassFiles></Download>\n";

    /**
     * Exit code of the child, and everything it wrote to stdout and stderr merged into one string.
     */
    public record Result(int code, String out) {
    }

    /** Runs java with these arguments in the folder dir and waits for it. */
    public static Result java(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA));
        command.addAll(List.of(args));
        // Merging stderr into stdout means one read drains everything. Reading to the end before
        // waitFor keeps the child from stalling on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Decoded with the platform default charset.
        String out = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), out);
    }

    /** Starts stubs/FileServer.java on a free loopback port, stopped when the test JVM ends. */
    public static int fileServer(Path root) throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so that the
        // child process can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Output is discarded, so the server never blocks on a pipe that nobody reads.
        Process process = new ProcessBuilder(JAVA, BASE.resolve("stubs/FileServer.java").toString(), root.toString(), "" + port)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Without this hook the child would outlive the test JVM and keep holding its port.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Tries to connect up to 300 times, 100 ms apart (about 30 seconds), and returns as soon
        // as one connection succeeds.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("file server did not start");
    }

    /** Starts a server on loopback that answers every request with 10 of the 100 bytes that it announces. */
    public static int cutShortServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                // Handles one connection at a time and closes it after the reply. The client then
                // sees the stream end after the 10 bytes of "<Download>", although Content-Length
                // promised 100.
                try (Socket socket = server.accept()) {
                    // A single read takes in the request; its content is never checked.
                    socket.getInputStream().read(new byte[8192]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n<Download>".getBytes());
                } catch (IOException e) {
                    // Any I/O error, such as the server socket closing, ends the thread.
                    return;
                }
            }
        });
        // A daemon thread, so the endless accept loop does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /**
     * Writes the served tree: privira/download/app.download, app/app.jar holding the application
     * and its resource, app/libnative.so, app/notes.txt and the ClassFiles class file.
     */
    public static Path tree(Path root) throws IOException {
        // Class files compiled from src/test/java; the test sources must be compiled before tree
        // is called.
        Path classes = BASE.resolve("target/test-classes/privira/testapp");
        write(root.resolve("privira/download/app.download"), DOWNLOAD);
        write(root.resolve("app/libnative.so"), "native");
        write(root.resolve("app/notes.txt"), "notes 1");
        Files.createDirectories(root.resolve("privira/testapp"));
        // Copied as a lone class file at its package path, which matches the ClassFiles entry in
        // DOWNLOAD.
        Files.copy(classes.resolve("DownloadedHelper.class"), root.resolve("privira/testapp/DownloadedHelper.class"));
        // The jar holds the application class and message.txt; assertStarted looks for the
        // resource's text.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(root.resolve("app/app.jar")))) {
            jar.putNextEntry(new JarEntry("privira/testapp/DownloadedApplication.class"));
            jar.write(Files.readAllBytes(classes.resolve("DownloadedApplication.class")));
            jar.putNextEntry(new JarEntry("privira/testapp/message.txt"));
            jar.write("hello from the jar".getBytes());
        }
        return root;
    }

    /**
     * Creates any missing parent folders, overwrites an existing file with UTF-8 text, and
     * rethrows IOException unchecked.
     */
    public static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
