package com.dorvotra.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the app's servers, on 127.0.0.1: the boot page's code list
 * (getCodeValueListSingle), the files of a folder under /files/, and the device-risk server's
 * /mapi and /crash_report. It runs on the JVM (JDK's HTTP server), beside the app under
 * Robolectric.
 */
public class LocalServer {

    public static final String BOOTPAGE_PATH = "/pss-pw-api/web/pw/syscode/getCodeValueListSingle";
    public static final int STATUS_OK = 1000;
    public static final int STATUS_BAD_TOKEN = 4001;

    private final HttpServer server;
    private final File folder;

    /**
     * Starts serving the folder on a free port of 127.0.0.1.
     */
    public LocalServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BOOTPAGE_PATH, this::bootPage);
        server.createContext("/files/", this::file);
        server.createContext("/mapi", this::mapi);
        server.createContext("/crash_report", this::crashReport);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getBootPageUrl() {
        return getUrl() + BOOTPAGE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * {"code": "client_bootpage"} answers the name and url of the folder's first image; any
     * other code an empty list.
     */
    private void bootPage(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        JSONArray data = new JSONArray();
        String[] images = folder.list((dir, name) -> name.matches("(?i).+\\.(png|jpe?g|gif|webp)"));
        if (request != null && "client_bootpage".equals(request.getString("code")) && images != null && images.length > 0) {
            Arrays.sort(images);
            data.add(entry("name", images[0]));
            data.add(entry("url", getUrl() + "/files/" + images[0]));
        }
        JSONObject answer = new JSONObject();
        answer.put("data", data);
        send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject entry(String code, String value) {
        JSONObject entry = new JSONObject();
        entry.put("dictValueCode", code);
        entry.put("dictValueName", value);
        return entry;
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /**
     * {"params": token}, the token being the SDK's Base64 JSON: answers a device id derived from
     * the app id and the device part of the token, so that the same device gets the same id.
     */
    private void mapi(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = JSON.parseObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject token = JSON.parseObject(new String(Base64.getDecoder().decode(request.getString("params")), StandardCharsets.UTF_8));
            String device = token.getString("appId") + token.getJSONObject("device").toJSONString();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8));
            StringBuilder devid = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                devid.append(String.format("%02x", hash[i]));
            }
            JSONObject body = new JSONObject();
            body.put("devid", devid.toString());
            answer.put("status", STATUS_OK);
            answer.put("response_body", Base64.getEncoder().encodeToString(body.toJSONString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            answer.put("status", STATUS_BAD_TOKEN);
            answer.put("msg", "unreadable token");
        }
        send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps each report, one a line, in crash_report.log in the folder.
     */
    private void crashReport(HttpExchange exchange) throws IOException {
        byte[] report = read(exchange.getRequestBody());
        synchronized (this) {
            try (OutputStream out = new FileOutputStream(new File(folder, "crash_report.log"), true)) {
                out.write(report);
                out.write('\n');
            }
        }
        send(exchange, 200, ("{\"status\":" + STATUS_OK + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
