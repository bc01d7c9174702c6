package ru.zendavex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

/**
 * One value of a user's profile block: the attribute key (a ProfileAttrAbstract name) and its
 * value as the server sends it.
 */
@SuppressWarnings("serial")
@Table(name = "user_block_attr", id = "_id")
public class UserBlockAttr extends Model implements Serializable {
    @Column(name = "name")
    public String name;
    @Column(name = "mValue")
    public String mValue = "";
    @Column(name = "userBlock", onDelete = Column.ForeignKeyAction.CASCADE)
    public UserBlock userBlock;

    public boolean outDated = false;

    public UserBlockAttr() {
    }

    public UserBlockAttr(String name, String value) {
        this.name = name;
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }
}
