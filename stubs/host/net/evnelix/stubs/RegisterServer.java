package net.evnelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's web API that RegistrationView talks to (the host in R.string.login_register_url),
 * on plain HTTP at 127.0.0.1. A run points the app at it with the system property
 * login.register.url = url().
 * <ul>
 * <li>GET /api/mobile/registration-config answers {"passwordMode":N}: 1 when the server mails the
 * password, 2 when the user picks it.</li>
 * <li>POST /api/mobile/register with a JSON body {"accName","email"[,"password"]} keeps the account and
 * answers 200 {"ok":true}; a name it already holds answers 409 {"message":"..."}, a body without a name
 * or email 400 {"message":"..."}.</li>
 * <li>Anything else answers 404 {"message":"..."}.</li>
 * </ul>
 *
 * <p>Standalone: {@code java stubs/host/net/evnelix/stubs/RegisterServer.java [passwordMode] [port]} serves
 * until stopped.
 */
public final class RegisterServer implements AutoCloseable {
    /** The message a taken name is refused with. */
    public static final String TAKEN = "Tên tài khoản đã được sử dụng.";
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private final HttpServer server;
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    private volatile int passwordMode;

    private RegisterServer(int passwordMode, int port) throws IOException {
        this.passwordMode = passwordMode;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves on a free port of 127.0.0.1 in the given password mode (1 or 2). */
    public static RegisterServer start(int passwordMode) throws IOException {
        return new RegisterServer(passwordMode, 0);
    }

    /** The base URL, as R.string.login_register_url holds it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an account as if it had been registered before. */
    public void hold(String name) {
        synchronized (accounts) {
            accounts.put(name, new LinkedHashMap<>());
        }
    }

    /** The fields (accName, email, password) the account was registered with, or null. */
    public Map<String, String> account(String name) {
        synchronized (accounts) {
            Map<String, String> fields = accounts.get(name);
            return fields == null ? null : new LinkedHashMap<>(fields);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ignored = exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/api/mobile/registration-config")) {
                reply(exchange, 200, "{\"passwordMode\":" + passwordMode + "}");
            } else if (method.equals("POST") && path.equals("/api/mobile/register")) {
                Map<String, String> fields = fields(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                String name = fields.getOrDefault("accName", "");
                if (name.isEmpty() || fields.getOrDefault("email", "").isEmpty()) {
                    reply(exchange, 400, message("Thiếu tên tài khoản hoặc Gmail."));
                    return;
                }
                synchronized (accounts) {
                    if (accounts.containsKey(name)) {
                        reply(exchange, 409, message(TAKEN));
                        return;
                    }
                    accounts.put(name, fields);
                }
                reply(exchange, 200, "{\"ok\":true}");
            } else {
                reply(exchange, 404, message("Không có trang này."));
            }
        }
    }

    // The string fields of a flat JSON object, with \" \\ \/ and \\uXXXX escapes undone.
    private static Map<String, String> fields(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher field = FIELD.matcher(json);
        while (field.find()) {
            StringBuilder value = new StringBuilder();
            String raw = field.group(2);
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '\\' && i + 1 < raw.length()) {
                    char next = raw.charAt(++i);
                    if (next == 'u' && i + 4 < raw.length()) {
                        value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        value.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
                    }
                } else {
                    value.append(c);
                }
            }
            fields.put(field.group(1), value.toString());
        }
        return fields;
    }

    private static String message(String text) {
        return "{\"message\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RegisterServer server = new RegisterServer(args.length > 0 ? Integer.parseInt(args[0]) : 2,
                args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("Registration API at " + server.url() + "/api/mobile/");
    }
}
