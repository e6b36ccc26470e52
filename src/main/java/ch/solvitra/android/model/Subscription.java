/*
 * Decides whether a subscription is active from its expiry date string.
 */
package ch.solvitra.android.model;

import ch.solvitra.android.view.DateUtils;

import org.joda.time.DateTime;

import roboguice.util.Ln;

/** An object representing a subscription, currently only holds the subscription expiry date. */
public class Subscription {

    private String subscriptionValidTo;

    public String getSubscriptionValidTo() {
        return subscriptionValidTo;
    }

    public void setSubscriptionValidTo(String subscriptionValidTo) {
        this.subscriptionValidTo = subscriptionValidTo;
    }

    public boolean isValidNow() {
        // A missing or unparsable date counts as not valid, and the unparsable case is logged as
        // an error; otherwise validity ends at the parsed instant, since isAfterNow requires a
        // time strictly later than now.
        if (subscriptionValidTo == null) {
            return false;
        }
        DateTime dt = DateUtils.yyyyMMDDToDateTime(subscriptionValidTo);
        if (dt == null) {
            Ln.e("Failed to parse date '" + subscriptionValidTo + "', assuming invalid");
            return false;
        }else {
            return dt.isAfterNow();
        }
    }

}
