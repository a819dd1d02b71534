/*
 * Receives a Profile once it has loaded.
 */
package callbacks;

public interface ProfileCallback {
    void onProfileLoaded(WebService.profile.Profile profile);
}
