// Stands in for a PaymentSense card terminal's REST interface (basic auth: user "PaymentSense", password the terminal's
// auth key): a transaction posted to it moves one step per look (notifications newest first) to TRANSACTION_FINISHED,
// waiting at SIGNATURE_VERIFICATION (amounts of SIGNATURE_FROM pence or more) until the till answers the signature check.
// Usage: java standin.PaymentSenseTerminal PORT TERMINAL_ID AUTH_KEY SIGNATURE_FROM
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PaymentSenseTerminal {

    static class Transaction {
        List<String> notifications = new ArrayList<>();
        String requestId, location, transactionResult = "", transactionType, amountTotal;
        transient List<String> steps = new ArrayList<>();
        transient Boolean signatureAccepted;
        transient boolean cancelled;

        void advance() {
            String newest = notifications.isEmpty() ? "" : notifications.get(0);
            if (newest.equals("TRANSACTION_FINISHED")) return;
            if (cancelled) finish("CANCELLED");
            else if (newest.equals("SIGNATURE_VERIFICATION")) {
                if (signatureAccepted != null) finish(signatureAccepted ? "SUCCESSFUL" : "DECLINED");
            } else if (!steps.isEmpty()) notifications.add(0, steps.remove(0));
            else finish("SUCCESSFUL");
        }

        void finish(String result) {
            transactionResult = result;
            notifications.add(0, "TRANSACTION_FINISHED");
        }
    }

    public static HttpServer start(int port, String terminalId, String authKey, long signatureFrom) throws IOException {
        Map<String, Transaction> transactions = new HashMap<>();
        String base = "/retail/terminals/" + terminalId;
        String authorization = "Basic " + Base64.getEncoder().encodeToString(("PaymentSense:" + authKey).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            String[] parts = path.startsWith(base + "/") ? path.substring(base.length() + 1).split("/") : new String[0];
            Transaction transaction = parts.length > 1 ? transactions.get(parts[1]) : null;
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                PosAppsService.send(exchange, 401, "{\"message\":\"Unauthorised\"}");
            } else if (parts.length == 1 && method.equals("POST")) {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                Transaction created = new Transaction();
                created.requestId = UUID.randomUUID().toString();
                created.location = "http://" + exchange.getRequestHeaders().getFirst("Host") + base + "/" + parts[0] + "/" + created.requestId;
                if (parts[0].equals("reports")) {
                    created.transactionType = request.get("reportType").getAsString();
                } else {
                    created.transactionType = request.get("transactionType").getAsString();
                    created.amountTotal = request.get("amount").getAsString();
                    created.steps.addAll(List.of("TRANSACTION_STARTED", "PRESENT_CARD", "CARD_INSERTED",
                            request.get("amount").getAsLong() >= signatureFrom ? "SIGNATURE_VERIFICATION" : "PIN_ENTRY"));
                }
                transactions.put(created.requestId, created);
                PosAppsService.send(exchange, 201, "{\"requestId\":\"" + created.requestId + "\",\"location\":\"" + created.location + "\"}");
            } else if (transaction == null) {
                PosAppsService.send(exchange, 404, "{\"message\":\"Not found: " + path + "\"}");
            } else if (parts.length == 3 && method.equals("PUT")) {
                transaction.signatureAccepted = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("accepted").getAsBoolean();
                PosAppsService.send(exchange, 200, "{\"accepted\":" + transaction.signatureAccepted + "}");
            } else if (method.equals("DELETE")) {
                transaction.cancelled = true;
                PosAppsService.send(exchange, 200, new Gson().toJson(transaction));
            } else {
                // Any method other than POST, PUT or DELETE moves the transaction one step. A real
                // terminal moves on with the card holder, not with each request from the till.
                transaction.advance();
                PosAppsService.send(exchange, 200, new Gson().toJson(transaction));
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], Long.parseLong(args[3]));
    }
}
