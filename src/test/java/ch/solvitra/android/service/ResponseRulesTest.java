/*
 * Plain JUnit without Robolectric: each response gets only a status code (and, for logins, a
 * valid-to string), and the derived flags are joined into one string so a failure shows every flag
 * of a case at once.
 */
package ch.solvitra.android.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The states that LoginResponse and DeviceInfoResponse derive from the status code. */
public class ResponseRulesTest {

    private static LoginResponse login(int statusCode, String validTo) {
        LoginResponse response = new LoginResponse();
        response.setStatusCode(statusCode);
        response.setSubscriptionValidTo(validTo);
        return response;
    }

    @Test
    public void loginStates() {
        LoginResponse valid = login(200, "20991231");
        assertEquals("[true, false, true]", "[" + valid.isLoginSuccessful() + ", " + valid.isSubscriptionExpired() + ", " + valid.hasSubscription() + "]");
        // Status 403 still counts as a successful login, with the subscription expired; the empty
        // valid-to string gives no subscription.
        LoginResponse expired = login(403, "");
        assertEquals("[true, true, false]", "[" + expired.isLoginSuccessful() + ", " + expired.isSubscriptionExpired() + ", " + expired.hasSubscription() + "]");
        // Status 401 refuses the login, and the other two flags then read false as well.
        LoginResponse refused = login(401, null);
        assertEquals("[false, false, false]", "[" + refused.isLoginSuccessful() + ", " + refused.isSubscriptionExpired() + ", " + refused.hasSubscription() + "]");
    }

    @Test
    public void deviceInfoStates() {
        int[] codes = { 200, 201, 500 };
        String states = "";
        for (int code : codes) {
            DeviceInfoResponse response = new DeviceInfoResponse();
            response.setStatusCode(code);
            states += response.isSuccessful() + "/" + response.isDeviceInfoChanged() + " ";
        }
        // 200 succeeds without change, 201 succeeds with changed device info, and 500 is neither.
        assertEquals("true/false true/true false/false ", states);
    }
}
