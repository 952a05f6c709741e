/*
 * Holds the request id and status URL returned when creating a transaction.
 */
package uk.co.gallenix.payment.paymentsense

data class TransactionResponse(var requestId: String, var location: String) {
}
