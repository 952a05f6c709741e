/*
 * Runs one card sale or refund on a Bluetooth payment terminal through the Headstart API, on its
 * own thread. A caller sets the static AMOUNT and starts the thread. run reads the
 * payment.testmode property and then either drives a mock connection or discovers the named
 * device, connects, and issues a sale or refund. Progress and outcome are published through static
 * fields (DEVICE_STATE text, the PAYMENT_COMPLETE flag and FINANCIAL_TRANSACTION_RESULT), which
 * are written by the library callbacks this class implements and by its own failure paths. Because
 * these fields are static, all instances share them.
 */
package uk.co.gallenix.payment.braberix;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutException;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.heft.Mped400Connection;
import com.braberix.headstart.pc.local.LocalHeadstart;
import com.braberix.headstart.pc.simulator.MockHeadstart;
import com.braberix.util.HexFormat;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.controller.PosAppsProperties;

public class Braberix extends Thread implements DeviceStateListener, DeviceDiscoveryListener, SignatureVerifier,
        TimeoutHandler {

    static final Logger logger = Logger.getLogger(Braberix.class);

    /**
     * Set true by the completion and error callbacks and by the failure paths; only
     * simulatePayment sets it back to false.
     */
    public static Boolean PAYMENT_COMPLETE = false;

    public static String DEVICE_STATE = "posApps Pay Initialising ...";

    public static FinancialTransactionResult FINANCIAL_TRANSACTION_RESULT = null;

    HeadstartDeviceDiscovery discovery = null;

    /**
     * Real library instance used by initPayment and by device discovery; simulatePayment builds
     * its own mock instead.
     */
    Headstart headstart = LocalHeadstart.getInstance();

    DeviceDescriptor ped = null;

    HeadstartDeviceConnection headstartConnection = null;

    /**
     * Read once per instance, when its fields are initialised, and decoded from hex to bytes when
     * the connection is opened.
     */
    String sharedSecret = PosAppsProperties.getProperties().getProperty("BraberixSharedSecret");

    /**
     * Amount in major currency units: a positive value makes a sale, and zero or a negative value
     * makes a refund of its absolute value.
     */
    public static Double AMOUNT;

    private static final String UNICENTA_PROPERTIES = System.getProperty("user.home") + "/unicentaopos.properties";

    /**
     * Null when the properties file in the user's home directory could not be read, and passed as
     * is to sale and refund.
     */
    private String currencyCode = "";

    public Braberix() {

        currencyCode = getCurrencyCode();

        // Clears any result left in the shared static field by an earlier payment.
        setFinancialTransactionResult(null);

    }

    private String getCurrencyCode() {

        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(UNICENTA_PROPERTIES)) {
            properties.load(in);

            // Utilities maps the file's user.country value to a currency code; the method both
            // sets the field and returns it.
            currencyCode = Utilities.getBraberixCurrencyCode(properties.getProperty("user.country"));

        } catch (Exception ex) {
            System.err.println("Problem loading Unicenta properties file");
            System.err.println(ex);
            setDeviceState("Problem loading Unicenta properties file");
            currencyCode = null;
        }

        return currencyCode;
    }

    private Boolean isSimulated() {

        Boolean simulated = false;

        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(UNICENTA_PROPERTIES)) {
            properties.load(in);

            // A missing property gives false, so the real device path is the default.
            simulated = Boolean.valueOf(properties.getProperty("payment.testmode"));

        } catch (Exception ex) {
            System.err.println("Problem loading Unicenta properties file");
            System.err.println(ex);
        }

        return simulated;
    }

    /**
     * Converts major units to whole minor units: 12.5 formats as "12.50", parses to 12.50 and
     * times 100 gives 1250, while -3.2 gives -320; zero formats as ".00", which still parses to 0.
     */
    private int getBraberixValue(Double d) {

        DecimalFormat twoDForm = new DecimalFormat("#.00");

        String realValue = twoDForm.format(d);

        // Locales whose formatter writes a decimal comma, such as "12,50", would otherwise fail to
        // parse.
        realValue = realValue.replace(",", ".");

        Double braberixValue = Double.valueOf(realValue);

        braberixValue = braberixValue * 100;

        // Math.round absorbs the small error that multiplying a double by 100 can leave, before
        // the long is narrowed to int.
        return (int) Math.round(braberixValue);

    }

    public void initPayment() {

        try {

            // getPed runs discovery first, and the hex-encoded secret from the properties is
            // decoded to bytes for the connection.
            headstartConnection = headstart.openDeviceConnection(getPed(), "EFT", HexFormat.hexToBytes(sharedSecret));

            headstartConnection.connect();

            logger.debug("Connected ? " + headstartConnection.getState() + "=" + Mped400Connection.STATE_CONNECTED);

            System.out.println("Connected ? " + headstartConnection.getState() + "=" + Mped400Connection.STATE_CONNECTED);

            // A null AMOUNT makes the formatter throw, which lands in the catch below.
            int paymentAmount = getBraberixValue(AMOUNT);

            // Zero takes the refund branch, so only strictly positive amounts are sold.
            if (paymentAmount > 0) {
                // This object is passed for two of the callback parameters, and
                // onTransactionCompleted also writes the result field.
                FINANCIAL_TRANSACTION_RESULT = headstartConnection.sale(paymentAmount, currencyCode, true, this, this,
                        null);
            } else {
                paymentAmount = Math.abs(paymentAmount);
                FINANCIAL_TRANSACTION_RESULT = headstartConnection.refund(paymentAmount, currencyCode, true, this, this,
                        null);
            }

            logger.debug("Braberix result " + FINANCIAL_TRANSACTION_RESULT.toString());

            System.out.println("Braberix result: " + FINANCIAL_TRANSACTION_RESULT.toString());

        } catch (Exception ex) {

            // On failure the result is cleared, a retry message is shown and PAYMENT_COMPLETE is
            // set, so the flag marks the end of the attempt.
            setFinancialTransactionResult(null);

            System.out.println("initPayment Exception :\n" + ex);

            setDeviceState("Error completing payment - please try again ...");

            setPaymentComplete(Boolean.TRUE);

        } finally {

            // Disconnects on both paths whenever a connection object exists.
            if (null != headstartConnection) {

                headstartConnection.disconnect();

            }

        }

    }

    /**
     * Returns the first discovered device whose name equals the BraberixPed property, or null if
     * none matches or discovery fails; ped is left holding the last descriptor examined.
     */
    private DeviceDescriptor getPed() {

        try {

            discovery = headstart.getDeviceDiscovery("BT");

            Vector results = discovery.discoverDevices(this, false);

            for (Iterator<DeviceDescriptor> i = results.iterator(); i.hasNext();) {

                ped = i.next();

                if (ped.getName().equals(PosAppsProperties.getProperties().getProperty("BraberixPed"))) {

                    return ped;

                }

            }

        } catch (Exception e) {

            // A discovery failure sets the completion flag and an on-screen message before null is
            // returned.
            setPaymentComplete(Boolean.TRUE);

            logger.debug("BrabeRix Exception !! ");

            setDeviceState("Not able to connect - is the terminal on?");

            e.printStackTrace();

        }

        return null;

    }

    /**
     * On the Mac platform the list holds a single message entry; elsewhere it holds a prompt entry
     * followed by each discovered device name, so its first entry is never a device. On error it
     * keeps whatever had been added so far.
     */
    public List<String> getBlueToothDevices() {

        List<String> blueToothDevices = new ArrayList<String>();

        if (System.getProperty("os.name").equals("Mac OS X")) {

            blueToothDevices.add("Mac OS X not supported yet");

        } else {

            blueToothDevices.add("Select Payment Device");

            try {

                discovery = headstart.getDeviceDiscovery("BT");

                Collection results = discovery.discoverDevices(this, false);

                for (Iterator i = results.iterator(); i.hasNext();) {

                    ped = (DeviceDescriptor) i.next();

                    blueToothDevices.add(ped.getName());

                }

            } catch (Exception e) {

                logger.debug("BrabeRix Exception !! ");

                e.printStackTrace();

                setDeviceState("Error getting Bluetooth device - make sure device is on");

            }

        }

        return blueToothDevices;

    }

    /**
     * Uses a local mock connection that shadows the fields and always sells a fixed 100000 minor
     * units whatever AMOUNT is; here this object fills all three callback parameters.
     */
    public void simulatePayment() {

        setPaymentComplete(Boolean.FALSE);

        MockHeadstart headstart = new MockHeadstart();
        HeadstartDeviceConnection headstartConnection = null;
        try {
            headstartConnection = headstart.openDeviceConnection("BT", "btspp://device1", "EFT", null);

            headstartConnection.connect();

            FINANCIAL_TRANSACTION_RESULT = headstartConnection.sale(100000, currencyCode, true, this, this, this);

            System.out.println("##### Results from transaction ######");

            System.out.println(FINANCIAL_TRANSACTION_RESULT.customerReceipt);
            System.out.println(FINANCIAL_TRANSACTION_RESULT.toString());

        } catch (HeadstartOperationException e) {
            // Only HeadstartOperationException is caught here; a successful mock sale relies on
            // onTransactionCompleted to set the flag.
            setPaymentComplete(Boolean.TRUE);

            e.printStackTrace();

        } finally {
            if (null != headstartConnection) {
                headstartConnection.disconnect();
            }
        }

    }

    @Override
    public void run() {

        // The test-mode property is read on each run, so a change to it takes effect the next time
        // a thread starts.
        if (isSimulated()) {

            simulatePayment();

        } else {

            initPayment();

        }

        logger.debug("THread is alive : " + this.isAlive());

    }

    @Override
    public void onDeviceState(HeadstartDeviceConnection hdc, DeviceState ds) {

        logger.debug("onDeviceState Event ");
        logger.debug(hdc);
        logger.debug(ds.toString());

        // Mirrors the terminal's status text into the shared DEVICE_STATE.
        setDeviceState(ds.getStatusMessage());

    }

    @Override
    public void onTransactionCompleted(HeadstartDeviceConnection hdc, FinancialTransactionResult ftr) {

        logger.debug("onTransactionCompleted EVent ");
        logger.debug(hdc);
        logger.debug(ftr);

        System.out.println("onTransactionCompleted EVent fired");
        // The result is stored before PAYMENT_COMPLETE turns true, so a reader that sees the flag
        // also finds the result in place.
        setFinancialTransactionResult(ftr);

        System.out.println("Financial status : " + ftr.financialStatus);

        System.out.println("Tansaction status : " + ftr.transactionStatus);

        setPaymentComplete(Boolean.TRUE);

        setDeviceState(ftr.financialStatus);

    }

    @Override
    public void onTransactionError(HeadstartDeviceConnection hdc, Throwable error) {

        // Ends the payment without touching FINANCIAL_TRANSACTION_RESULT, so it keeps whatever
        // value it already had.
        setDeviceState("Error with transaction \n\r" + error.getMessage());

        setPaymentComplete(Boolean.TRUE);

        System.out.println("onTransactionError event");

        logger.debug("onTransactionError EVent ");
        logger.debug(hdc);
        logger.debug(error);

    }

    @Override
    public void onDeviceFound(HeadstartDeviceDiscovery hdd, DeviceDescriptor dd) {

        // Both discovery callbacks only update the status text and log.
        setDeviceState("Device Found.");

        logger.debug("Device Found  !! ");

    }

    @Override
    public void onDiscoveryCompleted(HeadstartDeviceDiscovery hdd, Vector devices) {

        setDeviceState("Discovery Complete");

        logger.debug("Discovery Complete  !! ");

    }

    @Override
    public void verifySignature(HeadstartDeviceConnection hdc, String signature) throws SignatureVerificationException {

        logger.debug("verifySignature ");

    }

    @Override
    public void verifySignature(HeadstartDeviceConnection hdc, String signature, int index)
            throws SignatureVerificationException {

        logger.debug("verifySignature !! ");

    }

    @Override
    public boolean handleTimeout(TimeoutException te) {

        // Shows the timeout as the device text and returns true, without setting PAYMENT_COMPLETE.
        setDeviceState("Transaction timed out \n\r" + te);

        logger.debug("TimeoutException  !! ");

        System.out.println("handleTimeout event");

        return true;

    }

    /**
     * Static accessors over the shared fields, so any code can read or set them without an
     * instance.
     */
    public static Boolean getPaymentComplete() {
        return PAYMENT_COMPLETE;
    }

    public static void setPaymentComplete(Boolean paymentComplete) {
        PAYMENT_COMPLETE = paymentComplete;
    }

    public static String getDeviceState() {
        return DEVICE_STATE;
    }

    public static void setDeviceState(String deviceState) {
        DEVICE_STATE = deviceState;
    }

    public static FinancialTransactionResult getFinancialTransactionResult() {
        return FINANCIAL_TRANSACTION_RESULT;
    }

    public static void setFinancialTransactionResult(FinancialTransactionResult financialTransactionResult) {
        FINANCIAL_TRANSACTION_RESULT = financialTransactionResult;
    }

    public static Double getAMOUNT() {
        return AMOUNT;
    }

    public static void setAMOUNT(Double aMOUNT) {
        AMOUNT = aMOUNT;
    }

}
