/*
 * STAND-IN for a purchase made through Google Play's billing service (see IabHelper): the product
 * and the time of purchase.
 */
package ch.solvitra.android.iab.util;

public class Purchase {

    private final String sku;
    private final long purchaseTime;

    public Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase [sku=" + sku + ", purchaseTime=" + purchaseTime + "]";
    }
}
