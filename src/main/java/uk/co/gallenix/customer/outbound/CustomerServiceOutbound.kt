/*
 * Each of the three event methods wraps the customer in a CustomerStatus with an event word and
 * hands it to postStatus. postStatus posts it as JSON with basic authentication from the posApps
 * properties. Failures are printed, never thrown, so callers cannot tell whether the post arrived.
 */
package uk.co.gallenix.customer.outbound

import com.google.gson.Gson
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter
import javax.ws.rs.core.MediaType
import uk.co.gallenix.common.Utilities
import uk.co.gallenix.controller.PosAppsProperties
import uk.co.gallenix.customer.CustomerStatus
import uk.co.gallenix.domain.Customer
import uk.co.gallenix.service.ClientHelper

/**
 * Tells the posApps service that this device applied a customer change
 */
class CustomerServiceOutbound {

    fun createCustomer(device: String, customer: Customer) = postStatus(CustomerStatus(device, "created", customer))

    fun updateCustomer(device: String, customer: Customer) = postStatus(CustomerStatus(device, "updated", customer))

    /**
     * Only the email is set; the other fields keep their defaults, so devices holds one empty
     * Device.
     */
    fun deleteCustomer(device: String, email: String?) = postStatus(CustomerStatus(device, "deleted", Customer(emailAddress = email)))

    fun postStatus(customerStatus: CustomerStatus) {
        try {
            // A new client and auth filter are built for every post.
            val client = ClientHelper.createClient()
            // A missing password property gives null to the base64 decoder, which throws; the
            // catch below prints it.
            client.addFilter(HTTPBasicAuthFilter(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword())))
            val resource = client.resource(PosAppsProperties.getCustomerApiEndpoint())
            // The status is posted as a JSON body, and the response body comes back as a String
            // for the log line.
            val response = resource.type(MediaType.APPLICATION_JSON_TYPE).post(String::class.java, Gson().toJson(customerStatus))
            println("Outbound: ${customerStatus.event} ${customerStatus.customer.emailAddress} -> $response")
        } catch (exception: Exception) {
            println(exception)
        }
    }
}
