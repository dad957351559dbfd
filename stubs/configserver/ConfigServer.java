/*
 * One handler serves every path: a GET other than the two checked paths gets 404, any other method
 * has its body parsed as a form, and any exception becomes a 500 whose body is the exception text.
 * answer rejects the form unless auth equals authToken for the current time, so a token from a
 * different UTC hour fails, and it names an unknown command in an error reply. initialize works on
 * a copy made under the config's lock and falls back to the en language when the asked one is
 * missing. It wraps ray_config and data_tunnel in a second AES-CBC layer over encryptInner, while
 * err_ip appends under errorIps' own lock.
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import helpers.CryptoHelper;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;

/**
 * Stand-in for the app's config server, on 127.0.0.1 only. It answers the form posts that the app
 * sends: it checks the hourly auth token, answers "initialize" with the config file (HOST_SERVER
 * replaced by its own address, lang_content of the asked language, and each server's config,
 * ray_config and data_tunnel encrypted as the app decrypts them) and records "err_ip" reports.
 * Any GET of /ping.jpg or /generate_204 succeeds, as the tunnel ping and the after-connect check.
 * Run: java configserver.ConfigServer PORT CONFIG_FILE
 */
public class ConfigServer {
    private static final String NAME = CryptoHelper.decodeKey("5SggEYQi3cOjw5i3TeuFps0a03hMJCGqzRizRvovBS6=");
    public final JSONObject config;
    public final List<String> errorIps = new ArrayList<>();
    private final HttpServer server;
    private final Secrets secrets = new Secrets();

    public ConfigServer(int port, String configFile) throws Exception {
        config = new JSONObject(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        ConfigServer configServer = new ConfigServer(Integer.parseInt(args[0]), args[1]);
        configServer.start();
        System.out.println("config server on " + configServer.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://" + host() + "/";
    }

    private String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int code = 200;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                String path = exchange.getRequestURI().getPath();
                code = path.equals("/ping.jpg") || path.equals("/generate_204") ? 200 : 404;
                reply = code == 200 ? "ok" : "not found";
            } else {
                reply = answer(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
            }
        } catch (Exception e) {
            code = 500;
            reply = e.toString();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(Map<String, String> form) throws Exception {
        if (!authToken(new Date()).equals(form.get("auth"))) {
            return error("auth failed");
        }
        String command = String.valueOf(form.get("command"));
        if (command.equals("initialize")) {
            return initialize(form.getOrDefault("lang", "en"));
        }
        if (command.equals("err_ip")) {
            synchronized (errorIps) {
                errorIps.add(form.get("ip"));
            }
            System.out.println("err_ip from " + form.get("username") + ": " + form.get("ip"));
            return new JSONObject().put("result", "success");
        }
        return error("unknown command " + command);
    }

    private JSONObject initialize(String lang) throws Exception {
        JSONObject reply;
        synchronized (config) {
            reply = new JSONObject(config.toString().replace("HOST_SERVER", host()));
        }
        JSONObject languages = reply.getJSONObject("lang_content");
        reply.put("lang_content", languages.has(lang) ? languages.getJSONObject(lang) : languages.getJSONObject("en"));
        JSONArray servers = reply.getJSONArray("server_list");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            server.put("config", encryptInner(server.getString("config")));
            server.put("ray_config", encrypt(parts(secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(NAME),
                    secrets.getfc96fdf7c6c6fa130dfdbc406b26e68a(NAME), secrets.get294ef20e05970de0c3cecab7e7456f65(NAME)),
                    encryptInner(server.get("ray_config").toString()), parts(secrets.getfb39e04e45558c0481b428be4277f04c(NAME),
                    secrets.getf592b0b72720d22def62f7f174831e74(NAME), secrets.get0907a9e8d3d05cafbb0ed6e92b26a932(NAME))));
            server.put("data_tunnel", encrypt(parts(secrets.get4c0a51c7cda8932593d21e274efd1dff(NAME),
                    secrets.get0cd0ec5955f325c7587f7bda4554bcd6(NAME), secrets.get16498eb79686a2dc2c552b15c2c1f7a0(NAME)),
                    encryptInner(server.get("data_tunnel").toString()), parts(secrets.get5c61c34891ec5879f6d658a16cf14e99(NAME),
                    secrets.get92a03cf1fe62000e7ec664610003135c(NAME), secrets.getfe85113606297a309881305f512359e7(NAME))));
        }
        return reply.put("result", "success");
    }

    private static JSONObject error(String body) throws Exception {
        return new JSONObject().put("result", "error").put("body", body);
    }

    /** The app's token: SHA-256 hex of two Secrets values around the UTC hour. */
    String authToken(Date date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(NAME)
                + format.format(date) + secrets.get4b01a51dee9e3a205824aea188bb4a02(NAME)).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The inner layer, which the app's decryptConfig removes. */
    private String encryptInner(String text) throws Exception {
        return encrypt(secrets.get6cf9409a3d91e55057d28a9114b6747a(NAME) + "openvpnMainActivity", text,
                "thisToast" + secrets.getb65b9f0ca59ce4652474c1aa7e0f15ba(NAME));
    }

    private static String parts(String first, String second, String third) {
        return first + "." + second + "." + third;
    }

    private static String encrypt(String key, String text, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, CryptoHelper.keySpec(key), CryptoHelper.ivSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int split = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, and a repeated name keeps its
            // last value.
            if (split > 0) {
                form.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
