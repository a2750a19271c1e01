package app.callback;

import app.identity.UserInfo;

/**
 * Trigger events for user information response.
 */
public interface UserInfoListener {
    /**
     * Respond user information.
     * @param userInfo - user information object
     */
    void onUserInfo(UserInfo userInfo);

    /**
     * Failed to retrieve the user information.
     */
    void onFailure(int code, String message);
}
