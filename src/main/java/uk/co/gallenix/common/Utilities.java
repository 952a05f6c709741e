package uk.co.gallenix.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Currency;
import java.util.Locale;

public class Utilities {

    /**
     * Decodes the posApps password as stored (base64) in the posApps properties file
     */
    public static String decrypt(String value) {

        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);

    }

    /**
     * ISO 4217 numeric currency code of the country, as four digits (GB -> 0826)
     */
    public static String getBraberixCurrencyCode(String country) {

        return String.format("%04d", Currency.getInstance(new Locale("", country)).getNumericCode());

    }

}
