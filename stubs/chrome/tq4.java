// Stand-in for Chrome 153's tab creator, obfuscated as tq4 (Chrome is a host program, not rebuilt
// here): opens a tab for load parameters in its tab model.
import org.chromium.chrome.browser.tab.Tab;
import org.chromium.chrome.browser.tabmodel.TabModelJniBridge;
import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.url.GURL;

public class tq4 {
    private final TabModelJniBridge a;

    public tq4(TabModelJniBridge model) {
        a = model;
    }

    public Tab m(LoadUrlParams params) {
        return a.openNewTab(null, new GURL(params.a));
    }
}
