/*
 * STAND-IN, NOT THE REAL SERVER: a small stand-in for the company's REST server (sign-in, report
 * mail-out, certificate upload) that RestUtility talks to. JDK only, one file, so it can be started
 * with `java stubs/server/java/net/dravonex/nowlogapp/stub/NowlogServer.java [port] [inbox] [users]`.
 *
 *   POST /api/token        {"username":..,"password":..}  -> 200 {"token":..} | 401
 *   GET  /api/ping                                          -> 200 {"status":"ok"}
 *   POST /api/report       Bearer token, {"to":..,"base64":..}
 *                          -> 200, keeps report-N.json and report-N.pdf | 401 | 400
 *   POST /api/certificate  Bearer token, {"operator_name","cert_ref_instrument","date_of_issue",
 *                          "datahand":{"uid","label","type"},"probe_cal_table":[..],"ir_cal_table":[..]}
 *                          -> 200, keeps certificate-N.json | 401 | 400
 * Anything else: 404 (unknown path) or 405 (wrong method).
 */
package net.dravonex.nowlogapp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class NowlogServer {

    private final HttpServer server;
    private final Properties users = new Properties();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final File inbox;

    private NowlogServer(int port, File usersFile, File inbox) throws IOException {
        try (InputStream in = new FileInputStream(usersFile)) {
            users.load(in);
        }
        this.inbox = inbox;
        inbox.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                answer(exchange, 400, "{\"error\":\"bad request\"}");
            } finally {
                exchange.close();
            }
        });
    }

    public static NowlogServer start(int port, File usersFile, File inbox) throws IOException {
        NowlogServer nowlogServer = new NowlogServer(port, usersFile, inbox);
        nowlogServer.server.start();
        return nowlogServer;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public File inbox() {
        return inbox;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        File inbox = new File(args.length > 1 ? args[1] : "target/server-inbox");
        File usersFile = new File(args.length > 2 ? args[2] : "stubs/server/users.properties");
        NowlogServer nowlogServer = start(port, usersFile, inbox);
        System.out.println("NowlogServer stand-in on http://127.0.0.1:" + nowlogServer.port()
                + "/ keeping what it receives in " + inbox.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String expected = path.equals("/api/ping") ? "GET" : "POST";
        if (!path.equals("/api/ping") && !path.equals("/api/token")
                && !path.equals("/api/report") && !path.equals("/api/certificate")) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        } else if (!method.equals(expected)) {
            answer(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else if (path.equals("/api/ping")) {
            answer(exchange, 200, "{\"status\":\"ok\"}");
        } else if (path.equals("/api/token")) {
            Map<?, ?> login = (Map<?, ?>) parse(readBody(exchange));
            String password = users.getProperty(String.valueOf(login.get("username")));
            if (password == null || !password.equals(login.get("password"))) {
                answer(exchange, 401, "{\"error\":\"invalid login\"}");
            } else {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer(exchange, 200, "{\"token\":\"" + token + "\"}");
            }
        } else if (!isAuthorised(exchange)) {
            answer(exchange, 401, "{\"error\":\"invalid token\"}");
        } else if (path.equals("/api/report")) {
            String body = readBody(exchange);
            Map<?, ?> report = (Map<?, ?>) parse(body);
            String to = (String) report.get("to");
            byte[] pdf = Base64.getMimeDecoder().decode((String) report.get("base64"));
            if (to.trim().isEmpty() || pdf.length == 0) {
                throw new IllegalArgumentException("empty report");
            }
            String name = nextName("report");
            Files.write(new File(inbox, name + ".json").toPath(), body.getBytes(StandardCharsets.UTF_8));
            Files.write(new File(inbox, name + ".pdf").toPath(), pdf);
            answer(exchange, 200, "{\"id\":\"" + name + "\"}");
        } else {
            String body = readBody(exchange);
            Map<?, ?> certificate = (Map<?, ?>) parse(body);
            Map<?, ?> dataHand = (Map<?, ?>) certificate.get("datahand");
            if (((String) certificate.get("operator_name")).trim().isEmpty()
                    || ((String) certificate.get("cert_ref_instrument")).trim().isEmpty()
                    || !(certificate.get("date_of_issue") instanceof Double)
                    || !(dataHand.get("uid") instanceof Double) || !(dataHand.get("label") instanceof String)
                    || !(dataHand.get("type") instanceof Double)
                    || !(certificate.get("probe_cal_table") instanceof List)
                    || !(certificate.get("ir_cal_table") instanceof List)) {
                throw new IllegalArgumentException("incomplete certificate");
            }
            String name = nextName("certificate");
            Files.write(new File(inbox, name + ".json").toPath(), body.getBytes(StandardCharsets.UTF_8));
            answer(exchange, 200, "{\"id\":\"" + name + "\"}");
        }
    }

    private boolean isAuthorised(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                && tokens.contains(authorization.substring("Bearer ".length()).trim());
    }

    private synchronized String nextName(String prefix) {
        int number = 1;
        while (new File(inbox, prefix + "-" + number + ".json").exists()) {
            number++;
        }
        return prefix + "-" + number;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] data = new byte[4096];
        int length;
        while ((length = in.read(data)) != -1) {
            buffer.write(data, 0, length);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        exchange.getResponseBody().write(data);
    }

    // MINIMAL JSON READER: objects -> Map, arrays -> List, numbers -> Double; throws on bad input
    private static Object parse(String json) {
        int[] at = {0};
        Object value = readValue(json, at);
        if (skip(json, at) != json.length()) {
            throw new IllegalArgumentException("trailing characters");
        }
        return value;
    }

    private static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    private static Object readValue(String s, int[] at) {
        char c = s.charAt(skip(s, at));
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            char close = c == '{' ? '}' : ']';
            while (s.charAt(skip(s, at)) != close) {
                if (c == '{') {
                    Object key = readValue(s, at);
                    expect(s, at, ':');
                    map.put((String) key, readValue(s, at));
                } else {
                    list.add(readValue(s, at));
                }
                if (s.charAt(skip(s, at)) != close) {
                    expect(s, at, ',');
                }
            }
            at[0]++;
            return c == '{' ? map : list;
        } else if (c == '"') {
            StringBuilder text = new StringBuilder();
            at[0]++;
            while ((c = s.charAt(at[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(at[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    } else {
                        int escape = "bfnrt".indexOf(c);
                        c = escape >= 0 ? "\b\f\n\r\t".charAt(escape) : c;
                    }
                }
                text.append(c);
            }
            return text.toString();
        }
        for (String literal : new String[]{"true", "false", "null"}) {
            if (s.startsWith(literal, at[0])) {
                at[0] += literal.length();
                return literal.equals("null") ? null : Boolean.valueOf(literal);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-.eE0123456789".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        return Double.valueOf(s.substring(start, at[0]));
    }

    private static void expect(String s, int[] at, char c) {
        if (s.charAt(skip(s, at)) != c) {
            throw new IllegalArgumentException("expected " + c + " at " + at[0]);
        }
        at[0]++;
    }
}
