/*
 * Every getter reloads the file from disk, so edits apply on the next call. A missing or
 * unreadable file gives empty properties, and then every getter returns null.
 */
package uk.co.gallenix.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The posApps settings file
 */
public class PosAppsProperties {

    /**
     * Not final, so assigning it redirects every later read and isPresent check.
     */
    public static String FILE_NAME = System.getProperty("user.home") + "/posapps.properties";

    public static Properties getProperties() {

        Properties properties = new Properties();

        // try-with-resources closes the stream even when load fails.
        try (FileInputStream in = new FileInputStream(FILE_NAME)) {

            properties.load(in);

        } catch (IOException ex) {

            // no settings file yet: empty properties

        }

        return properties;

    }

    /**
     * Checks existence only, so a file that exists but cannot be read still yields empty
     * properties.
     */
    public static Boolean isPresent() {
        return new File(FILE_NAME).exists();
    }

    public static String getUserName() {
        return getProperties().getProperty("username");
    }

    public static String getPassword() {
        // Stored as base64; CustomerServiceOutbound decodes it with Utilities.decrypt before use.
        return getProperties().getProperty("password");
    }

    public static String getCustomerApiEndpoint() {
        return getProperties().getProperty("customer-api-endpoint");
    }

    public static String getPaymentTerminalAddress() {
        return getProperties().getProperty("vt-payment-terminal-address");
    }

    public static String getAuthKey() {
        return getProperties().getProperty("vt-auth-key");
    }

    public static String getRegisterId() {
        return getProperties().getProperty("vt-register-id");
    }

    public static String getPsPaymentTerminalAddress() {
        return getProperties().getProperty("ps-payment-terminal-address");
    }

    public static String getPsAuthKey() {
        return getProperties().getProperty("ps-auth-key");
    }

    public static String getPsRegisterId() {
        return getProperties().getProperty("ps-register-id");
    }

}
