// Stand-in for Chrome 153's download message (the download banner), obfuscated as sa8 (Chrome is a
// host program, not rebuilt here).
import org.chromium.components.offline_items_collection.OfflineItem;

import java.util.ArrayList;
import java.util.List;

public class sa8 {
    /**
     * The items whose banner was shown.
     */
    public final List<OfflineItem> a = new ArrayList<>();

    /**
     * Shows the banner for an item.
     */
    public void i(OfflineItem item) {
        a.add(item);
    }

    /**
     * Updates the banner when an item changes, such as when it completes.
     */
    public void d(OfflineItem item) {
        int index = a.indexOf(item);
        if (index >= 0) a.set(index, item);
    }
}
