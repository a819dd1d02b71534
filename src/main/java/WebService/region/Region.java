/*
 * One region as the regions endpoint lists it: id, address, image, name and load.
 */
package WebService.region;

public class Region {
    public int id;
    public String ip;
    public String image;
    public String name;
    public int load;
}
