package uk.co.gallenix.customer.inbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.gallenix.TestRun.*;

import com.google.gson.JsonParser;
import com.openbravo.pos.customers.CustomerInfoExt;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.customer.CustomerDaoJDBC;
import uk.co.gallenix.domain.Customer;

class CustomerServiceInboundTest {

    final String device = "till-" + UUID.randomUUID();
    final CustomerDaoJDBC dao = new CustomerDaoJDBC();

    String existing(String first) {
        String email = UUID.randomUUID() + "@example.com";
        // The email doubles as the customer id, so the id is unique for each call.
        CustomerInfoExt customer = new CustomerInfoExt(email);
        customer.setFirstname(first);
        customer.setLastname("Old");
        customer.setEmail(email);
        dao.createCustomer(customer);
        return email;
    }

    /**
     * Builds one update as JSON: names, email, and a single device entry with this test's device
     * and the given event.
     */
    String update(String email, String first, String event) {
        return "{\"firstName\":\"" + first + "\",\"lastName\":\"New\",\"emailAddress\":\"" + email
                + "\",\"devices\":[{\"name\":\"" + device + "\",\"event\":\"" + event + "\"}]}";
    }

    @Test
    void updatesForTheDeviceAreAppliedReportedAndNotSentAgain() throws Exception {
        settings("secret");
        String created = UUID.randomUUID() + "@example.com", updated = existing("Bo"), deleted = existing("Cy");
        SERVICE.store.addAll(JsonParser.parseString("[" + update(created, "Al", "created") + "," + update(updated, "Bob", "updated")
                + "," + update(deleted, "Cy", "deleted") + "]").getAsJsonArray());
        CustomerServiceInbound inbound = new CustomerServiceInbound(device);
        Thread loop = new Thread(inbound);
        loop.setDaemon(true);
        loop.start();
        await(() -> SERVICE.statuses.stream().filter(status -> status.get("api").getAsString().equals(device)).count() == 3);
        // The loop ends when the stop field is set to the service's own stop value.
        inbound.setStop(inbound.getSTOP_SIGNAL());
        assertEquals("Al", dao.getCustomerByEmail(created).getFirstname());
        assertEquals("New", dao.getCustomerByEmail(updated).getLastname());
        assertNull(dao.getCustomerByEmail(deleted));
        // An empty list after the run shows that updates already reported are not sent to this
        // device again.
        assertEquals(List.of(), inbound.getCustomerUpdates(device));
    }

    @Test
    void refusedRequestGivesAnEmptyCustomerAndTheLoopGoesOn() throws Exception {
        settings("wrong");
        CustomerServiceInbound inbound = new CustomerServiceInbound(device);
        // With the wrong password the request is refused, and the result is a list holding one
        // Customer equal to a new empty one, not an exception.
        assertEquals(List.of(new Customer()), inbound.getCustomerUpdates(device));
        Thread loop = new Thread(inbound);
        loop.setDaemon(true);
        loop.start();
        Thread.sleep(1000);
        // The thread is still alive after a second, so the refusal did not end the loop.
        assertTrue(loop.isAlive());
        inbound.setStop(inbound.getSTOP_SIGNAL());
    }
}
