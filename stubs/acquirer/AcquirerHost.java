// Stands in for the card acquirer's host, which the Braberix PED reaches through the POS (a TCP connection):
// reads "AUTH <SALE|REFUND> <amountMinorUnits> <currency>", approves amounts up to the limit given at start,
// declines above it, answers one line ("APPROVED <authcode>" or "DECLINED <reason>") and closes.
// Run: java acquirer.AcquirerHost PORT LIMIT_MINOR_UNITS
package acquirer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class AcquirerHost implements Runnable {

    private final ServerSocket server;
    private final long limit;
    private int authorisations;

    public AcquirerHost(ServerSocket server, long limit) {
        this.server = server;
        this.limit = limit;
    }

    public static void main(String[] args) throws IOException {
        new AcquirerHost(new ServerSocket(Integer.parseInt(args[0])), Long.parseLong(args[1])).run();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String request = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.US_ASCII)).readLine();
                OutputStream out = socket.getOutputStream();
                out.write((answer(String.valueOf(request).split(" ")) + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("Acquirer host: " + e);
                }
            }
        }
    }

    private String answer(String[] request) {
        if (request.length != 4 || !request[0].equals("AUTH") || !request[1].matches("SALE|REFUND")
                || !request[2].matches("\\d{1,12}")) {
            return "DECLINED BAD_REQUEST";
        }
        long amount = Long.parseLong(request[2]);
        if (amount > limit) {
            return "DECLINED OVER_LIMIT";
        }
        return String.format("APPROVED %06d",
                Math.floorMod(Objects.hash(request[1], amount, request[3], ++authorisations), 1000000));
    }
}
