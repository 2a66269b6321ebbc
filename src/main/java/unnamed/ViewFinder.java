package unnamed;

import android.view.View;

public final class ViewFinder {

    private ViewFinder() {
    }

    public static <T extends View> T find(View root, int id) {
        return root.findViewById(id);
    }
}
