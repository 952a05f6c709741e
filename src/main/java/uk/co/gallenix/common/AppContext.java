/*
 * Public static fields without synchronization, shared by the whole process; any code can assign
 * them at any time.
 */
package uk.co.gallenix.common;

import uk.co.gallenix.payment.paymentsense.PaymentResult;

/**
 * State shared between the host (uniCenta oPOS) and posApps
 */
public class AppContext {

    public static String initScreen;

    public static double cardPaymentAmount;

    public static boolean paymentComplete;

    public static PaymentResult paymentResult;

    public static String P_S_PDQ_STATUS;

    public static String dbURL;

    public static String dbUser;

    public static String dbPassword;

    /**
     * Returns the field as it stands, null until something assigns initScreen.
     */
    public static String getInitScreen() {
        return initScreen;
    }

}
