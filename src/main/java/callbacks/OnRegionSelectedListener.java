/*
 * Receives the Region the user picked.
 */
package callbacks;

public interface OnRegionSelectedListener {
    void onRegionSelected(WebService.region.Region region);
}
