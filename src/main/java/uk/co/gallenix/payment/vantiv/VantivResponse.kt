/*
 * Both fields are required; success is held as text, not a Boolean.
 */
package uk.co.gallenix.payment.vantiv

data class VantivResponse(var success: String, var message: String)
