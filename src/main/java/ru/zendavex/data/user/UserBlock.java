package ru.zendavex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's values of one profile block ("me", "meet", ...), keyed by attribute name. A block
 * edited on a screen is marked changed until the profile is saved to the server.
 */
@SuppressWarnings("serial")
@Table(name = "user_block", id = "_id")
public class UserBlock extends Model implements Serializable {
    @Column(name = "name")
    public String name;
    @Column(name = "user")
    public User user;
    @Column(name = "otherUser")
    public OtherUser otherUser;

    public boolean outDated = false;
    private boolean changed = false;
    private boolean enable = true;
    private final Map<String, UserBlockAttr> attributes = new LinkedHashMap<>();

    public UserBlock() {
    }

    public UserBlock(String name) {
        this.name = name;
    }

    /**
     * null when the block has no value of that name.
     */
    public UserBlockAttr getAttribut(String name) {
        return attributes.get(name);
    }

    /**
     * The live map, not a copy.
     */
    public Map<String, UserBlockAttr> getAttributesMap() {
        return attributes;
    }

    public List<UserBlockAttr> getListAttr() {
        return new ArrayList<>(attributes.values());
    }

    /**
     * Adds the value; when the block already holds one of that name, that one (and its database
     * row) takes the new value instead.
     */
    public void put(UserBlockAttr attr) {
        UserBlockAttr old = attributes.get(attr.name);
        if (old != null && old != attr) {
            old.setValue(attr.getValue());
        } else {
            attributes.put(attr.name, attr);
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Loads the block's values from the database.
     */
    public void initORMData() {
        List<UserBlockAttr> stored = new Select().from(UserBlockAttr.class).where("userBlock = ?", getId()).execute();
        attributes.clear();
        for (UserBlockAttr attr : stored) {
            attr.userBlock = this;
            attributes.put(attr.name, attr);
        }
    }
}
