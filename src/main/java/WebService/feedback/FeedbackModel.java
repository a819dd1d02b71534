/*
 * Feedback a user sends, with the device, Android version and device id it came from, a float
 * rating, the message and a reply email; the constructor sets each field.
 */
package WebService.feedback;

public class FeedbackModel {
    public int id;
    public String device;
    public String androidVersion;
    public String deviceId;
    public float rating;
    public String message;
    public String email;

    public FeedbackModel(int id, String device, String androidVersion, String deviceId, float rating, String message, String email) {
        this.id = id;
        this.device = device;
        this.androidVersion = androidVersion;
        this.deviceId = deviceId;
        this.rating = rating;
        this.message = message;
        this.email = email;
    }
}
