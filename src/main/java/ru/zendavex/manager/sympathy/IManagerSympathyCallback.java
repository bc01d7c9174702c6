package ru.zendavex.manager.sympathy;

import ru.zendavex.data.LPResponse;

/**
 * Result of a like vote, called on the UI thread.
 */
public interface IManagerSympathyCallback {

    /**
     * @param likeNum my vote for the user as it now stands (OtherUser.LIKE_*)
     */
    void onFinish(String likeNum);

    void onException(LPResponse response);
}
