/*
 * Stand-in for the cloud service at cloud.example, which can't be had here: App.ashx (form POST in,
 * JSON code/message/resultValue out), FileUpload.ashx, and the files it holds (uploads, and the release
 * in release.properties), all in memory. On 127.0.0.1, reached through http.proxyHost/http.proxyPort.
 */
package cloud;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudService {

    /* the latest release: version, url, description, file */
    public final Properties release = new Properties();

    private final HttpServer mServer;
    private final Map<String, String[]> mUsers = new ConcurrentHashMap<>(); // name -> password, id
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();   // path -> bytes

    public CloudService(int port) throws IOException {
        File dir = new File("stubs/cloud");
        try (Reader reader = Files.newBufferedReader(new File(dir, "release.properties").toPath())) {
            release.load(reader);
        }
        mFiles.put(URI.create(release.getProperty("url")).getPath(),
            Files.readAllBytes(new File(dir, release.getProperty("file")).toPath()));

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply = uri.getPath().equals("/App.ashx") ? app(parse(new String(body, UTF_8))).getBytes(UTF_8)
                    : uri.getPath().equals("/FileUpload.ashx") ? fileUpload(parse(uri.getRawQuery()), body).getBytes(UTF_8)
                    : mFiles.get(uri.getPath());
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
            if (reply != null) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private String app(Map<String, String> form) {
        String method = form.getOrDefault("method", "");
        String name = form.getOrDefault("UserName", "");
        String[] user = { form.getOrDefault("Password", ""), String.valueOf(mUsers.size() + 1) };
        if (method.equals("GRZX_CheckVersion")) {
            return ok(String.format("{\"Version\":%s,\"UpdateUrl\":%s,\"UpdateDesc\":%s}",
                quote(release.getProperty("version")), quote(release.getProperty("url")),
                quote(release.getProperty("description"))));
        } else if (method.equals("GRZX_Register")) {
            return mUsers.putIfAbsent(name, user) == null
                    ? ok("{\"UserId\":" + quote(user[1]) + "}") : failed("用户名已存在");
        } else if (method.equals("GRZX_Login")) {
            String[] known = mUsers.get(name);
            return known != null && known[0].equals(user[0])
                    ? ok("{\"UserId\":" + quote(known[1]) + "}") : failed("用户名或密码错误");
        }
        return failed("未知的方法");
    }

    private String fileUpload(Map<String, String> query, byte[] body) {
        String userId = query.getOrDefault("UserId", "");
        if (userId.isEmpty() || body.length == 0) {
            return "上传失败";
        }
        if (query.containsKey("OldFileUrl")) {
            mFiles.remove(URI.create(query.get("OldFileUrl")).getPath());
        }
        String path = "/Upload/" + query.get("ModuleType") + "/" + userId + "_" + UUID.randomUUID() + ".jpg";
        mFiles.put(path, body);
        return "http://cloud.example" + path;
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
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
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
