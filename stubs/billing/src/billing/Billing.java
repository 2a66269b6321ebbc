// Stands in for the platform store's in-app billing (its payment sheet and the store's purchase record), which is
// not rebuilt here. It takes no payment: purchase() answers UNPAID unless a test's own call to setPaid() has marked
// the item as paid. It charges nobody and checks nothing.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class Billing {

    public enum Result { PAID, UNPAID }

    public interface Callback {
        void onPurchaseResult(String itemId, Result result);
    }

    private static final Set<String> paidItems = new HashSet<>();

    private Billing() {
    }

    /** For tests: the item counts as paid (or not) at the next purchases. */
    public static synchronized void setPaid(String itemId, boolean paid) {
        if (paid) {
            paidItems.add(itemId);
        } else {
            paidItems.remove(itemId);
        }
    }

    public static synchronized void clear() {
        paidItems.clear();
    }

    private static synchronized boolean isPaid(String itemId) {
        return paidItems.contains(itemId);
    }

    /** Opens the purchase of the item; the result comes on the main thread. */
    public static void purchase(Activity activity, String itemId, Callback callback) {
        // The activity is ignored here and no payment sheet opens; the answer depends only on
        // setPaid.
        final Result result = isPaid(itemId) ? Result.PAID : Result.UNPAID;
        new Handler(Looper.getMainLooper()).post(() -> callback.onPurchaseResult(itemId, result));
    }
}
