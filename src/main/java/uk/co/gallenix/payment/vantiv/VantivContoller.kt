/*
 * Decides what the payment screen shows when it initialises, based on the stored login and
 * terminal settings. With no user name, the label asks the user to log in, and a click on it goes
 * to the Registration screen. If any terminal setting is missing, the label asks for
 * configuration, and a click goes to the VantivConfig screen. Otherwise a payment runs on a
 * background thread, and its progress messages show in both labels. Click handlers use controller,
 * so setScreenParent must run first.
 */
package uk.co.gallenix.payment.vantiv

import java.net.URL
import java.util.ResourceBundle

import javafx.concurrent.Task
import javafx.event.EventHandler
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.text.Font

import screensframework.ControlledScreen
import screensframework.ScreensController

import uk.co.gallenix.common.Screens
import uk.co.gallenix.controller.PosAppsProperties

class VantivContoller : Initializable, ControlledScreen {

    val NOT_LOGGED_IN = "Not logged in! Click here"
    val NOT_CONFIGURED = "Terminal not configured! Click here"
    val font = Font(20.0)

    lateinit var controller: ScreensController

    lateinit var label: Label

    lateinit var hintLabel: Label

    override fun initialize(url: URL?, rb: ResourceBundle?) {
        println("2. Initializing Vantiv Payment")
        // 0. Check if user logged in
        if (PosAppsProperties.getUserName() == null) {

            label.font = font
            label.text = NOT_LOGGED_IN

            label.addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
                override fun handle(event: MouseEvent) {
                    controller.setScreen(Screens.Registration.name)
                }
            })

        } else if (PosAppsProperties.getPaymentTerminalAddress() == null || PosAppsProperties.getAuthKey() == null || PosAppsProperties.getRegisterId() == null) { // 1. Terminal not configured

            label.font = font
            label.text = NOT_CONFIGURED

            label.addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
                override fun handle(event: MouseEvent) {
                    controller.setScreen(Screens.VantivConfig.name)
                }
            })

        } else { // 2. Terminal is ready to take payments

            // call() runs off the JavaFX thread, and updateMessage publishes to messageProperty on
            // the FX thread, which is why the labels are bound rather than set directly.
            val task = object : Task<String>() {

                @Throws(Exception::class)
                override fun call(): String? {
                    updateMessage("Processing...")

                    try {
                        // Any failure in the request or in parsing the reply is shown as the
                        // exception text, and no response message is read.
                        VantivProcessor.processPayment()
                    } catch (exception: Exception) {
                        updateMessage(exception.toString())
                        return null
                    }

                    // Both branches show the terminal's message text, whatever the success code.
                    if (VantivProcessor.response.success == "0") {
                        updateMessage(VantivProcessor.response.message)
                    } else {
                        updateMessage(VantivProcessor.response.message)
                    }

                    return null
                }
            }
            // While bound, the labels' text cannot be set directly, because it follows each
            // message the task posts.
            label.textProperty().bind(task.messageProperty())
            hintLabel.textProperty().bind(task.messageProperty())
            // The task starts at once, and no reference is kept to cancel it.
            Thread(task).start()
        }
    }

    override fun setScreenParent(screenParent: ScreensController) {
        controller = screenParent
    }
}
