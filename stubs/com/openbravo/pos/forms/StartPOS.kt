// Stands in for uniCenta oPOS, the host program that calls posApps: its main class. Reads uniCenta's settings file
// into AppContext, then takes one typed command per job (see README) from stdin, doing what uniCenta does around posApps.
package com.openbravo.pos.forms

import com.braberix.headstart.api.DeviceDescriptor
import com.braberix.headstart.api.DeviceDiscoveryListener
import com.braberix.headstart.api.HeadstartDeviceDiscovery
import com.braberix.headstart.pc.local.LocalHeadstart
import com.openbravo.pos.customers.CustomerInfoExt
import com.openbravo.pos.payment.JPaymentSelect
import java.awt.Window
import java.io.FileInputStream
import java.util.Properties
import java.util.Vector
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import uk.co.gallenix.common.AppContext
import uk.co.gallenix.common.ScreenUtil
import uk.co.gallenix.customer.CustomerDaoJDBC
import uk.co.gallenix.customer.inbound.CustomerServiceInbound
import uk.co.gallenix.payment.braberix.Braberix
import uk.co.gallenix.payment.paymentsense.PaymentSenseProcessor
import uk.co.gallenix.payment.vantiv.VantivProcessor

object StartPOS {

    var rootFrame: JRootFrame? = null
    var paymentSense: PaymentSenseProcessor? = null
    val jobs = mutableListOf<Thread>()

    @JvmStatic
    fun main(args: Array<String>) {
        val settings = Properties()
        FileInputStream(System.getProperty("user.home") + "/unicentaopos.properties").use { settings.load(it) }
        AppContext.dbURL = settings.getProperty("db.URL")
        AppContext.dbUser = settings.getProperty("db.user")
        AppContext.dbPassword = settings.getProperty("db.password")
        println("uniCenta stand-in ready")
        generateSequence(::readlnOrNull).forEach { line ->
            val words = line.trim().split(Regex("\\s+"))
            try {
                command(words)
            } catch (ex: Exception) {
                println("${words[0]}: ${ex.cause ?: ex}")
            }
        }
        jobs.forEach { it.join() }
        exitProcess(0)
    }

    fun command(words: List<String>) {
        when (words[0]) {
            "screen" -> screen(words[1], words[2].toDouble())
            "paymentsense" -> {
                AppContext.cardPaymentAmount = words[1].toDouble()
                AppContext.P_S_PDQ_STATUS = null
                val processor = PaymentSenseProcessor()
                paymentSense = processor
                processor.start()
                watch(processor, { AppContext.P_S_PDQ_STATUS }, { AppContext.paymentResult })
            }
            "signature" -> paymentSense!!.verifySignature(words[1] == "yes")
            "cancel" -> paymentSense!!.cancelTransaction()
            "endofday" -> println("end of day: " + (paymentSense ?: PaymentSenseProcessor()).endOfDay())
            "customers" -> thread(isDaemon = true) { CustomerServiceInbound(words[1]).run() }
            "customer" -> when (words[1]) {
                "add" -> println("created: " + CustomerDaoJDBC().createCustomer(CustomerInfoExt(words[2]).apply {
                    firstname = words[3]; lastname = words[4]; email = words[5]
                }))
                "id" -> printCustomer(CustomerDaoJDBC().getCustomerById(words[2]))
                "email" -> printCustomer(CustomerDaoJDBC().getCustomerByEmail(words[2]))
            }
            "pair" -> {
                val found = LocalHeadstart.getInstance().getDeviceDiscovery("BT").discoverDevices(object : DeviceDiscoveryListener {
                    override fun onDeviceFound(discovery: HeadstartDeviceDiscovery, device: DeviceDescriptor) = println("found: " + device.name)
                    override fun onDiscoveryCompleted(discovery: HeadstartDeviceDiscovery, devices: Vector<*>) = println("discovery completed")
                }, true)
                println("paired: " + found.map { (it as DeviceDescriptor).name })
            }
            "devices" -> println("devices: " + Braberix().getBlueToothDevices())
            "braberix" -> {
                Braberix.setAMOUNT(words[1].toDouble())
                Braberix.setPaymentComplete(false)
                val braberix = Braberix()
                braberix.start()
                watch(braberix, { Braberix.getDeviceState() }, { Braberix.getFinancialTransactionResult() })
            }
            else -> println("unknown command: ${words[0]}")
        }
    }

    fun screen(name: String, amount: Double) {
        AppContext.initScreen = name
        AppContext.cardPaymentAmount = amount
        VantivProcessor.paymentComplete = false
        SwingUtilities.invokeAndWait {
            val frame = rootFrame ?: JRootFrame().also { it.setSize(800, 600); it.isVisible = true; rootFrame = it }
            JPaymentSelect(frame).apply { setSize(500, 400); isVisible = true }
        }
        ScreenUtil().initAndShowGUI(ScreenUtil().getPaymentWindow(Window.getWindows()))
        if (name == "Vantiv") jobs += thread {
            while (!VantivProcessor.paymentComplete) Thread.sleep(200)
            println("Vantiv payment complete: " + VantivProcessor.response)
            ScreenUtil().closeWindow(2)
        }
    }

    fun watch(job: Thread, status: () -> Any?, result: () -> Any?) {
        jobs += thread {
            var shown: Any? = null
            while (job.isAlive) {
                if (status() != shown) { shown = status(); println("status: $shown") }
                Thread.sleep(100)
            }
            println("result: " + result())
        }
    }

    fun printCustomer(customer: CustomerInfoExt?) =
            println(if (customer == null) "no such customer" else "${customer.id} ${customer.firstname} ${customer.lastname} ${customer.email}")
}
