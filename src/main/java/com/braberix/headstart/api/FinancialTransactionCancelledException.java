package com.braberix.headstart.api;

/**
 * The PED reports that the financial transaction was cancelled.
 */
public class FinancialTransactionCancelledException extends Exception {
}
