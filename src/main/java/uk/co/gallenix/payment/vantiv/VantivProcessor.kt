/*
 * Carries out one card transaction against the payment terminal and keeps the outcome in shared
 * object fields. processPayment reads the amount from AppContext and picks a Sale or a Return.
 * Each request is an XML document sent as a query parameter on an HTTP GET to the configured
 * terminal address. The reply goes through VantivTranslator into response. On success code "0" a
 * background thread posts the sale to a backend service. Callers read response after
 * processPayment returns.
 */
package uk.co.gallenix.payment.vantiv

import com.sun.jersey.api.client.Client
import com.sun.jersey.api.client.WebResource

import java.util.UUID

import uk.co.gallenix.common.AppContext
import uk.co.gallenix.controller.PosAppsProperties
import uk.co.gallenix.service.ClientHelper

object VantivProcessor {

    val CARD_SERVICE_PROVIDER = "cardServiceProvider"
    val VANTIV = "vantiv"
    val AMOUNT = "amount"
    val SYSTEM_USER_EMAIL = "systemUserEmail"
    val CREDIT_CARD_SALE = "/creditcardsale"
    val TERMINAL_TRANSACTION = "TerminalTransaction"

    /**
     * These getters read the properties on each access, so saved configuration changes apply to
     * the next request.
     */
    val AUTH_KEY get() = PosAppsProperties.getAuthKey()
    val REGISTER_ID get() = PosAppsProperties.getRegisterId()
    var amount: Double = 0.toDouble()
    lateinit var response: VantivResponse
    /**
     * Reset to false at the start of each payment. It becomes true only after a reply has been
     * parsed, so it stays false after an exception or a zero amount.
     */
    var paymentComplete: Boolean = false

    fun processPayment() {

        paymentComplete = false
        amount = AppContext.cardPaymentAmount

        // An amount of exactly zero sends no request and leaves response as it was.
        if (amount > 0) { // 1. Sale
            processSale()
        } else if (amount < 0) { // 2. Refund
            processRefund()
        }
    }

    fun processSale() {

        // A new random RefId is made for each request.
        val refId = UUID.randomUUID()
        // The amount is written with two decimals, so 12.5 becomes "12.50".
        val saleTemplate = """
            <request>
                <PaymentType>Credit</PaymentType>
                <TransType>Sale</TransType>
                <Amount>${amount.format(2)}</Amount>
                <Tip>0.00</Tip>
                <Frequency>OneTime</Frequency>
                <InvNum></InvNum>
                <RefId>$refId</RefId>
                <RegisterId>$REGISTER_ID</RegisterId>
                <AuthKey>$AUTH_KEY</AuthKey>
                <PrintReceipt>No</PrintReceipt>
            </request>
            """

        val client: Client = ClientHelper.createClient()
        val resource: WebResource = client.resource(PosAppsProperties.getPaymentTerminalAddress())
        // Replacing the exact AuthKey element masks the key in the console log only, while the
        // real key is still sent.
        println("SALE - Request to PED terminal: ${saleTemplate.replace("<AuthKey>$AUTH_KEY</AuthKey>", "<AuthKey>****</AuthKey>")}")
        val responseString = resource.queryParam(TERMINAL_TRANSACTION, saleTemplate).get(String::class.java)
        response = VantivTranslator.translateResponse(responseString)
        println("SALE - Response from PED terminal: $response")

        if (response.success == "0") { // Payment was successful
            // The logger runs on its own thread, so the sale returns without waiting for the
            // backend post.
            TransactionLogger().start() // Log transaction in the database
        }

        paymentComplete = true
    }

    fun processRefund() {

        val refId = UUID.randomUUID()
        val refundTemplate = """
            <request>
                <PaymentType>Credit</PaymentType>
                <TransType>Return</TransType>
                <Amount>${amount.format(2)}</Amount>
                <Tip>0.00</Tip>
                <Frequency>OneTime</Frequency>
                <InvNum></InvNum>
                <RefId>$refId</RefId>
                <RegisterId>$REGISTER_ID</RegisterId>
                <AuthKey>$AUTH_KEY</AuthKey>
                <PrintReceipt>No</PrintReceipt>
            </request>
            """

        val client: Client = ClientHelper.createClient()
        val resource: WebResource = client.resource(PosAppsProperties.getPaymentTerminalAddress())
        println("REFUND - Request to PED terminal: ${refundTemplate.replace("<AuthKey>$AUTH_KEY</AuthKey>", "<AuthKey>****</AuthKey>")}")
        val responseString = resource.queryParam(TERMINAL_TRANSACTION, refundTemplate).get(String::class.java)
        response = VantivTranslator.translateResponse(responseString)
        println("REFUND - Response from PED terminal: $response")

        if (response.success == "0") { // Payment was successful
            TransactionLogger().start() // Log transaction in the database
        }

        paymentComplete = true
    }

    /**
     * Posts the provider name, the amount as Double.toString (12.5 becomes "12.5") and the
     * logged-in user name as query parameters, and the reply is not checked.
     */
    class TransactionLogger : Thread() {

        override fun run() {
            val client: Client = ClientHelper.createClient()
            val resource: WebResource = client.resource("https://backend.example/services/pos" + CREDIT_CARD_SALE)

            resource.queryParam(CARD_SERVICE_PROVIDER, VANTIV)
                    .queryParam(AMOUNT, amount.toString())
                    .queryParam(SYSTEM_USER_EMAIL, PosAppsProperties.getUserName())
                    .post()
        }
    }

    /**
     * Builds the pattern from digits, so 2 gives "%.2f".
     */
    fun Double.format(digits: Int) = java.lang.String.format("%.${digits}f", this)
}
