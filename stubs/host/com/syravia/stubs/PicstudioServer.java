// Stands in for the picstudio API server (/api2), the CDN's update file (/apps/AppUpdate.json) and
// the image host (/<stored file name>@!small answers that upload's bytes).
package com.syravia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PicstudioServer {
    private static final String SMALL = "@!small";

    static class Work {
        int project_id;
        String project_hash_id;
        String project_name;
        String project_cover;
        String createTime;
        JsonArray pages;
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<Work> works = new ArrayList<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private int nextId = 1;
    private final Map<String, Object> update = new LinkedHashMap<>();

    private PicstudioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        setUpdate(1, "http://127.0.0.1:" + port() + "/apps/xshare.apk");
    }

    public static PicstudioServer start(int port) throws IOException {
        PicstudioServer s = new PicstudioServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a work as the newest one and returns its hash id. */
    public synchronized String addWork(String name) {
        Work w = new Work();
        w.project_id = nextId++;
        w.project_hash_id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        w.project_name = name;
        w.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        works.add(0, w);
        return w.project_hash_id;
    }

    public synchronized int workCount() {
        return works.size();
    }

    /** Names of all works, newest first. */
    public synchronized List<String> workNames() {
        List<String> names = new ArrayList<>();
        for (Work w : works) names.add(w.project_name);
        return names;
    }

    /** The work as JSON (with its pages), or null when there is none. */
    public synchronized String workJson(String hashId) {
        Work w = find(hashId);
        return w == null ? null : gson.toJson(w);
    }

    public synchronized byte[] upload(String storedName) {
        return uploads.get(storedName);
    }

    public synchronized void setUpdate(int versionCode, String downloadUrl) {
        update.put("versionCode", versionCode);
        update.put("versionName", versionCode + ".0.0");
        update.put("url", downloadUrl);
    }

    private Work find(String hashId) {
        for (Work w : works) if (w.project_hash_id.equals(hashId)) return w;
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        Object answer = null;
        switch (path) {
            case "/apps/AppUpdate.json":
                answer = update;
                break;
            case "/api2/projects": {
                int start = Integer.parseInt(q.getOrDefault("start", "0"));
                int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
                Map<String, Object> list = new LinkedHashMap<>();
                list.put("projects", works.subList(Math.min(start, works.size()), Math.min(start + limit, works.size())));
                list.put("start", start);
                list.put("limit", limit);
                list.put("total", works.size());
                answer = list;
                break;
            }
            case "/api2/project/delete": {
                Work found = null;
                for (Work w : works) if (String.valueOf(w.project_id).equals(q.get("project_id"))) found = w;
                answer = found != null && works.remove(found) ? status("ok", "删除成功") : status("err", "作品不存在");
                break;
            }
            case "/api2/project/title": {
                Work w = find(q.get("project_hash_id"));
                if (w != null) w.project_name = q.get("title");
                answer = w != null ? status("ok", "修改成功") : status("err", "作品不存在");
                break;
            }
            case "/api2/upload":
                if (body.length > 0 && q.get("name") != null) {
                    String stored = (uploads.size() + 1) + "_" + q.get("name");
                    uploads.put(stored, body);
                    Map<String, String> ok = status("ok", "上传成功");
                    ok.put("file_name", stored);
                    answer = ok;
                }
                break;
            case "/api2/project/create": {
                JsonArray images = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class).getAsJsonArray("images");
                boolean known = images.size() > 0;
                for (JsonElement e : images) known &= uploads.containsKey(e.getAsJsonObject().get("file_name").getAsString());
                if (known) {
                    Work w = find(addWork("我的炫分享"));
                    w.project_cover = images.get(0).getAsJsonObject().get("file_name").getAsString();
                    w.pages = images;
                    answer = w;
                }
                break;
            }
        }
        byte[] out = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        int code = answer == null ? 400 : 200;
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (path.endsWith(SMALL)) {
            out = uploads.getOrDefault(path.substring(1, path.length() - SMALL.length()), new byte[0]);
            code = out.length == 0 ? 404 : 200;
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> status(String status, String msg) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("msg", msg);
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** java -cp ... com.syravia.stubs.PicstudioServer [port] (default 18765), seeded with a few works. */
    public static void main(String[] args) throws IOException {
        PicstudioServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        for (String name : new String[] {"春游", "毕业旅行", "家庭聚会"}) s.addWork(name);
        System.out.println("picstudio stand-in on http://127.0.0.1:" + s.port());
    }
}
