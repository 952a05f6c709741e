// Stands in for uniCenta oPOS (the host program): its customer record, as far as posApps uses it.
package com.openbravo.pos.customers;

public class CustomerInfoExt {

    private final String id;
    private String firstname;
    private String lastname;
    private String email;

    public CustomerInfoExt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
