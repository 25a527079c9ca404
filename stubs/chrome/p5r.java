// Stand-in for Chrome 153's tab model selector, obfuscated as p5r (Chrome is a host program, not
// rebuilt here): the regular and the incognito tab model.
import org.chromium.chrome.browser.tabmodel.TabModelJniBridge;

public class p5r {
    private final TabModelJniBridge a;
    private final TabModelJniBridge b;

    public p5r(TabModelJniBridge regular, TabModelJniBridge incognito) {
        a = regular;
        b = incognito;
    }

    public TabModelJniBridge k(boolean incognito) {
        return incognito ? b : a;
    }
}
