package uk.co.gallenix.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.openbravo.pos.customers.CustomerInfoExt;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestRun;

class CustomerDaoJDBCTest {

    @Test
    void customerAddedOnTheTillIsFoundByIdAndEmail() throws Exception {
        TestRun.settings("secret");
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
    }
}
