/*
 * Holds a customer together with api and event strings, all mutable.
 */
package uk.co.gallenix.customer

import uk.co.gallenix.domain.Customer

data class CustomerStatus(
        var api: String,
        var event: String,
        var customer: Customer
)
