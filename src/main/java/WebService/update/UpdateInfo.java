/*
 * The update reply: the version code as text, a forceUpdate integer, the changes and a download
 * link.
 */
package WebService.update;

public class UpdateInfo {
    public String versionCode;
    public int forceUpdate;
    public String changes;
    public String downloadUrl;
}
