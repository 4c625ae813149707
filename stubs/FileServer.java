// Stand-in for the product's file server, which is not part of this project: a small HTTP
// server on 127.0.0.1 that serves the files under ROOT the way the loader asks for them.
// Run: java stubs/FileServer.java ROOT PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileServer {
    public static void main(String[] args) throws Exception {
        File root = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> answer(exchange, root));
        server.start();
        System.out.println("File server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + root);
    }

    // The servlet form names the file in the File query parameter; else the path names it.
    private static void answer(HttpExchange exchange, File root) throws java.io.IOException {
        String strName = exchange.getRequestURI().getPath();
        String strQuery = exchange.getRequestURI().getRawQuery();
        if (strQuery != null) {
            for (String strParameter : strQuery.split("&")) {
                if (strParameter.startsWith("File=")) {
                    strName = URLDecoder.decode(strParameter.substring(5), StandardCharsets.UTF_8);
                }
            }
        }
        File file = new File(root, strName);
        byte[] body;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            body = ("file " + strName + " not found on the file server.").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Privira-Answer", "EXCEPTION");
        }
        System.out.println(exchange.getRequestURI() + " -> " + strName);
        // -1 sends Content-Length: 0 for an empty file; 0 would send no length at all.
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
