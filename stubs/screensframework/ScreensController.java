// Stands in for screensframework (a published JavaFX sample the host bundles): the pane that shows one screen
// at a time, loading a screen's view from /views/<name>.fxml on first use.
package screensframework;

import java.util.HashMap;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class ScreensController extends StackPane {

    private final HashMap<String, Node> screens = new HashMap<>();

    public boolean setScreen(String name) {
        Node screen = screens.get(name);
        if (screen == null) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/" + name + ".fxml"));
                screen = loader.load();
                ((ControlledScreen) loader.getController()).setScreenParent(this);
            } catch (Exception ex) {
                System.err.println("Screen " + name + " not loaded: " + ex);
                return false;
            }
            screens.put(name, screen);
        }
        getChildren().setAll(screen);
        return true;
    }

    public boolean unloadScreen(String name) {
        return screens.remove(name) != null;
    }
}
