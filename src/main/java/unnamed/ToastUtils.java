package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from a string resource.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
