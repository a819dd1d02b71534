/*
 * Holds the selected server's address, display name and image as public fields.
 */
package WebService;

public class SelectedServer {
    public String ip;
    public String name;
    public String img;

    public SelectedServer(String ip, String name, String img) {
        this.ip = ip;
        this.name = name;
        this.img = img;
    }
}
