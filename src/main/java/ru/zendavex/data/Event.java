package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import ru.zendavex.data.user.User;

/**
 * A stored event of the current user (its type, server id, attach data and time in seconds).
 */
@Table(name = "event", id = "_id")
public class Event extends Model {
    @Column(name = "type")
    public String type;
    @Column(name = "id")
    public int id;
    @Column(name = "attach")
    public String attach;
    @Column(name = "time")
    public long time;
    @Column(name = "user")
    public User user;

    public Event() {
    }
}
