package com.braberix.headstart.api;

/**
 * Outcome of a financial transaction as the PED reports it.
 */
public class FinancialTransactionResult {

    public String financialStatus;
    public String transactionStatus;
    public String customerReceipt;

    public String toString() {
        return "FinancialTransactionResult{financialStatus=" + financialStatus
                + ", transactionStatus=" + transactionStatus
                + ", customerReceipt=" + customerReceipt + '}';
    }
}
