// Stand-in for the OpenConnect engine's fragment cache: nothing to set up here.
package cisco.ciscotype.core;

public class FragCache {

    private FragCache() {
    }

    public static void init() {
    }
}
