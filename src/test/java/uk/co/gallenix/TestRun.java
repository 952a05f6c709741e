package uk.co.gallenix;

import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javax.swing.JDialog;

import standin.PosAppsService;
import uk.co.gallenix.common.AppContext;

/**
 * One run per test JVM: its own user.home, the posApps-service stand-in (http on a free port, https on 443 for
 * backend.example and vendor.example, which -Djdk.net.hosts.file=stubs/hosts points here) and its trust store.
 */
public class TestRun {

    public static final PosAppsService SERVICE = new PosAppsService("till@example.com", "secret");
    public static final Path HOME;
    static final String CUSTOMERS;

    static {
        try {
            HOME = Files.createTempDirectory("posapps-home");
            // This is set before any code reads the home directory, so settings files go to the
            // temp directory, not the real home.
            System.setProperty("user.home", HOME.toString());
            Path cert = HOME.resolve("cert");
            // waitFor blocks until the script ends, because the next line reads the password file
            // it creates.
            new ProcessBuilder("sh", "stubs/make-cert.sh", cert.toString()).inheritIO().start().waitFor();
            String password = Files.readString(cert.resolve("store.pass")).trim();
            System.setProperty("javax.net.ssl.trustStore", cert.resolve("truststore.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", password);
            // Port 0 gives a free port, and the URL uses the port actually bound plus the
            // service's customers path.
            CUSTOMERS = "http://localhost:" + SERVICE.start(0).getAddress().getPort() + PosAppsService.CUSTOMERS;
            SERVICE.startHttps(443, cert.resolve("service.p12").toString(), password);
            // Each value is null when its environment variable is not set.
            AppContext.dbURL = System.getenv("UNICENTA_DB_URL");
            AppContext.dbUser = System.getenv("UNICENTA_DB_USER");
            AppContext.dbPassword = System.getenv("UNICENTA_DB_PASSWORD");
        } catch (Exception ex) {
            // An exception from a static initializer surfaces as ExceptionInInitializerError, so a
            // setup failure stops every test that touches this class.
            throw new IllegalStateException(ex);
        }
    }

    /** Writes the posApps settings file: the till's login and the customer API, plus the given lines */
    public static void settings(String password, String... lines) throws Exception {
        // Each call replaces the whole file. The password is stored as Base64 of its bytes, so
        // "secret" becomes "c2VjcmV0", and each extra line is written on its own line.
        Files.writeString(HOME.resolve("posapps.properties"), "username=till@example.com\npassword="
                + Base64.getEncoder().encodeToString(password.getBytes()) + "\ncustomer-api-endpoint=" + CUSTOMERS + "\n"
                + String.join("\n", lines) + "\n");
    }

    /** A local port that nothing listens on */
    public static int closedPort() throws IOException {
        // The socket is closed on return, so nothing listens on the port it reports.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times, 100 ms apart (about 20 seconds), and checks once more after the
        // loop so a late success still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // runLater needs the JavaFX toolkit to be running; get then blocks the caller and rethrows
        // any exception from call wrapped in ExecutionException.
        Platform.runLater(task);
        return task.get();
    }

    public static JDialog posAppsWindow() {
        for (Window window : Window.getWindows()) {
            // Only a displayable dialog titled "posApps" counts, so a disposed window with the
            // same title is skipped.
            if (window instanceof JDialog && "posApps".equals(((JDialog) window).getTitle()) && window.isDisplayable()) return (JDialog) window;
        }
        return null;
    }

    /** The node with this fx:id on the open posApps window, or null */
    public static Node lookup(String id) {
        JDialog window = posAppsWindow();
        // Takes the first content component to be the JFXPanel; any other component there fails
        // the cast.
        JFXPanel panel = window == null ? null : (JFXPanel) window.getContentPane().getComponent(0);
        return panel == null || panel.getScene() == null ? null : panel.getScene().lookup("#" + id);
    }
}
