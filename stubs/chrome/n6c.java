// Stand-in for Chrome 153's homepage manager, obfuscated as n6c (Chrome is a host program, not
// rebuilt here).
import org.chromium.url.GURL;

public class n6c {
    private static final n6c a = new n6c();

    /**
     * The user's homepage, or null for the new tab page.
     */
    public String c;

    public static n6c d() {
        return a;
    }

    /**
     * Whether the homepage is the new tab page.
     */
    public boolean g() {
        return c == null;
    }

    public GURL b(boolean a, boolean b) {
        return new GURL(c == null ? "chrome-native://newtab/" : c);
    }
}
