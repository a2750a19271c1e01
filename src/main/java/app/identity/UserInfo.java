/*
 * Holds the user details that become the distinguished name of a new identity's certificate.
 * Objects come from fromJson, which fills every field from JSON, or from the shared getInstance
 * object, whose fields stay null because nothing shown here sets them.
 */
package app.identity;

import org.json.JSONException;
import org.json.JSONObject;

/** Maintain apps users information.
 */
public class UserInfo {
    private String userId;
    private String userName;
    /**
     * Appended after "Android-" in the certificate's organizational unit.
     */
    private String deviceId;
    /**
     * Read from JSON and used as the certificate's organization.
     */
    private String accountCode;
    private String userEmail;
    /**
     * Put into the distinguished name under a dotted OID attribute.
     */
    private String userMobile;
    /**
     * Shared object created lazily by getInstance.
     */
    private static UserInfo instance;

    /**
     * @return shared UserInfo instance.
     */
    public static UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }
    public UserInfo() { }

    /**
     * Reads user information from JSON.
     * @return a new UserInfo, or null if a field is missing.
     */
    public UserInfo fromJson(JSONObject json) {
        // Fills a fresh object, not this one, so fromJson leaves the caller unchanged; the first
        // missing key aborts and returns null.
        UserInfo result = new UserInfo();
        try {
            result.deviceId = json.getString("device_id");
            result.accountCode = json.getString("justpay_code");
            // The "platform" key must be present, but its value is discarded.
            json.getString("platform");
            result.userId = json.getString("user_id");
            result.userName = json.getString("user_name");
            result.userEmail = json.getString("user_email");
            result.userMobile = json.getString("user_mobile");
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @return Device ID of the android device.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return Email ID of the android user.
     */
    public String getUserEmail() {
        return userEmail;
    }

    /**
     * @return account code.
     */
    public String getAccountCode() {
        return accountCode;
    }

    /**
     * @return user mobile ID.
     */
    public String getUserMobile() {
        return userMobile;
    }

    /**
     * @return user name.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return user ID.
     */
    public String getUserId() {
        return userId;
    }
}
