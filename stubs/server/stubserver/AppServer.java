/*
 * Stand-in for the app's own server (absent here), on this machine at the address app_host names.
 * It answers the config request (system/union) with the menu encrypted for AESUtils under the
 * request's "sign" header, stores uploaded images, and serves downloads (the update apk) and pages.
 * Menu, advert and update come only from the data file it is given.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File dataFile;
    private final File uploadDir;

    private AppServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        this.uploadDir = Files.createTempDirectory("appserver-upload").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static AppServer start(int port, File dataFile) throws IOException {
        AppServer appServer = new AppServer(port, dataFile);
        appServer.server.start();
        return appServer;
    }

    public void stop() {
        server.stop(0);
    }

    public File uploadDir() {
        return uploadDir;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("AppServer on http://127.0.0.1:" + args[0] + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/system/union")) {
                union(ex);
            } else if (path.equals("/business/product/upload_product_image")) {
                upload(ex);
            } else if (path.startsWith("/download/")) {
                serve(ex, dataFile.getAbsoluteFile().getParentFile(), path.substring(10), "application/octet-stream");
            } else if (path.startsWith("/page/")) {
                serve(ex, new File(dataFile.getAbsoluteFile().getParentFile(), "page"), path.substring(6), "text/html; charset=utf-8");
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void union(HttpExchange ex) throws Exception {
        readAll(ex.getRequestBody());
        String sign = ex.getRequestHeaders().getFirst("sign");
        JsonObject answer = new JsonObject();
        if (sign == null) {
            answer.addProperty("code", "400");
            answer.addProperty("message", "缺少签名");
        } else {
            JsonObject d = new Gson().fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
            JsonObject data = new JsonObject();
            data.addProperty("servertime", System.currentTimeMillis());
            if (d.has("update")) data.add("update", d.get("update"));
            data.addProperty("config", encrypt(d.get("config").toString(), sign));
            if (d.has("advs")) data.add("advs", d.get("advs"));
            answer.addProperty("code", "200");
            answer.add("data", data);
        }
        sendJson(ex, 200, answer);
    }

    /** The AES scheme AESUtils decrypts: key = bytes 0..15 of the sign text, IV = bytes 16..31. */
    static String encrypt(String plain, String key) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (ex.getRequestHeaders().getFirst("authorization") == null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("code", "401");
            answer.addProperty("message", "未授权");
            sendJson(ex, 401, answer);
            return;
        }
        Matcher b = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        JsonArray stored = new JsonArray();
        if (b.find()) {
            byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                int contentStart = indexOf(body, headEnd, start);
                int next = contentStart < 0 ? -1 : indexOf(body, delim, contentStart + 4);
                if (next < 0) break;
                Matcher f = FILENAME.matcher(new String(body, start, contentStart - start, StandardCharsets.UTF_8));
                if (f.find()) {
                    // The part's content ends with the CRLF that precedes the next delimiter.
                    byte[] content = Arrays.copyOfRange(body, contentStart + 4, next - 2);
                    String name = new File(f.group(1)).getName();
                    Files.write(new File(uploadDir, name).toPath(), content);
                    JsonObject item = new JsonObject();
                    item.addProperty("name", name);
                    item.addProperty("size", content.length);
                    stored.add(item);
                }
                pos = next;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "200");
        answer.add("data", stored);
        sendJson(ex, 200, answer);
    }

    private void serve(HttpExchange ex, File folder, String name, String type) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject answer) throws IOException {
        send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
