/*
 * Checks Subscription.isValidNow against valid-to strings in the yyyyMMdd form DateUtils produces;
 * validNow builds a fresh Subscription for each case.
 */
package ch.solvitra.android.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.solvitra.android.view.DateUtils;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private static boolean validNow(String validTo) {
        Subscription subscription = new Subscription();
        subscription.setSubscriptionValidTo(validTo);
        return subscription.isValidNow();
    }

    @Test
    public void validOnlyWhileTheDateLiesAhead() {
        assertTrue(validNow(DateUtils.timestampMillisToYYYYMMDD(DateTime.now().plusDays(2).getMillis())));
        // Today's own date already counts as not valid, so the date must lie strictly ahead; null
        // and unparsable text count as not valid either.
        assertFalse(validNow(DateUtils.timestampMillisToYYYYMMDD(DateTime.now().getMillis())));
        assertFalse(validNow("20240131"));
        assertFalse(validNow(null));
        assertFalse(validNow("soon"));
    }
}
