// Stand-in for Chrome 153's message dispatcher, obfuscated as bjg (Chrome is a host program, not
// rebuilt here): the messages on screen.
import org.chromium.ui.modelutil.PropertyModel;

import java.util.ArrayList;
import java.util.List;

public class bjg {
    public final List<PropertyModel> a = new ArrayList<>();

    /**
     * Enqueues a message.
     */
    public void c(PropertyModel message) {
        a.add(message);
    }

    /**
     * Dismisses a message.
     */
    public void b(PropertyModel message) {
        a.remove(message);
    }
}
