/*
 * Customers can be created from either CustomerInfoExt or Customer. Lookups by id or email return
 * CustomerInfoExt, changes report success as a boolean, and deletion is keyed by email.
 */
package uk.co.gallenix.customer;

import com.openbravo.pos.customers.CustomerInfoExt;

import uk.co.gallenix.domain.Customer;

public interface CustomerDao {

    boolean createCustomer(CustomerInfoExt customer);

    boolean createCustomer(Customer customer);

    boolean updateCustomer(Customer customer);

    boolean deleteCustomer(String email);

    CustomerInfoExt getCustomerById(String id);

    CustomerInfoExt getCustomerByEmail(String email);

}
