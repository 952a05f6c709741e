/*
 * Plain bean for a subscription plan: id, name, advertising flag, email limit and count, and a
 * collection of BraberixSubscription entries. Each entry is itself a Subscription, so it can carry
 * entries of its own. toString renders the name and limit and then each entry's device fields.
 */
package uk.co.gallenix.domain;

import java.util.Collection;

public class Subscription {

    private Long id;

    private String name;

    private Boolean advertising;

    /**
     * Kept as a double although the setter takes int, so a limit of 500 reads back as 500.0.
     */
    private double maxEmails;

    private double emailsSent;

    private Collection<BraberixSubscription> subscriptions;

    public Subscription() {

    };

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public Boolean getAdvertising() {
        return this.advertising;
    }

    public void setAdvertising(Boolean advertising) {
        this.advertising = advertising;
    }

    public double getMaxEmails() {
        return this.maxEmails;
    }

    public void setMaxEmails(int maxEmails) {
        this.maxEmails = maxEmails;
    }

    public double getEmailsSent() {
        return this.emailsSent;
    }

    public void setEmailsSent(int emailsSent) {
        this.emailsSent = emailsSent;
    }

    public Collection<BraberixSubscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(Collection<BraberixSubscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public String toString() {

        // The result is the name, a newline, maxEmails, a newline, then each entry's BluetoothId,
        // SharedSecret and deviceAlias joined with no separators; a null field prints as "null".
        String toString = this.name + "\n";

        toString = toString + this.maxEmails + "\n";

        // A null collection just ends the text after the limit line.
        if (getSubscriptions() != null) {

            for (BraberixSubscription braberixSubscription : getSubscriptions()) {

                toString = toString + braberixSubscription.getBluetoothId();

                toString = toString + braberixSubscription.getSharedSecret();

                toString = toString + braberixSubscription.getDeviceAlias();

            }

        }

        return toString;

    }

}
