/*
 * Stores and reads rows of a customers table over plain JDBC, with the URL and credentials taken
 * from AppContext's static fields. Every public method follows the same cycle: open a fresh
 * connection through DriverManager, prepare one parameterised statement into pstmt, run it, then
 * close the connection in a finally block through closeConnection. The write methods return false
 * only when an SQLException is thrown and true otherwise, and the lookups return a CustomerInfoExt
 * or null. Both conn and pstmt are instance fields that each call overwrites, so they only hold
 * state for the call in progress.
 */
package uk.co.gallenix.customer;

import com.openbravo.pos.customers.CustomerInfoExt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.log4j.Logger;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.domain.Customer;

public class CustomerDaoJDBC implements CustomerDao {

    static final Logger logger = Logger.getLogger(CustomerDaoJDBC.class);

    /**
     * Holds the statement of the latest call, and each method replaces it before binding
     * parameters.
     */
    PreparedStatement pstmt;
    /**
     * Connection of the current call, which closeConnection closes; after that it still points at
     * the closed connection until the next call reassigns it.
     */
    private Connection conn = null;

    /**
     * Create customer record using unicentaOpos as primary source
     */
    @Override
    public boolean createCustomer(CustomerInfoExt customer) {

        try {

            this.conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);

            this.pstmt = this.conn
                    .prepareStatement("INSERT INTO customers(ID,FIRSTNAME,LASTNAME,EMAIL,NAME,SEARCHKEY) VALUES (?,?,?,?,?,?);");

            // The ID is taken from the passed object as is, so if the table rejects it the
            // SQLException leads to a false return.
            this.pstmt.setString(1, customer.getId());
            this.pstmt.setString(2, customer.getFirstname());
            this.pstmt.setString(3, customer.getLastname());
            this.pstmt.setString(4, customer.getEmail());
            // NAME is first name, a space, then last name, so "Ann" and "Lee" give "Ann Lee"; a
            // null part is concatenated as the text "null".
            this.pstmt.setString(5, customer.getFirstname() + " " + customer.getLastname());
            this.pstmt.setString(6, customer.getEmail());

            // The affected-row count is ignored, so true below means no exception was thrown, not
            // that a row count was checked.
            this.pstmt.executeUpdate();

        } catch (SQLException ex) {

            System.err.println("createCustomer exception: " + ex);

            return false;

        } finally {

            // Runs on both the success and the failure path, so the connection is released before
            // either return value leaves the method.
            closeConnection();

        }

        return true;

    }

    /**
     * Create customer record using posApps as primary source
     */
    @Override
    public boolean createCustomer(Customer customer) {

        try {

            this.conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);

            this.pstmt = this.conn
                    .prepareStatement("INSERT INTO customers(ID, FIRSTNAME, LASTNAME, EMAIL, NAME, SEARCHKEY) VALUES (?,?,?,?,?,?);");

            // Unlike the overload above, the key is a new random UUID string, and it is not handed
            // back to the caller or stored on the Customer object.
            this.pstmt.setString(1, UUID.randomUUID().toString());
            this.pstmt.setString(2, customer.getFirstName());
            this.pstmt.setString(3, customer.getLastName());
            this.pstmt.setString(4, customer.getEmailAddress());
            this.pstmt.setString(5, customer.getFirstName() + " " + customer.getLastName());
            this.pstmt.setString(6, customer.getEmailAddress());

            this.pstmt.executeUpdate();

        } catch (SQLException ex) {

            System.err.println("createCustomer exception: " + ex);

            return false;

        } finally {

            closeConnection();

        }

        return true;

    }

    @Override
    public boolean updateCustomer(Customer customer) {

        try {

            this.conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);

            // Rows are matched by EMAIL and only the two name columns change, so NAME and
            // SEARCHKEY keep their old values; every row with that email is updated.
            this.pstmt = this.conn.prepareStatement("UPDATE customers SET FIRSTNAME = ?, LASTNAME = ? WHERE EMAIL = ? ;");

            this.pstmt.setString(1, customer.getFirstName());
            this.pstmt.setString(2, customer.getLastName());
            this.pstmt.setString(3, customer.getEmailAddress());

            // Zero matching rows still ends in a true return.
            this.pstmt.executeUpdate();

        } catch (SQLException ex) {

            System.err.println("updateCustomer exception: " + ex);

            return false;

        } finally {

            closeConnection();

        }

        return true;

    }

    @Override
    public boolean deleteCustomer(String email) {

        try {

            this.conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);

            // Removes every row whose EMAIL equals the argument, and no match still returns true.
            this.pstmt = this.conn.prepareStatement("DELETE FROM customers WHERE EMAIL = ? ;");

            this.pstmt.setString(1, email);

            this.pstmt.executeUpdate();

        } catch (SQLException ex) {

            System.err.println("deleteCustomer exception: " + ex);

            return false;

        } finally {

            closeConnection();

        }

        return true;

    }

    @Override
    public CustomerInfoExt getCustomerById(String id) {

        // Stays null both when no row matches and when an SQLException is caught, so callers
        // cannot tell the two apart.
        CustomerInfoExt customer = null;

        try {

            this.conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);

            this.pstmt = this.conn.prepareStatement("SELECT * FROM customers WHERE ID = ?");

            this.pstmt.setString(1, id);

            ResultSet rs = this.pstmt.executeQuery();

            // If several rows match, each new object replaces the previous one and the last row
            // read is returned.
            while (rs.next()) {

                customer = new CustomerInfoExt(rs.getString("ID"));

                customer.setFirstname(rs.getString("FIRSTNAME"));

                customer.setLastname(rs.getString("LASTNAME"));

                customer.setEmail(rs.getString("EMAIL"));

            }

        } catch (SQLException ex) {

            System.err.println("getCustomerById exception: " + ex);

        } finally {

            closeConnection();

        }

        return customer;

    }

    @Override
    public CustomerInfoExt getCustomerByEmail(String email) {

        CustomerInfoExt customer = null;

        try {

            this.conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);

            this.pstmt = this.conn.prepareStatement("SELECT * FROM customers WHERE email = ?");

            this.pstmt.setString(1, email);

            ResultSet rs = this.pstmt.executeQuery();

            // As in getCustomerById, the last matching row read is the one returned.
            while (rs.next()) {

                customer = new CustomerInfoExt(rs.getString("ID"));

                customer.setFirstname(rs.getString("FIRSTNAME"));

                customer.setLastname(rs.getString("LASTNAME"));

                customer.setEmail(rs.getString("EMAIL"));

            }

        } catch (SQLException ex) {

            System.err.println("getCustomerByEmail exception: " + ex);

        } finally {

            closeConnection();

        }

        return customer;

    }

    private void closeConnection() {

        try {

            // The null check covers a call made before any connection was opened; closing an
            // already closed connection is a no-op under JDBC.
            if (this.conn != null) this.conn.close();

        } catch (SQLException ex) {

            System.err.println("closeConnection exception: " + ex);

        }

    }

}
