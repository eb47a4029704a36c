/*
 * Stand-in for the app's cloud service at cloud.example, which can't be had here. It serves, on
 * 127.0.0.1, App.ashx (GRZX_CheckVersion, GRZX_Register, GRZX_Login: a form POST with the method
 * and its parameters, answered with JSON {code, message, resultValue}), FileUpload.ashx (the
 * posted bytes become a new .jpg file) and the files it holds: the uploads and the latest release,
 * which release.properties beside this file describes. Users and uploads are kept in memory while
 * it runs. The app reaches it through the JVM's http.proxyHost/http.proxyPort settings, so the
 * app's URLs stay as they are. Run on its own: java -cp target/classes cloud.CloudService [port]
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudService {

    public static final String HOST = "http://cloud.example";

    /* the latest release: version, url, description, file (beside release.properties) */
    public final Properties release = new Properties();

    private final HttpServer mServer;
    private final Map<String, String[]> mUsers = new ConcurrentHashMap<>(); // name -> password, id
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();   // path -> bytes
    private final AtomicInteger mFileCount = new AtomicInteger();

    public CloudService(int port) throws IOException {
        File releaseFile = new File("stubs/cloud/release.properties");
        try (Reader reader = Files.newBufferedReader(releaseFile.toPath())) {
            release.load(reader);
        }
        mFiles.put(URI.create(release.getProperty("url")).getPath(),
            Files.readAllBytes(new File(releaseFile.getParentFile(), release.getProperty("file")).toPath()));

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/App.ashx", this::app);
        mServer.createContext("/FileUpload.ashx", this::fileUpload);
        mServer.createContext("/", exchange -> {
            byte[] bytes = mFiles.get(exchange.getRequestURI().getPath());
            reply(exchange, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void app(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String method = form.getOrDefault("method", "");
        String name = form.getOrDefault("UserName", "");
        String password = form.getOrDefault("Password", "");
        String json;
        if (method.equals("GRZX_CheckVersion")) {
            json = ok(String.format("{\"Version\":%s,\"UpdateUrl\":%s,\"UpdateDesc\":%s}",
                quote(release.getProperty("version")), quote(release.getProperty("url")),
                quote(release.getProperty("description"))));
        } else if (method.equals("GRZX_Register")) {
            String id = String.valueOf(mUsers.size() + 1);
            if (name.isEmpty() || password.isEmpty()) {
                json = failed("用户名和密码不能为空");
            } else if (mUsers.putIfAbsent(name, new String[] { password, id }) != null) {
                json = failed("用户名已存在");
            } else {
                json = ok("{\"UserId\":" + quote(id) + "}");
            }
        } else if (method.equals("GRZX_Login")) {
            String[] user = mUsers.get(name);
            json = user != null && user[0].equals(password)
                    ? ok("{\"UserId\":" + quote(user[1]) + "}") : failed("用户名或密码错误");
        } else {
            json = failed("未知的方法: " + method);
        }
        reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void fileUpload(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String userId = query.getOrDefault("UserId", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (userId.isEmpty() || body.length == 0) {
            reply(exchange, 200, "上传失败".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (query.containsKey("OldFileUrl")) {
            mFiles.remove(URI.create(query.get("OldFileUrl")).getPath());
        }
        String path = String.format("/Upload/%s/%s_%d.jpg", query.getOrDefault("ModuleType", ""),
            userId, mFileCount.incrementAndGet());
        mFiles.put(path, body);
        reply(exchange, 200, (HOST + path).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String ok(String resultValue) {
        return "{\"code\":\"0\",\"message\":\"\",\"resultValue\":" + resultValue + "}";
    }

    private static String failed(String message) {
        return "{\"code\":\"1\",\"message\":" + quote(message) + ",\"resultValue\":null}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudService service = new CloudService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("cloud.example stand-in on 127.0.0.1:" + service.getPort()
            + " (set http.proxyHost=127.0.0.1 http.proxyPort=" + service.getPort() + ")");
    }
}
