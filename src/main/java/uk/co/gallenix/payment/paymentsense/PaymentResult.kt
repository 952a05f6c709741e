/*
 * Result of a card payment, the type of AppContext.paymentResult; every field is required and
 * non-null.
 */
package uk.co.gallenix.payment.paymentsense

data class PaymentResult(
        var notifications: List<String>,
        var requestId: String,
        var location: String,
        var transactionResult: String,
        var transactionType: String,
        var amountTotal: String
)
