/*
 * Creates a customer through CustomerDaoJDBC with a random UUID as id and in the email, then reads
 * it back by id and by email and expects null for an unknown id. It counts the database user's
 * server connections before and after, so a DAO connection left open would raise the count.
 * Connection details come from AppContext, which TestRun fills from the environment.
 */
package uk.co.gallenix.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.openbravo.pos.customers.CustomerInfoExt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestRun;
import uk.co.gallenix.common.AppContext;

class CustomerDaoJDBCTest {

    @Test
    void customerAddedOnTheTillIsFoundByIdAndEmailAndNoConnectionStaysOpen() throws Exception {
        TestRun.settings("secret");
        // Taken after the settings are written and before any DAO call, so only this test's DAO
        // work can change the count.
        long open = openConnections();
        String id = UUID.randomUUID().toString();
        CustomerInfoExt customer = new CustomerInfoExt(id);
        customer.setFirstname("Ann");
        customer.setLastname("Lee");
        customer.setEmail(id + "@example.com");
        CustomerDaoJDBC dao = new CustomerDaoJDBC();
        assertTrue(dao.createCustomer(customer));
        assertEquals("Lee", dao.getCustomerById(id).getLastname());
        assertEquals(id, dao.getCustomerByEmail(id + "@example.com").getId());
        assertNull(dao.getCustomerById("no-" + id));
        assertEquals(open, openConnections());
    }

    long openConnections() throws Exception {
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
             ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = SUBSTRING_INDEX(CURRENT_USER(), '@', 1)")) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
