package ru.zendavex.data;

import org.json.JSONObject;

import ru.zendavex.data.user.OtherUser;

/**
 * One entry of the friend feed: what happened (type, Constants.FRIEND_FEED_*), with whom and when.
 */
public class FriendFeed {
    public int type;
    public OtherUser otherUser;
    public long time;               // seconds
    public int meetingId;
    public boolean isMeetingOwner;
    public int character = -1;      // meeting type, -1 = none

    /**
     * Reads a feed entry of the server: {"type", "time", "prof": {profile}, "meeting_id",
     * "meeting_owner", "character"}.
     */
    public FriendFeed(JSONObject json) {
        type = json.optInt("type");
        time = json.optLong("time");
        meetingId = json.optInt("meeting_id");
        isMeetingOwner = json.optInt("meeting_owner") != 0;
        character = json.optInt("character", -1);
        otherUser = new OtherUser();
        JSONObject prof = json.optJSONObject("prof");
        if (prof != null) {
            otherUser.updateUserData(prof);
        }
    }
}
