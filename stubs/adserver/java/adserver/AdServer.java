/*
 * Stand-in for the SDK's ad server ("mixer"), which can't be had: not the real thing. A small
 * HTTP server on 127.0.0.1 that answers the SDK's ad requests in the SDK's wire format from the
 * inventory in stubs/adserver/data/inventory.json, serves that inventory's placeholder creatives,
 * answers every tracking and pingback URL with "ok" and logs each request it gets.
 *
 * Code ids (one slot each):
 * - splash: splash_image, splash_video, splash_twist, splash_shake, splash_slide (the last three
 *   with interactive styles);
 * - banner: banner_image, banner_video, banner_shake, banner_slide (with the shake and the slide
 *   hint), banner_app (app ad: download confirm dialog, shop.apk), banner_deeplink (deep link to
 *   an app that isn't installed), banner_wechat (WeChat mini program);
 * - native: native_image (download ad: clickThroughType 11, demo.apk), native_apk_404 (download ad
 *   whose APK URL answers 404), native_video;
 * - reward: reward_video, reward_overlays (welfare dialog, screen touch layer and shake overlays
 *   at 2, 4 and 6 s);
 * - full screen: fullscreen_video;
 * - ad-network items (orderItemType 4, loaded through com.norvabex.unionsdk): banner_adn,
 *   reward_adn, fullscreen_adn, fullscreen_adn_native (a native ad that the SDK lays out itself),
 *   banner_adn_empty (an item without adm, which the ad network can't fill).
 * Any other code id gets no adSlots and an errMsg.
 *
 * Run alone: java adserver.AdServer [port [dataDir]]; the SDK is pointed at getMixerUrl().
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServer {
    /** Trailing characters of rid that key the XOR, as the SDK's CommonUtils.xorBytes uses. */
    private static final int KEY_LENGTH = 20;
    private static final List<Integer> ADN_ITEM_TYPES = Arrays.asList(4, 5, 7, 8);
    private static final int APK_CHUNK = 8192;
    private static final long APK_PAUSE_MS = 100;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final String baseUrl;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger requestCount = new AtomicInteger();
    private volatile boolean printRequests;

    private AdServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "adserver");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    AdServer.this.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.start();
    }

    /**
     * Starts on 127.0.0.1 (port 0 = any free port) with the inventory on the class path under
     * adserver/, or else in stubs/adserver/data of the working directory.
     */
    public static AdServer start(int port) throws IOException {
        return start(port, AdServer.class.getResource("/adserver/inventory.json") != null
                ? null : new File("stubs/adserver/data"));
    }

    /** Starts with the inventory and creatives in dataDir (null = the class path's adserver/). */
    public static AdServer start(int port, File dataDir) throws IOException {
        return new AdServer(port, dataDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:34567 */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The ad request URL, the one the SDK stores as its mixer URL. */
    public String getMixerUrl() {
        return baseUrl + "/mixer";
    }

    /** Path and query of every request received so far, oldest first. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String entry = query == null ? path : path + "?" + query;
        requestLog.add(entry);
        if (printRequests) {
            System.out.println(exchange.getRequestMethod() + " " + entry);
        }
        readAll(exchange.getRequestBody());
        if ("/mixer".equals(path)) {
            answerAdRequest(exchange, query);
        } else if (path.startsWith("/creative/")) {
            serveFile(exchange, path.substring("/creative/".length()));
        } else {
            send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerAdRequest(HttpExchange exchange, String query) throws IOException {
        Map<String, String> outer = parseQuery(query);
        String rid = outer.get("rid");
        String ee = outer.get("ee");
        byte[] key = null;
        Map<String, String> params = outer;
        if (ee != null) {
            if (rid == null || rid.isEmpty()) {
                send(exchange, 400, "text/plain", "no rid".getBytes(StandardCharsets.UTF_8));
                return;
            }
            key = rid.getBytes(StandardCharsets.US_ASCII);
            try {
                params = parseQuery(new String(xor(Base64.getDecoder().decode(ee), key),
                        StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                send(exchange, 400, "text/plain", "bad ee".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        String clientIp = exchange.getRemoteAddress().getAddress().getHostAddress();
        byte[] json = Json.write(answer(params, rid, clientIp)).getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "text/plain; charset=utf-8",
                key == null ? json : Base64.getEncoder().encode(xor(json, key)));
    }

    /** The answer to one decoded ad request. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(Map<String, String> params, String rid, String clientIp)
            throws IOException {
        String y = params.get("y");
        String codeId = params.get("azd") != null ? params.get("azd") : params.get("azt");
        Map<String, Object> inventory = (Map<String, Object>) Json.parse(
                new String(read("inventory.json"), StandardCharsets.UTF_8).replace("${base}", baseUrl));
        Map<String, Object> slots = (Map<String, Object>) inventory.get("slots");

        Map<String, Object> result = new LinkedHashMap<>();
        String requestId = (rid == null ? "req" : rid.substring(0, Math.min(8, rid.length())))
                + "-" + requestCount.incrementAndGet();
        result.put("requestId", requestId);
        if ("8".equals(y) || "504".equals(codeId)) {
            result.put("installApkList", downloadPackages(slots));
            result.put("globalConfig", inventory.get("globalConfig"));
            return result;
        }
        if ("9".equals(y) || "773".equals(codeId)) {
            return result;
        }
        result.put("sei", requestId);
        Map<String, Object> urlConfig = new LinkedHashMap<>();
        urlConfig.put("mixer", Collections.singletonList(getMixerUrl()));
        urlConfig.put("pingback", Collections.singletonList(baseUrl + "/scp2.gif"));
        urlConfig.put("adxTracking", baseUrl + "/etx");
        urlConfig.put("cupidTracking", baseUrl + "/track2");
        urlConfig.put("qilinTracking", baseUrl + "/dsp_track3");
        result.put("urlConfig", urlConfig);
        Map<String, Object> cupidExtras = new LinkedHashMap<>();
        cupidExtras.put("clientIp", clientIp);
        cupidExtras.put("serverTime", System.currentTimeMillis() / 1000L);
        result.put("cupidExtras", cupidExtras);
        result.put("globalConfig", inventory.get("globalConfig"));

        Map<String, Object> slot = codeId == null ? null : (Map<String, Object>) slots.get(codeId);
        if (slot == null) {
            result.put("errMsg", "no ad slot for code id " + codeId);
            return result;
        }
        List<Object> ads = (List<Object>) slot.get("ads");
        int limit = toInt(params.get("lm"));
        if (limit > 0 && ads.size() > limit) {
            ads = new ArrayList<>(ads.subList(0, limit));
        }
        for (int i = 0; i < ads.size(); i++) {
            Map<String, Object> ad = (Map<String, Object>) ads.get(i);
            ad.put("order", i);
            ad.put("impressionId", requestId + "-" + i);
        }
        long now = System.currentTimeMillis() / 1000L;
        Map<String, Object> adSlot = new LinkedHashMap<>();
        adSlot.put("adZoneId", codeId);
        adSlot.put("type", toInt(y));
        adSlot.put("orderItemStartTime", now - 60);
        adSlot.put("orderItemEndTime", now + 24 * 3600);
        adSlot.put("ads", ads);
        result.put("adSlots", Collections.singletonList(adSlot));
        Map<String, Object> adnData = adnCodes(slots);
        if (!adnData.isEmpty()) {
            result.put("adnData", adnData);
        }
        return result;
    }

    /** The ad-network codes of every slot, as the SDK's AdnConfig reads them. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> adnCodes(Map<String, Object> slots) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> slot : slots.entrySet()) {
            List<Object> codes = new ArrayList<>();
            for (Object o : (List<Object>) ((Map<String, Object>) slot.getValue()).get("ads")) {
                Map<String, Object> ad = (Map<String, Object>) o;
                if (ADN_ITEM_TYPES.contains(toInt(ad.get("orderItemType"))) && ad.get("adnCodeId") != null) {
                    Map<String, Object> code = new LinkedHashMap<>();
                    code.put("plt", 3);
                    code.put("adnAdType", ad.get("adnAdType"));
                    code.put("adnType", ad.get("dspId"));
                    code.put("codeId", ad.get("adnCodeId"));
                    codes.add(code);
                }
            }
            if (!codes.isEmpty()) {
                result.put(slot.getKey(), codes);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> downloadPackages(Map<String, Object> slots) {
        List<Object> packages = new ArrayList<>();
        for (Object slot : slots.values()) {
            for (Object o : (List<Object>) ((Map<String, Object>) slot).get("ads")) {
                Object pkg = ((Map<String, Object>) o).get("downloadPackageName");
                if (pkg != null && !packages.contains(pkg)) {
                    packages.add(pkg);
                }
            }
        }
        return packages;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] data = name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".") ? read(name) : null;
        if (data == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = "application/octet-stream";
        if (name.endsWith(".png")) {
            type = "image/png";
        } else if (name.endsWith(".mp4")) {
            type = "video/mp4";
        } else if (name.endsWith(".html")) {
            type = "text/html; charset=utf-8";
        } else if (name.endsWith(".apk")) {
            type = "application/vnd.android.package-archive";
        }
        int status = 200;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches() && Long.parseLong(range.group(1)) < data.length) {
            int from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? data.length - 1
                    : (int) Math.min(Long.parseLong(range.group(2)), data.length - 1);
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + to + "/" + data.length);
            data = Arrays.copyOfRange(data, from, to + 1);
            status = 206;
        }
        if (!name.endsWith(".apk")) {
            send(exchange, status, type, data);
            return;
        }
        // An app download comes at a slow network's pace (APK_CHUNK bytes per APK_PAUSE_MS), so
        // that it can be paused and resumed while it runs.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int i = 0; i < data.length; i += APK_CHUNK) {
                out.write(data, i, Math.min(APK_CHUNK, data.length - i));
                out.flush();
                Thread.sleep(APK_PAUSE_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        out.close();
    }

    /** A data file's bytes, or null when there is none. */
    private byte[] read(String name) throws IOException {
        if (dataDir != null) {
            File file = new File(dataDir, name);
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        InputStream in = AdServer.class.getResourceAsStream("/adserver/" + name);
        return in == null ? null : readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** XOR with the key's last KEY_LENGTH bytes, cycled; the same both ways. */
    static byte[] xor(byte[] data, byte[] key) {
        int keyLength = Math.min(KEY_LENGTH, key.length);
        int offset = key.length - keyLength;
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[offset + i % keyLength];
        }
        return data;
    }

    static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(URLDecoder.decode(name, "UTF-8"), value);
        }
        return params;
    }

    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Runs alone: args [port (default 8080) [dataDir (default stubs/adserver/data)]]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/adserver/data");
        AdServer server = start(port, dataDir);
        server.printRequests = true;
        System.out.println("stand-in ad server at " + server.getBaseUrl()
                + ", mixer URL " + server.getMixerUrl());
        Thread.currentThread().join();
    }
}
