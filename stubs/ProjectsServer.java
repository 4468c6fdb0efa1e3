// Stand-in for the projects server, to run and test the app on this machine's loopback.
// GET /manifest_version?confid=C&auth_id=A answers [{"data_version":N,...}]: N is the highest
// FOLDER/C/package_N.zip, the other values (query_rate, app_version and, where set, edition, active,
// parent) come from FOLDER/C/event.properties. GET /packages/C/package_N.zip serves that file.
// Run: java stubs/ProjectsServer.java FOLDER [PORT]   (PORT as in res/values/strings.xml, 8089)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class ProjectsServer {

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/manifest_version", exchange -> {
            String confid = "", authId = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("confid") && kv.length == 2) confid = kv[1];
                if (kv[0].equals("auth_id") && kv.length == 2) authId = kv[1];
            }
            Path event = folder.resolve(confid).normalize();
            if (authId.isEmpty() || confid.isEmpty() || !event.startsWith(folder) || !Files.isDirectory(event)) {
                reply(exchange, 404, "no such event".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(event.resolve("event.properties"))) {
                values.load(reader);
            }
            int version = -1;
            try (DirectoryStream<Path> packages = Files.newDirectoryStream(event, "package_*.zip")) {
                for (Path p : packages) {
                    String name = p.getFileName().toString();
                    version = Math.max(version, Integer.parseInt(name.substring(8, name.length() - 4)));
                }
            }
            StringBuilder json = new StringBuilder("[{\"data_version\":" + version);
            for (String key : values.stringPropertyNames()) {
                json.append(",\"").append(key).append("\":\"").append(values.getProperty(key)).append('"');
            }
            reply(exchange, 200, json.append("}]").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/packages/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(10)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "no such package".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Projects server stand-in on port " + port + ", events in " + folder);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
