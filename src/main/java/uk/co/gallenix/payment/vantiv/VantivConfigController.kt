/*
 * Lets an operator edit the payment terminal address, authorisation key and register id, filling
 * the fields from the shared application properties when the screen initialises. On save the three
 * values are written back to the properties file. After a successful write the "Vantiv" screen is
 * unloaded and the initial screen is shown, so the payment screen is built again with the new
 * values. Write errors are reported in the hint label, and setScreenParent must have run before a
 * save.
 */
package uk.co.gallenix.payment.vantiv

import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField

import screensframework.ControlledScreen
import screensframework.ScreensController

import uk.co.gallenix.common.AppContext
import uk.co.gallenix.controller.PosAppsProperties

open class VantivConfigController : Initializable, ControlledScreen {

    /**
     * Keys under which the three settings are stored in the shared properties object.
     */
    val PAYMENT_TERMINAL_ADDRESS = "vt-payment-terminal-address"
    val AUTH_KEY = "vt-auth-key"
    val REGISTER_ID = "vt-register-id"

    lateinit var controller: ScreensController

    lateinit var save: Button

    lateinit var terminalAddress: TextField

    lateinit var hintLabel: Label

    lateinit var authKey: TextField

    lateinit var registerId: TextField

    fun saveTerminalAddress(event: ActionEvent) {
        val properties = PosAppsProperties.getProperties()

        // The values go into the in-memory properties before the file write, so they stay changed
        // even if the write then fails.
        properties.setProperty(PAYMENT_TERMINAL_ADDRESS, terminalAddress.text)
        properties.setProperty(AUTH_KEY, authKey.text)
        properties.setProperty(REGISTER_ID, registerId.text)

        try {
            // use closes the stream whether store succeeds or throws, and the null comment writes
            // no header comment.
            FileOutputStream(PosAppsProperties.FILE_NAME).use { properties.store(it, null) }
            hintLabel.text = "Configuration has been saved successfully !"

            // Re-initialise this controller
            controller.unloadScreen("Vantiv")
            // Unloading the screen first means its initialize runs again and reads the new
            // settings.
            controller.setScreen(AppContext.getInitScreen())
        } catch (ex: IOException) {
            hintLabel.text = "An error has occurred - please contact support !"
            println(ex) // TODO LOG THIS IN THE FILE
        }
    }

    override fun initialize(url: URL?, rb: ResourceBundle?) {
        // With no properties object, or no entry for the key, the field is given null text.
        terminalAddress.text = PosAppsProperties.getProperties()?.getProperty(PAYMENT_TERMINAL_ADDRESS)
        authKey.text = PosAppsProperties.getProperties()?.getProperty(AUTH_KEY)
        registerId.text = PosAppsProperties.getProperties()?.getProperty(REGISTER_ID)
    }

    override fun setScreenParent(screenParent: ScreensController) {
        controller = screenParent
    }
}
