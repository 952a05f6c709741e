// Stands in for the posApps service: customer updates per device (GET ?device=X, basic auth) from a store the run seeds
// (a JSON list of customers whose devices carry the event for each device), what each device reports it applied (POST
// CustomerStatus; an applied update is not sent to that device again), and the card sales the tills log
// (POST /services/pos/creditcardsale). Besides its http port it answers https on 443 for the service's fixed names.
// Usage: java standin.PosAppsService PORT USER PASSWORD SEED_JSON [KEYSTORE_P12 KEYSTORE_PASSWORD]
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PosAppsService {

    public static final String CUSTOMERS = "/services/customers";

    public final JsonArray store = new JsonArray();
    public final List<JsonObject> statuses = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> sales = Collections.synchronizedList(new ArrayList<>());
    final String authorization;

    public PosAppsService(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public HttpServer start(int port) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress(port), 0));
    }

    public HttpServer startHttps(int port, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return serve(server);
    }

    HttpServer serve(HttpServer server) {
        server.createContext(CUSTOMERS, synchronizedHandler(this::customers));
        server.createContext("/services/pos/creditcardsale", synchronizedHandler(exchange -> {
            Map<String, String> sale = query(exchange.getRequestURI().getRawQuery());
            sales.add(sale);
            System.out.println("posApps service: card sale " + sale);
            send(exchange, 204, null);
        }));
        server.start();
        return server;
    }

    HttpHandler synchronizedHandler(HttpHandler handler) {
        return exchange -> {
            synchronized (this) {
                handler.handle(exchange);
            }
        };
    }

    void customers(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"message\":\"Unauthorised\"}");
        } else if (exchange.getRequestMethod().equals("POST")) {
            JsonObject status = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String device = status.get("api").getAsString(), event = status.get("event").getAsString();
            String email = status.getAsJsonObject("customer").get("emailAddress").getAsString();
            for (JsonElement customer : store) {
                if (email.equals(customer.getAsJsonObject().get("emailAddress").getAsString())) {
                    customer.getAsJsonObject().getAsJsonArray("devices").remove(entry(device, event));
                }
            }
            statuses.add(status);
            System.out.println("posApps service: " + device + " applied " + event + " " + email);
            send(exchange, 200, status.toString());
        } else {
            String device = query(exchange.getRequestURI().getRawQuery()).get("device");
            JsonArray updates = new JsonArray();
            for (JsonElement customer : store) {
                for (JsonElement entry : customer.getAsJsonObject().getAsJsonArray("devices")) {
                    if (device.equals(entry.getAsJsonObject().get("name").getAsString())) {
                        JsonObject update = customer.getAsJsonObject().deepCopy();
                        JsonArray devices = new JsonArray();
                        devices.add(entry);
                        update.add("devices", devices);
                        updates.add(update);
                    }
                }
            }
            send(exchange, 200, new Gson().toJson(updates));
        }
    }

    static JsonObject entry(String device, String event) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", device);
        entry.addProperty("event", event);
        return entry;
    }

    static Map<String, String> query(String query) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    public static void send(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        PosAppsService service = new PosAppsService(args[1], args[2]);
        service.store.addAll(JsonParser.parseString(Files.readString(Path.of(args[3]))).getAsJsonArray());
        service.start(Integer.parseInt(args[0]));
        if (args.length > 5) service.startHttps(443, args[4], args[5]);
    }
}
