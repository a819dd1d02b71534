/*
 * An address and its country code; Gson fills ip from the JSON key query through SerializedName.
 */
package WebService.ip;

import com.google.gson.annotations.SerializedName;

public class IpInfo {
    @SerializedName("query")
    public String ip;
    public String countryCode;

    public IpInfo(String ip, String countryCode) {
        this.ip = ip;
        this.countryCode = countryCode;
    }
}
