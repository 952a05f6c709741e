/*
 * Polls the customer API for this device every 15 seconds and applies each update to the local
 * store through CustomerDaoJDBC. Changes the store accepts are forwarded to
 * CustomerServiceOutbound. The event on each customer's last device entry chooses create, update
 * or delete, and other events are ignored. run checks the stop flag only at the start of each
 * cycle, so stopping waits for the current request and sleep. If fetching or parsing fails, one
 * default Customer is returned instead of the update list.
 */
package uk.co.gallenix.customer.inbound

import com.github.kittinunf.fuel.core.extensions.authenticate
import com.github.kittinunf.fuel.httpGet
import com.google.gson.Gson
import com.sun.jersey.api.client.WebResource
import uk.co.gallenix.common.Utilities
import uk.co.gallenix.controller.PosAppsProperties
import uk.co.gallenix.customer.CustomerDao
import uk.co.gallenix.customer.CustomerDaoJDBC
import uk.co.gallenix.customer.outbound.CustomerServiceOutbound
import uk.co.gallenix.domain.Customer

/**
 * Retrieves customer updates, applies them locally and posts them to the outbound service
 */
class CustomerServiceInbound(val device: String) : Runnable {

    lateinit var webResource: WebResource
    val customerDao: CustomerDao = CustomerDaoJDBC()
    val customerServiceOutbound: CustomerServiceOutbound = CustomerServiceOutbound()

    val STOP_SIGNAL = "STOP"
    /**
     * Setting this to STOP_SIGNAL ends run once the current cycle completes.
     */
    var stop = "running"

    override fun run() {

        while (stop != STOP_SIGNAL) {

            val customerUpdates = getCustomerUpdates(device)

            for (customer: Customer in customerUpdates) {

                // last() throws on an empty devices list, and nothing in run catches it.
                when (customer.devices.last().event) {

                    "updated" ->  updateCustomer(device, customer)

                    "created" ->  createCustomer(device, customer)

                    "deleted" ->  deleteCustomer(device, customer)

                    else -> { }
                }

            }

            // This sleep also follows a failed fetch, so errors are retried every 15 seconds.
            Thread.sleep(15000)
        }
    }

    /**
     * Like update and delete, this returns "OK" whatever the DAO result is; outbound is called
     * only when the DAO returns true.
     */
    fun createCustomer(device: String, customer: Customer): String {

        println("Inbound: creating customer -> ${customer.emailAddress}")

        // If customer successfully created then post message to outbound
        if(customerDao.createCustomer(customer))
            customerServiceOutbound.createCustomer(device, customer)

        return "OK"
    }

    fun updateCustomer(device: String, customer: Customer): String {

        println("Inbound: updating customer-> ${customer.emailAddress}")

        // If customer successfully updated then post message to outbound
        if(customerDao.updateCustomer(customer))
            customerServiceOutbound.updateCustomer(device, customer)

        return "OK"
    }

    fun deleteCustomer(device: String, customer: Customer): String {

        println("Inbound: deleting customer-> ${customer.emailAddress}")

        // If customer successfully deleted then post message to outbound
        if(customerDao.deleteCustomer(customer.emailAddress))
            // Deletion is keyed by email address alone, both locally and outbound.
            customerServiceOutbound.deleteCustomer(device, customer.emailAddress)

        return "OK"
    }

    fun getCustomerUpdates(device: String): MutableList<Customer> {

        try {
            println("Get customer updates request: ${PosAppsProperties.getCustomerApiEndpoint()}")
            // Sends a GET with device as a query parameter, authenticating with the stored user
            // name and the decrypted password.
            val (request, response, result)  =
                    PosAppsProperties.getCustomerApiEndpoint()
                            .httpGet(listOf("device" to device))
                            .authenticate(PosAppsProperties.getUserName(), Utilities.decrypt(PosAppsProperties.getPassword()))
                            .responseString()

            println("Get customer updates response: ${response}")

            //map result to customer list
            val type = CustomerListType().type
            // result.get() throws for a failed request, and a null parse fails the non-null
            // assignment; both land in the catch below.
            val customers: MutableList<Customer> = Gson().fromJson(result.get(), type)
            return customers
        }
        catch (ex:Exception) {
            println("Error getting customer updates: ${ex}")
        }
        // The fallback is a one-element list, so run still dispatches on that default Customer.
        return mutableListOf(Customer())
    }
}
