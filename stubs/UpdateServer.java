// Stand-in for the update server (the real one can't be had here). JDK only:
//   java stubs/UpdateServer.java <folder> <version> <main_class> [port, default 18080]
// Serves <folder> on 127.0.0.1, computed from the folder at each request:
//   POST /api/version -> {"code":"200","object":{"version":...}}
//   POST /api/data    -> {"code":"200","object":{"version":...,"files":[...],"app":{...}}}
//   GET  /files/<path> -> the file's bytes
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        String version = args[1];
        String mainClass = args[2];
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 18080;
        String base = "http://localhost:" + port;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/version", ex -> send(ex, ok("{\"version\":" + quote(version) + "}")));
        server.createContext("/api/data", ex -> {
            StringBuilder files = new StringBuilder();
            List<Path> list;
            try (Stream<Path> walk = Files.walk(root)) {
                list = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : list) {
                String relative = root.relativize(file).toString().replace('\\', '/');
                Path parent = root.relativize(file).getParent();
                byte[] bytes = Files.readAllBytes(file);
                files.append(files.length() > 0 ? "," : "").append(String.format(
                        "{\"path\":%s,\"name\":%s,\"md5\":%s,\"size\":%d,\"url\":%s}",
                        quote(parent == null ? "" : parent.toString().replace('\\', '/') + "/"),
                        quote(file.getFileName().toString()), quote(md5(bytes)), bytes.length,
                        quote(base + "/files/" + relative)));
            }
            String app = String.format("{\"api_version\":%s,\"api_data\":%s,\"main_class\":%s}",
                    quote(base + "/api/version"), quote(base + "/api/data"), quote(mainClass));
            send(ex, ok(String.format("{\"version\":%s,\"files\":[%s],\"app\":%s}", quote(version), files, app)));
        });
        server.createContext("/files/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(ex, Files.readAllBytes(file));
            } else {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 404");
                ex.sendResponseHeaders(404, -1);
                ex.close();
            }
        });
        server.start();
        System.out.println("update server: " + base + " serving " + root + " at version " + version);
    }

    private static byte[] ok(String object) {
        return ("{\"code\":\"200\",\"object\":" + object + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
