package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;

/**
 * A photo album of a user (the main album or one of the others), stored with its photos.
 */
@SuppressWarnings("serial")
@Table(name = "album", id = "_id")
public class Album extends Model implements Serializable {
    @Column(name = "id")
    public int id;
    @Column(name = "isMain")
    public boolean isMain;
    @Column(name = "user")
    public User user;
    @Column(name = "otherUser")
    public OtherUser otherUser;

    public boolean outDated = false;
    public ArrayList<Photo> photos = new ArrayList<>();
    // photos dropped by init(), deleted from the database by the next saveAlbum()
    private final ArrayList<Photo> removedPhotos = new ArrayList<>();

    public Album() {
    }

    public Album(boolean isMain) {
        this.isMain = isMain;
    }

    public Album(boolean isMain, int id) {
        this.isMain = isMain;
        this.id = id;
    }

    /**
     * Takes the album id ("id", kept when absent) and replaces the photos with the array "foto"
     * (or "photos"). Photos already known by id keep their database row.
     */
    public void init(JSONObject json) {
        id = json.optInt("id", id);
        JSONArray jsPhotos = json.optJSONArray("foto");
        if (jsPhotos == null) {
            jsPhotos = json.optJSONArray("photos");
        }
        if (jsPhotos == null) {
            return;
        }
        synchronized (photos) {
            ArrayList<Photo> fresh = new ArrayList<>();
            for (int i = 0; i < jsPhotos.length(); i++) {
                JSONObject jsPhoto = jsPhotos.optJSONObject(i);
                if (jsPhoto == null) {
                    continue;
                }
                Photo photo = getPhotoById(jsPhoto.optInt("id"));
                if (photo == null || fresh.contains(photo)) {
                    photo = new Photo();
                }
                photo.init(jsPhoto);
                fresh.add(photo);
            }
            for (Photo old : photos) {
                if (!fresh.contains(old)) {
                    removedPhotos.add(old);
                }
            }
            photos.clear();
            photos.addAll(fresh);
        }
    }

    public Photo getPhotoById(int photoId) {
        synchronized (photos) {
            for (Photo photo : photos) {
                if (photo.id == photoId) {
                    return photo;
                }
            }
        }
        return null;
    }

    /**
     * Loads the album's photos from the database.
     */
    public void initORMData() {
        List<Photo> stored = new Select().from(Photo.class).where("album = ?", getId()).execute();
        synchronized (photos) {
            photos.clear();
            for (Photo photo : stored) {
                photo.album = this;
                photos.add(photo);
            }
        }
    }

    /**
     * Saves the album row, deletes its dropped and outdated photos and saves the others linked
     * to it. user or otherUser must be set (and saved) before.
     */
    public void saveAlbum() {
        save();
        synchronized (photos) {
            ArrayList<Photo> toDelete = new ArrayList<>(removedPhotos);
            removedPhotos.clear();
            for (Photo photo : photos) {
                if (photo.outDated) {
                    toDelete.add(photo);
                }
            }
            photos.removeAll(toDelete);
            for (Photo photo : toDelete) {
                if (photo.getId() != null) {
                    photo.delete();
                }
            }
            for (Photo photo : photos) {
                photo.album = this;
                photo.save();
            }
        }
    }
}
