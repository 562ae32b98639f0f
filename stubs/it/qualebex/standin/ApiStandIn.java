/*
 * Stand-in for the app's API server, which can't be had here: an HTTP server on 127.0.0.1 with
 * the accounts in memory. Started by the tests, or by main with the port of api_url.
 */
package it.qualebex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Pattern;

public class ApiStandIn {

    public final List<String> apiTokens = new ArrayList<>();
    // One-time codes by e-mail or phone: a real server mails or texts them, tests read them here.
    public final Map<String, String> inbox = new HashMap<>();
    private final List<Map<String, String>> accounts = new ArrayList<>();
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private final HttpServer server;

    public ApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ApiStandIn(Integer.parseInt(args[0]));
    }

    public void stop() {
        server.stop(0);
    }

    // User data takes a session token, the API token call none, the others an issued API token.
    private synchronized void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().substring(1);
        final Map<String, String> in = parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        final String answer = path.equals("user") ? userData(in)
                : path.equals("token") || apiTokens.contains(in.get("token")) ? answer(path, in) : null;
        // Volley fails on an error answer without a body, so a 401 carries "{}".
        final byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 401 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String path, Map<String, String> in) {
        final Map<String, String> account;

        switch(path) {
            case "token":
                final String token = UUID.randomUUID().toString();
                apiTokens.add(token);
                return reply(true, "", "", Map.of("token", token));
            case "signup":
                return signUp(in);
            case "signin":
                // An oauth_* username is the account's type, and the password its credential.
                final boolean oauth = value(in, "username").startsWith("oauth_");
                in.put(oauth ? "type" : "email", value(in, "username"));
                in.put(oauth ? "credential" : "password", value(in, "password"));
                account = find(in, oauth ? "type,credential" : "email,password");
                return account == null ? fail("USER_NOT_REGISTERED", "Utente non registrato") : session(account);
            case "recover/password":
                account = find(in, "email");
                if(account == null) {
                    return fail("USER_NOT_REGISTERED", "Utente non registrato");
                } else if(!value(in, "code").equals(inbox.get(in.get("email"))) || !value(in, "password").equals(in.get("password_confirmation"))) {
                    return fail("INVALID_FIELDS", "Codice o password non validi");
                }
                inbox.remove(in.get("email"));
                account.put("password", in.get("password"));
                return ok();
            case "user/delete":
                account = find(in, "first_name,last_name,date_of_birth");
                return accounts.remove(account) ? ok() : fail("", "Nessun utente corrisponde ai dati inseriti");
            default:
                return path.endsWith("/start") ? start(in) : check(path.startsWith("recover/"), value(in, "value"));
        }
    }

    private String signUp(Map<String, String> in) {
        final String type = in.getOrDefault("type", "e_mail");

        for(String field : ((type.startsWith("oauth_") ? "credential," : "") + "first_name,last_name,email,password").split(",")) {
            if(value(in, field).isEmpty()) {
                return fail("INVALID_FIELDS", "Campo mancante: " + field);
            }
        }

        final Map<String, String> used = find(in, "email");

        if(used != null) {
            return fail(used.get("type").startsWith("oauth_") ? "USER_ALREADY_REGISTERED_BY_OAUTH" : "USER_ALREADY_REGISTERED", "E-mail già registrata");
        }

        in.put("type", type);
        accounts.add(in);
        return session(in);
    }

    private String userData(Map<String, String> in) {
        final Map<String, String> account = sessions.get(in.get("token"));

        if(account == null) {
            return null;
        }

        final Map<String, String> user = new HashMap<>(account);
        user.put("token", in.get("token"));
        return reply(true, "", "", user);
    }

    // authenticate: the value must be nobody's e-mail or phone, recover: somebody's.
    private String check(boolean recover, String value) {
        final boolean known = accounts.stream().anyMatch(account -> value.equals(account.get("email")) || value.equals(account.get("phone")));

        if(value.isEmpty()) {
            return fail("INVALID_FIELDS", "Valore mancante");
        } else if(known != recover) {
            return recover ? fail("USER_NOT_REGISTERED", "Utente non registrato")
                    : fail("USER_ALREADY_REGISTERED", "Utente già registrato");
        }

        inbox.put(value, String.format("%06d", new Random().nextInt(1000000)));
        return ok();
    }

    private String start(Map<String, String> in) {
        return value(in, "code").equals(inbox.remove(in.get("msisdn"))) ? ok()
                : fail("INVALID_FIELDS", "Codice non valido");
    }

    // The first account whose listed fields all equal the ones sent.
    private Map<String, String> find(Map<String, String> in, String fields) {
        for(Map<String, String> account : accounts) {
            if(Arrays.stream(fields.split(",")).allMatch(field -> value(in, field).equals(account.get(field)))) {
                return account;
            }
        }

        return null;
    }

    private String session(Map<String, String> account) {
        final String token = UUID.randomUUID().toString();

        sessions.put(token, account);
        return reply(true, "", "", Map.of("token", token, "type", account.get("type")));
    }

    private static String value(Map<String, String> in, String name) {
        return in.getOrDefault(name, "");
    }

    private static String ok() {
        return reply(true, "", "", null);
    }

    private static String fail(String code, String description) {
        return reply(false, code, description, null);
    }

    private static String reply(boolean success, String code, String description, Map<String, String> response) {
        final StringJoiner fields = new StringJoiner(",", "{", "}");

        if(response != null) {
            response.forEach((name, value) -> fields.add(quote(name) + ":" + quote(value)));
        }
        return "{\"success\":" + success + ",\"code\":" + quote(code) + ",\"description\":" + quote(description)
                + (response == null ? "" : ",\"response\":" + fields) + "}";
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    // A url-encoded form (Volley's) or a multipart one (the upload).
    private static Map<String, String> parse(String contentType, String body) {
        final Map<String, String> fields = new HashMap<>();

        if(contentType != null && contentType.startsWith("multipart/")) {
            for(String part : body.split(Pattern.quote("--" + contentType.substring(contentType.indexOf("boundary=") + 9)))) {
                final int name = part.indexOf("name=\""), start = part.indexOf("\r\n\r\n");

                if(name >= 0 && start >= 0) {
                    fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(start + 4, part.length() - 2));
                }
            }
        } else {
            for(String pair : body.split("&")) {
                final int equals = pair.indexOf('=');

                if(equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }
}
