/*
 * A Gson type token for MutableList<Customer>, keeping the element type that erasure drops.
 */
package uk.co.gallenix.customer.inbound

import com.google.gson.reflect.TypeToken
import uk.co.gallenix.domain.Customer

class CustomerListType : TypeToken<MutableList<Customer>>()
