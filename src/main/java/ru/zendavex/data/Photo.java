package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

/**
 * One photo of an album. mUrl carries the "@" size marker that the screens replace.
 */
@SuppressWarnings("serial")
@Table(name = "photo", id = "_id")
public class Photo extends Model implements Serializable {
    @Column(name = "id")
    public int id;
    @Column(name = "mUrl")
    public String mUrl;
    @Column(name = "name")
    public String name;
    @Column(name = "state")
    public int state;
    @Column(name = "intim")
    public int intim;
    @Column(name = "album", onDelete = Column.ForeignKeyAction.CASCADE)
    public Album album;

    public boolean outDated = false;

    public Photo() {
    }

    /**
     * Reads a photo object of the server: {"id", "url", "name", "state", "intim"}.
     */
    public Photo(JSONObject json) {
        init(json);
    }

    void init(JSONObject json) {
        id = json.optInt("id");
        mUrl = json.optString("url", "");
        name = json.optString("name", "");
        state = json.optInt("state");
        intim = json.optInt("intim");
        outDated = false;
    }

    /**
     * The big variant, named the same way as AbstractUser.getBigAvatar.
     */
    public String getImage640x480() {
        if (mUrl != null && mUrl.contains("@")) {
            return LPApplication.replaceFromEnd(mUrl, "@", "b_");
        }
        return mUrl;
    }
}
