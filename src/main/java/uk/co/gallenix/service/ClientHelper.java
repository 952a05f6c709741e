/*
 * Gives a new Jersey client with default configuration on each call.
 */
package uk.co.gallenix.service;

import com.sun.jersey.api.client.Client;

public class ClientHelper {

    public static Client createClient() {
        return Client.create();
    }

}
