// Stands in for screensframework (a published JavaFX sample the host bundles): a screen's controller.
package screensframework;

public interface ControlledScreen {

    void setScreenParent(ScreensController screenParent);
}
