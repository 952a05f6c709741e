/*
 * Runs one card payment on a payment terminal over HTTP with basic authentication, as a background
 * thread that reads the amount from AppContext and writes progress and outcome back to it. run
 * chooses a sale or a refund from the amount's sign, and processSale posts the transaction. It
 * then polls the returned location every half second until the terminal reports
 * TRANSACTION_FINISHED. cancelTransaction and verifySignature address the transactionResponse
 * saved by processSale, so a sale must have started first. A successful sale starts a separate
 * thread that reports the amount to a remote service.
 */
package uk.co.gallenix.payment.paymentsense

import com.google.gson.Gson
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter
import java.text.DecimalFormat
import javax.ws.rs.core.MediaType
import uk.co.gallenix.common.AppContext
import uk.co.gallenix.controller.PosAppsProperties
import uk.co.gallenix.service.ClientHelper

class PaymentSenseProcessor : Thread() {
    /**
     * Set by processSale from each poll; getPaymentResult also assigns it whenever a response
     * parses.
     */
    lateinit var paymentResult: PaymentResult
    /**
     * Assigned only in processSale; if cancelTransaction or verifySignature runs first, reading it
     * throws inside their try blocks, so nothing is sent.
     */
    lateinit var transactionResponse: TransactionResponse
    var amount = 0.00
    val CONNECTION_EXCEPTION = "Error connecting to Terminal! \n Check it is in idle mode and no action is prompted on-screen \n Check all cables are connected correctly \n Check the terminal is in StandAlone Mode \n Restart the terminal \n If the problem persists: Please contact Customer Support"

    override fun run() {
        AppContext.paymentComplete = false
        amount = AppContext.cardPaymentAmount
        // A zero amount sends nothing and leaves paymentComplete false, so anything waiting on
        // that flag keeps waiting.
        if (amount > 0)
            processSale("SALE", getAmount(amount))
        else if (amount < 0)
            processSale("REFUND", getAmount(amount))
    }

