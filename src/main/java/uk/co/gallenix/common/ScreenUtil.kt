/*
 * Opens a Swing dialog that hosts a JavaFX panel, chooses which screen it shows, and closes such
 * dialogs after a delay. initAndShowGUI builds and sizes the dialog from AppContext.initScreen and
 * shows it. It then hands the panel to the JavaFX thread, where initFX and createScene attach a
 * Scene wrapping mainContainer. closeWindow finds the dialogs again by their "posApps" title, so
 * that title links the two paths. getPaymentWindow picks one window from a given array, skipping
 * JRootFrame.
 */
package uk.co.gallenix.common

import com.openbravo.pos.forms.JRootFrame
import com.openbravo.pos.payment.JPaymentSelect
import java.awt.Window
import java.util.Timer
import java.util.TimerTask
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Group
import javafx.scene.Scene
import javax.swing.JDialog
import screensframework.ScreensController
import uk.co.gallenix.controller.PosAppsProperties

class ScreenUtil {

    val REGISTRATION = "Registration"
    internal var mainContainer = ScreensController()

    fun initAndShowGUI(rootWindow: Window?) {

        // Blocks the calling thread for half a second before any dialog is built.
        Thread.sleep(500)

        val jDialog = JDialog(rootWindow)
        // Constructing a JFXPanel starts the JavaFX toolkit, which Platform.runLater below needs.
        var fxPanel = JFXPanel()
        // closeWindow matches on this exact title, so changing it here stops those dialogs being
        // closed.
        jDialog.title = "posApps"
        jDialog.add(fxPanel)
        jDialog.setSize(600, 430)
        jDialog.setLocationRelativeTo(rootWindow)

        // Sizes: 600x430 by default, PaymentSense 400x200 without decorations, Dejavoo 400x250,
        // Email 400x320; undecorated must be set before the dialog is shown.
        if(AppContext.initScreen == Screens.PaymentSense.name) {
            jDialog.isUndecorated = true
            jDialog.setSize(400, 200)
        }

        if(AppContext.initScreen == Screens.Dejavoo.name) jDialog.setSize(400, 250)

        if(AppContext.initScreen == Screens.Email.name) jDialog.setSize(400, 320)

        // After centring on the owner, the dialog is shifted 80 right and 50 down; the Point is a
        // copy, so it is assigned back.
        val point = jDialog.location
        point.x += 80
        point.y += 50
        jDialog.location = point

        jDialog.isVisible = true

        // Keeps the JavaFX runtime alive after its last window closes, so later dialogs can still
        // use it.
        Platform.setImplicitExit(false)
        Platform.runLater { initFX(fxPanel) }
    }

    /**
     * Walks the array from last to first and returns the first non-root window that is focused,
     * active or a valid JPaymentSelect. Otherwise it returns the last one checked: for [root, A,
     * B] with none focused, it returns A. It returns null if the array is empty or holds only root
     * frames.
     */
    fun getPaymentWindow(allWindows: Array<Window>): Window? {

        var returnWindow: Window? = null
        var allWindowsReversed: Array<Window> = allWindows.reversedArray()

        for (window: Window in allWindowsReversed) {
            if(window is JRootFrame) continue
            if(window.isFocused || window.isActive) { returnWindow = window; break }
            if(window is JPaymentSelect && window.rootPane.isValid) {
                returnWindow = window
                break
            }
            returnWindow = window
        }
        return returnWindow
    }

    /**
     * Runs once on a new Timer thread after seconds*1000 ms, disposes every JDialog titled
     * "posApps", then cancels the timer so its thread ends.
     */
    fun closeWindow(seconds: Long) {

        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {

                var allWindowsReversed: Array<Window> = Window.getWindows().reversedArray()

                for (window: Window in allWindowsReversed) {
                    if(window is JDialog) {
                        println(" is JDialog " + (window is JDialog) + " | window : " + window + " ")
                        if (window.title == "posApps") {
                            println("closing window " + window + " ")
                            window.dispose()
                        }
                    }
                }
                timer.cancel()
            }
        }, seconds * 1000)
    }

    @Throws(Exception::class)
    private fun createScene(): Scene {

        // Shows AppContext.initScreen when properties exist, otherwise the Registration screen;
        // the !! throws if isPresent returns null.
        if(PosAppsProperties.isPresent()!!) { mainContainer.setScreen(AppContext.initScreen) }
        else { mainContainer.setScreen(REGISTRATION) }

        val root = Group()
        root.children.addAll(mainContainer)
        return Scene(root)
    }

    @Throws(Exception::class)
    private fun initFX(fxPanel: JFXPanel) {
        val scene = createScene()
        fxPanel.scene = scene
    }
}
