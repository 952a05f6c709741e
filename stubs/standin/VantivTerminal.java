// Stands in for a Vantiv payment terminal on the shop's network: its HTTP interface, which takes a transaction as
// XML in the TerminalTransaction query parameter, checks the till's RegisterId and AuthKey and answers in XML.
// Usage: java standin.VantivTerminal PORT REGISTER_ID AUTH_KEY
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class VantivTerminal {

    public static HttpServer start(int port, String registerId, String authKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String answer;
            try {
                Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(PosAppsService.query(exchange.getRequestURI().getRawQuery()).get("TerminalTransaction"))));
                String type = text(request, "TransType");
                // Approves every Sale or Return that has the right RegisterId and AuthKey, with no
                // card read and no processor behind it, which a real terminal needs.
                String code = "0", message = "Sale".equals(type) ? "APPROVED" : "RETURN APPROVED";
                if (!registerId.equals(text(request, "RegisterId")) || !authKey.equals(text(request, "AuthKey"))) {
                    code = "1";
                    message = "Invalid RegisterId or AuthKey";
                } else if (!"Sale".equals(type) && !"Return".equals(type)) {
                    code = "2";
                    message = "TransType not supported: " + type;
                }
                answer = "<response><ResultCode>" + code + "</ResultCode><Message>" + message + "</Message><TransType>" + type
                        + "</TransType><Amount>" + text(request, "Amount") + "</Amount><RefId>" + text(request, "RefId") + "</RefId></response>";
            } catch (Exception ex) {
                answer = "<response><ResultCode>3</ResultCode><Message>Bad request: " + ex.getMessage() + "</Message></response>";
            }
            System.out.println("Vantiv terminal: " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).getLength() == 0 ? "" : document.getElementsByTagName(tag).item(0).getTextContent();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }
}