    fun cancelTransaction() {
        try {
            val client = ClientHelper.createClient()
            client.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))
            // Cancels by sending DELETE to the transaction's own resource, identified by the
            // requestId from the sale response.
            val requestURL = PosAppsProperties.getPsPaymentTerminalAddress() + "/retail/terminals/" + PosAppsProperties.getPsRegisterId() + "/transactions/" + transactionResponse.requestId
            println("Cancel Transaction: $requestURL")
            val resource = client.resource(requestURL)
            resource.delete()
        } catch (exception: Exception) {
            println(exception)
        }
    }

    /**
     * Returns null when the request or parsing throws, because the exception is only printed.
     */
    fun endOfDay(): TransactionResponse? {
        var transactionResponse: TransactionResponse? = null
        try {
            val client = ClientHelper.createClient()
            client.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))
            val requestURL = PosAppsProperties.getPsPaymentTerminalAddress() + "/retail/terminals/" + PosAppsProperties.getPsRegisterId() + "/reports"
            println("End of Day: $requestURL")
            val resource = client.resource(requestURL)
            val response = resource.type(MediaType.APPLICATION_JSON_TYPE).post(String::class.java, "{\"reportType\": \"END_OF_DAY\"}")

            val gson = Gson()
            transactionResponse = gson.fromJson(response, TransactionResponse::class.java)
        } catch (exception: Exception) {
            println(exception)
        }

        return transactionResponse
    }

    fun verifySignature(matches: Boolean) {
        try {
            val client = ClientHelper.createClient()
            client.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))
            val requestUrl = PosAppsProperties.getPsPaymentTerminalAddress() + "/retail/terminals/" + PosAppsProperties.getPsRegisterId() + "/transactions/" + transactionResponse.requestId + "/signature"
            println("verify signature at: $requestUrl")
            val resource = client.resource(requestUrl)
            val response = resource.type(MediaType.APPLICATION_JSON_TYPE).put(String::class.java, "{\"accepted\":" + matches + "}")
            print("signature verification result: $response")
        } catch (exception: Exception) {
            println(exception)
            // Replaces AppContext.paymentResult with an empty result carrying
            // CONNECTION_EXCEPTION.
            AppContext.paymentResult = PaymentResult(ArrayList<String>(), "", "", CONNECTION_EXCEPTION, "", "")
        }

    }

    fun processSale(type: String, amount: String) {
        // Clears the previous outcome first so readers of AppContext never see the last
        // transaction's result while this one runs.
        AppContext.paymentResult = null
        AppContext.paymentComplete = false
        AppContext.P_S_PDQ_STATUS = "Initializing ..."
        // The amount goes in unquoted as a JSON number of pence, as produced by getAmount.
        val saleBody = """
            {
              "transactionType": "$type",
              "amount": $amount,
              "currency": "GBP"
            }
            """
        val client = ClientHelper.createClient()
        client.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))
        val requestURL = PosAppsProperties.getPsPaymentTerminalAddress() + "/retail/terminals/" + PosAppsProperties.getPsRegisterId() + "/transactions"
        val resource = client.resource(requestURL)
        println("SALE - Request to PED terminal: " + saleBody)

        try {
            val response = resource.type(MediaType.APPLICATION_JSON_TYPE).post(String::class.java, saleBody)

            val gson = Gson()
            transactionResponse = gson.fromJson(response, TransactionResponse::class.java)
            // location is the status URL the terminal returns; every later poll reads it.
            paymentResult = getPaymentResult(transactionResponse.location)
            AppContext.paymentResult = paymentResult
            // There is no attempt limit; a failed poll returns an empty notifications list, so
            // polling just continues.
            while (!paymentResult.notifications.contains("TRANSACTION_FINISHED")) {
                println("++ tillApp: Waiting for payment to complete")
                Thread.sleep(500L)
                paymentResult = getPaymentResult(transactionResponse.location)
                // Shows the first notification as the terminal status and keeps the previous
                // status when the list is empty.
                AppContext.P_S_PDQ_STATUS = paymentResult.notifications.firstOrNull() ?: AppContext.P_S_PDQ_STATUS
                AppContext.paymentResult = paymentResult
            }

            if (AppContext.paymentResult.transactionResult == "TIMED_OUT") {
                println("++ tillApp: Did payment complete successfully?")
                Thread.sleep(500L)
            }

            // Only SUCCESSFUL starts the logger, which is handed the pence string, e.g. "1250",
            // not the decimal amount.
            if (AppContext.paymentResult.transactionResult == "SUCCESSFUL") {
                println("++ tillApp: Payment successful")
                (TransactionLogger(amount)).start()
            }
        } catch (exception: Exception) {
            // Any failure in posting, parsing, polling or sleeping ends in the connection error
            // result.
            AppContext.paymentResult = PaymentResult(ArrayList<String>(), "", "", CONNECTION_EXCEPTION, "", "")
        } finally {
            // Setting the flag in finally marks the payment complete on success and on failure.
            AppContext.paymentComplete = true
        }
    }


    /**
     * On failure it returns a fresh error result without changing the paymentResult field, so the
     * last good result stays stored.
     */
    fun getPaymentResult(url: String): PaymentResult {
        try {
            val client = ClientHelper.createClient()
            client.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))
            val webResource = client.resource(url)
            val response = webResource.get(String::class.java)
            println("++ tillApp - getPaymentResult: " + response)

            val gson = Gson()
            paymentResult = gson.fromJson(response, PaymentResult::class.java)
        } catch (exception: Exception) {
            return PaymentResult(ArrayList<String>(), "", "", "Problem communicating with terminal. See log", "", "")
        }

        println("SALE - Response from terminal: " + paymentResult)

        return paymentResult
    }

    // Formats the amount as an unsigned number of pence, e.g. -12.50 -> "1250"
    fun getAmount(amount: Double): String {
        // The pattern has no leading zero, so 0.5 formats as ".50", giving pounds "" and the
        // result "50".
        val twoDecimalPlaces = DecimalFormat("#.00")
        val stringDouble = twoDecimalPlaces.format(amount).replace("-", "")
        val pounds = stringDouble.split(".")[0]
        val pence = stringDouble.split(".", ignoreCase = true, limit = 2)[1]
        return "$pounds$pence"
    }

    /**
     * Runs on its own thread so the sale path does not wait for it; it catches nothing, so a
     * failed post ends only this thread.
     */
    class TransactionLogger(val amount: String) : Thread() {

        val CARD_SERVICE_PROVIDER = "cardServiceProvider"
        val PAYMENT_SENSE = "PaymentSense"
        val AMOUNT = "amount"
        val SYSTEM_USER_EMAIL = "systemUserEmail"
        val CREDIT_CARD_SALE = "/creditcardsale"

        override fun run() {

            val client = ClientHelper.createClient()
            val resource = client.resource("https://vendor.example/services/pos" + CREDIT_CARD_SALE)
            resource.queryParam(CARD_SERVICE_PROVIDER, PAYMENT_SENSE)
                    .queryParam(AMOUNT, amount)
                    .queryParam(SYSTEM_USER_EMAIL, PosAppsProperties.getUserName())
                    .post()
        }

    }
}
