/*
 * Holds a user's profile as an ORM model: fields marked @Column are stored as columns, while
 * albums and profile blocks are separate models linked back to the user. updateUserData fills the
 * fields from a server JSON reply, rebuilds the profile blocks against the block templates from
 * ProfileManager and refreshes the main album; initAllAlbums does the same for the other albums.
 * Both first mark the existing local albums, blocks or attributes outDated, then clear the flag on
 * whatever the reply still contains. saveUser later deletes what stayed outDated and saves the
 * rest. initORMData goes the other way, reloading albums and blocks from the database.
 */
package ru.zendavex.data.user;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.query.Delete;
import com.wonder.dating.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.Interest.Interest;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.DateParser;

@SuppressWarnings("serial")
abstract public class AbstractUser extends Model implements Serializable {

    /**
     * These are the values updateUserData stores into sexId from the "sex" key. sexId stays -1
     * until the first reply arrives.
     */
    public static final int SEX_MAN = 1;
    public static final int SEX_WOMAN = 2;
    private static final String TAG = AbstractUser.class.getSimpleName();
    /**
     * getAvatar and getBigAvatar derive sized variants from this URL. initMainAlbum may replace it
     * with the URL of the photo whose id is avatarPhotoId.
     */
    @Column(name = "avatarURL")
    public String avatarURL = null;
    @Column(name = "avatarPhotoIndex")
    public int avatarPhotoId = 0;
    @Column(name = "name")
    public String name = null;
    /**
     * -1 lasts only until updateUserData, which stores optInt("age") and so gives 0 when the key
     * is absent. getAge computes its value from birth and does not read this field.
     */
    @Column(name = "age")
    public int age = -1;
    /**
     * Not a column. getLocationName recomputes and caches this value on each call.
     */
    public String locationName = "";
    @Column(name = "countryId")
    public int countryId = 0;
    @Column(name = "regionId")
    public int regionId = 0;
    @Column(name = "cityId")
    public int cityId = 0;
    @Column(name = "countryName")
    public String countryName = "";
    @Column(name = "regionName")
    public String regionName = "";
    @Column(name = "cityName")
    public String cityName = "";
    @Column(name = "sexId")
    public int sexId = -1;
    @Column(name = "isStar")
    public boolean isStar = false;

    @Column(name = "lastvisit")
    public long lastvisit = 0L;

    @Column(name = "intim")
    public int intim = 0;
    @Column(name = "orientId")
    public int orientId = -1;
    @Column(name = "distance")
    public long distance = 0L;
    @Column(name = "likes")
    public int likes = -1;
    @Column(name = "birth")
    public String birth = "";
    @Column(name = "status")
    public String status = "";
    @Column(name = "hasGifts")
    public boolean hasGifts; // does the user have gifts?
    /**
     * Keyed by block name. updateUserData puts blocks in the order ProfileManager lists them, and
     * the map itself is the lock for the block methods below.
     */
    protected Map<String, UserBlock> profileBlocks = new LinkedHashMap<>();
    /**
     * Kept apart from albums: initMainAlbum fills it, and initORMData replaces it with the stored
     * album whose isMain is set.
     */
    public Album mainAlbum = new Album(true);
    public List<Album> albums = new ArrayList<>();
    public boolean isORMInitializated = false;

    @Column(name = "geoChatAvatarURL")
    public String geoChatAvatarURL = null; // avatar in GeoChat
    @Column(name = "fulness")
    public int fulness;
    public String streamChannelId = null;
    public String galleryPhoto = "";
    public String galleryNotice = "";
    public int meetingType = -1;

    /**
     * unique with REPLACE means saving a second user row with the same uid replaces the earlier
     * row. setUID derives this value from login.
     */
    @Column(name = "uid", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public long uid; // id = CRC32(login)
    @Column(name = "currentAppClientId")
    public int currentAppClientId; // client the user is currently logged in from
    @Column(name = "map_x")
    public int map_x; // x - coordinate of the user on the map
    @Column(name = "map_y")
    public int map_y; // y - coordinate of the user on the map
    @Column(name = "zodiac")
    public int zodiac; // number of the user zodiac (1 - Aries, 2 - Taurus...)
    @Column(name = "login", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String login;
    @Column(name = "nick")
    public String nick; // user nick
    @Column(name = "karma")
    public int karma;

    public AbstractUser() {
    }

    /**
     * Trims and parses status as HTML, so markup from the server becomes styled text. A null
     * status gives an empty Spanned.
     */
    public Spanned getStatus() {
        if (status != null) {
            return Html.fromHtml(status.trim());
        } else {
            return Html.fromHtml("");
        }
    }

    /**
     * s must not be null, since it is trimmed before storing.
     */
    public void setStatus(String s) {
        this.status = s.trim();
    }

    /**
     * Returns a new list of the current blocks, so adding or removing list entries does not change
     * the map.
     */
    public ArrayList<UserBlock> getBlocks() {
        return new ArrayList<>(profileBlocks.values());
    }

    /**
     * Returns the live map, not a copy. Callers that iterate or change it share it with
     * updateUserData and saveUser, which lock on it.
     */
    public Map<String, UserBlock> getBlocksMap() {
        synchronized (profileBlocks) {
            for (Map.Entry<String, UserBlock> item : profileBlocks.entrySet()) {
                item.toString();
            }
        }
        return this.profileBlocks;
    }

    /**
     * Gives the medium-size variant of avatarURL via LPApplication.replaceFromEnd. It replaces "@"
     * with "m_" when the URL contains "@", and otherwise replaces "b_" with "m_". A null or empty
     * URL yields null.
     */
    public String getAvatar() {
        if (avatarURL != null && avatarURL.length() > 0) {
            if (avatarURL.contains("@")) {
                return LPApplication.replaceFromEnd(avatarURL, "@", "m_");
            } else {
                return LPApplication.replaceFromEnd(avatarURL, "b_", "m_");
            }
        } else {
            return null;
        }
    }

    /**
     * Same lookup for the large variant: "@" is replaced with "b_". A URL without "@" is returned
     * unchanged, as it already names the big image.
     */
    public String getBigAvatar() {
        if (avatarURL != null && avatarURL.length() > 0) {
            if (avatarURL.contains("@")) {
                return LPApplication.replaceFromEnd(avatarURL, "@", "b_");
            } else {
                return avatarURL;
            }
        } else {
            return null;
        }
    }

    /**
     * A nonzero errno returns an error response and changes no field. On success the method sets
     * the scalar fields, merges the "blocks" object into profileBlocks and then calls
     * initMainAlbum. Locking on this (the nested block re-enters the same lock) keeps other
     * synchronized methods such as saveUser from running mid-update.
     */
    public LPResponse updateUserData(JSONObject json) {
        synchronized (this) {
            int errno = 0;
            errno = json.optInt("errno");
            if (errno == 0) {
                synchronized (this) {
                    // This must run before setUID, which hashes the login. A missing key gives "",
                    // so the uid then comes from an all-padding input.
                    this.login = json.optString("login", "");
                    this.uid = setUID();
                    // With optString(name) and optInt(name), a missing key gives "" or 0, so every
                    // field here is overwritten on each successful reply rather than kept.
                    this.avatarURL = json.optString("foto");
                    this.name = json.optString("name");
                    this.likes = json.optInt("own_like");
                    this.sexId = json.optInt("sex");
                    this.age = json.optInt("age");
                    this.zodiac = json.optInt("zodiac");
                    this.fulness = json.optInt("fulness");
                    this.currentAppClientId = json.optInt("client");
                    // Location fields
                    this.countryId = json.optInt("country");
                    this.regionId = json.optInt("region");
                    this.cityId = json.optInt("city");
                    this.countryName = json.optString("country_n", "");
                    this.regionName = json.optString("region_n", "");
                    this.cityName = json.optString("city_n", "");
                    this.intim = json.optInt("intim");
                    // Any nonzero "elite" value makes the user a star.
                    this.isStar = json.optInt("elite") == 0 ? false : true;
                    this.birth = json.optString("birth");
                    // Unlike the other integer fields, a missing "orient" defaults to 1 rather
                    // than 0.
                    this.orientId = json.optInt("orient", 1);
                    // If the user hasn't set his status, the server may send null;
                    // optString would return the string "null" for it
                    this.status = json.isNull("status") ? "" : json.optString("status", "");
                    this.hasGifts = json.optInt("gifts", 0) == 0 ? false : true;
                    this.map_x = json.optInt("map_x", 0);
                    this.map_y = json.optInt("map_y", 0);
                    this.karma = json.optInt("karma", 0);
                    this.nick = json.optString("nick");
                    this.geoChatAvatarURL = json.optString("avaurl");
                    this.streamChannelId = json.optString("translation");
                    // количество подписчиков
                    this.subscribersCount = json.optInt("subscribers", 0);
                    this.galleryPhoto = json.optString("gal_foto", "");
                    this.galleryNotice = json.optString("gal_notice", "");
                }
                // This local map holds ProfileManager's block templates and hides the field of the
                // same name inside this method. Only the blocks named in it are refreshed.
                Map<String, ProfileBlock> profileBlocks = ProfileManager
                        .getBlocks();

                JSONObject blocks = json.optJSONObject("blocks");

                synchronized (this.profileBlocks) {
                    // When the reply has no "blocks" object, the existing blocks and their flags
                    // are left exactly as they were.
                    if (blocks != null) {
                        // надо почистить предыдущие значения
                        // выставим флаги для очистки старых блоков
                        for (UserBlock userBlock : this.profileBlocks.values()) {
                            // Any block that no template below clears stays outDated, and saveUser
                            // then deletes it from the database.
                            userBlock.outDated = true;
                        }

                        // установим свои локальные блоки по картам блоков
                        // атрибутов и по пришедшим по сети данным.
                        //проходимся по всем ProfileBlock из ProfileManager.
                        for (ProfileBlock pBlock : profileBlocks
                                .values()) {
                            //в пришедших данных ищем блок с тем же именем.
                            JSONObject jsonBlock = blocks.optJSONObject(pBlock.name);

                            // получаем соответствующий локальный блок.

                            UserBlock uBlock;
                            // Reusing the existing block keeps its database id, so saveUser
                            // updates it instead of inserting a duplicate.
                            if (this.profileBlocks
                                    .containsKey(pBlock.name)) {
                                uBlock = this.profileBlocks.get(pBlock.name);
                            } else {
                                uBlock = new UserBlock(pBlock.name);
                            }

                            //говорим, что блок "свежий"
                            uBlock.outDated = false;

                            //помечаем все  локальные аттрибуты блока как старые
                            for (UserBlockAttr uAttr : uBlock
                                    .getAttributesMap().values()) {
                                // Attributes the template no longer lists stay outDated and are
                                // deleted in saveUser.
                                uAttr.outDated = true;
                            }
                            //Из локальной карты блоков
                            //получаем блок обработчика с аттрибутами.

                            ProfileBlock profileBlock = profileBlocks
                                    .get(pBlock.name);

                            //перебираем аттрибуты и заводим новые аттрибуты, а если
                            //такие уже имеются, то берем их.
                            for (ProfileAttrAbstract profileAttr : profileBlock
                                    .getElements().values()) {

                                // If the reply lacks the block or this attribute, the value stays
                                // "". The attribute is then still marked fresh with an empty
                                // value, and saveUser skips storing empty values.
                                String value = "";

                                //в приходящем объекте данные аттрибута есть, обновляем
                                if (jsonBlock != null
                                        && jsonBlock.has(profileAttr.name)) {
                                    value = jsonBlock.optString(profileAttr.name,
                                            null);
                                }

                                if (value == null) {
                                    continue;
                                }

                                // A "disabled" value of "0" enables the block, and any other value
                                // disables it.
                                if ("disabled".equals(profileAttr.name)) {
                                    uBlock.setEnable(value.equals("0") ? true
                                            : false);
                                }

                                UserBlockAttr uAttr = null;

                                if (uBlock.getAttributesMap().containsKey(
                                        profileAttr.name)) {
                                    uAttr = uBlock.getAttributesMap().get(
                                            profileAttr.name);
                                    // Updating the existing attribute in place keeps its database
                                    // id across saves.
                                    uAttr.setValue(value);
                                } else {
                                    uAttr = new UserBlockAttr(profileAttr.name, value);
                                }

                                uAttr.outDated = false;
                                uBlock.put(uAttr);
                            }

                            // Puts the block back under its name. A block created above joins the
                            // map only here.
                            this.profileBlocks.put(pBlock.name, uBlock);
                        }
                    }
                }

                // Runs after the blocks so that avatarPhotoId and avatarURL reflect this same
                // reply.
                initMainAlbum(json);

                return new LPResponse();
            } else {
                String error = json.optString("error");
                // An empty or missing error text is replaced with a fixed message. The raw JSON
                // still goes into the response.
                if (error == null || error.length() == 0)
                    error = "Не удалось загрузить данные пользователя. Повторите попытку позже.";
                return new LPResponse(errno, error, json.toString());
            }
        }
    }

    /**
     * Pads the login's bytes with zeros to at least 17 bytes and returns the CRC32 of that array.
     * For example, a 3-byte login is hashed with 14 trailing zero bytes, so the result differs
     * from the CRC32 of the 3 bytes alone. Longer logins are hashed as they are. getBytes uses the
     * platform default charset, and the value fits in 0..2^32-1.
     */
    private long setUID() {
        byte[] loginBytes = this.login.getBytes();
        // Copies all the login's bytes, so a login with more bytes than chars is hashed whole.
        int copyLength = loginBytes.length;
        byte[] loginByteArray = new byte[Math.max(17, copyLength)];
        System.arraycopy(loginBytes, 0, loginByteArray, 0, copyLength);

        CRC32 crc32 = new CRC32();
        crc32.update(loginByteArray);

        return crc32.getValue();
    }

    /**
     * Clears albums and blocks and reloads them from the database through getMany. A User links
     * them by the "user" column and any other subclass by "otherUser". The stored main album
     * replaces mainAlbum and the rest are appended to albums. Each loaded album and block also
     * initialises its own stored data, and the elapsed time is logged.
     */
    public synchronized void initORMData() {

        long start = System.currentTimeMillis();

        this.albums.clear();
        String propName = "user";
        if (!(this instanceof User)) {
            propName = "otherUser";
        }

        List<Album> allAlbums = getMany(Album.class, propName);
        if (allAlbums != null && allAlbums.size() > 0)
            for (Album album : allAlbums) {
                album.initORMData();
                if (album.isMain) {
                    synchronized (this.mainAlbum) {
                        this.mainAlbum = album;
                    }
                } else {
                    synchronized (this.albums) {
                        albums.add(album);
                    }
                }
            }

        // Cleared under the map's lock so that a concurrent reader never sees a half-rebuilt block
        // map.
        synchronized (profileBlocks) {
            this.profileBlocks.clear();
            propName = "user";
            if (!(this instanceof User)) {
                propName = "otherUser";
            }
            List<UserBlock> allBlocks = getMany(UserBlock.class, propName);
            if (allBlocks != null && allBlocks.size() > 0) {
                for (UserBlock block : allBlocks) {
                    this.profileBlocks.put(block.name, block);
                    block.initORMData();
                }
            }
        }

        long stop = System.currentTimeMillis();

        long time = stop - start;

        Log.v("TEST", "user:" + this.login + " time:" + time);
    }

    /**
     * Saves the main album and the other albums, then the blocks with their attributes, after
     * first deleting whatever updateUserData or initAllAlbums left outDated. Any subclass that is
     * not a User must be an OtherUser, or the casts throw ClassCastException. The owner link is
     * set on each album and new block before it is saved.
     */
    public synchronized void saveUser() {

        synchronized (mainAlbum) {
            if (this instanceof User) {
                this.mainAlbum.user = (User) this;
            } else {
                this.mainAlbum.otherUser = (OtherUser) this;
            }
            this.mainAlbum.saveAlbum();
        }

        synchronized (albums) {
            // Stale albums are collected first and removed in a second loop, because removing from
            // the list while iterating it would throw ConcurrentModificationException.
            ArrayList<Album> albumsForRemove = new ArrayList<Album>();

            for (Album album : this.albums) {
                if (album.outDated)
                    albumsForRemove.add(album);
            }
            for (Album album : albumsForRemove) {
                new Delete().from(Album.class).where("_id = ?", album.getId())
                        .execute();
                this.albums.remove(album);
            }

            for (Album album : this.albums) {
                if (this instanceof User) {
                    album.user = (User) this;
                } else {
                    album.otherUser = (OtherUser) this;
                }

                album.saveAlbum();
            }
        }
        //сохраним блоки и их атрибуты в базу.
        synchronized (this.profileBlocks) {

            //готовим список блоков к удалению.
            ArrayList<UserBlock> blocksForRemove = new ArrayList<UserBlock>();

            for (UserBlock uBlock : this.profileBlocks.values()) {
                if (uBlock.outDated) {
                    blocksForRemove.add(uBlock);
                }
            }

            for (UserBlock uBlock : blocksForRemove) {
                new Delete().from(UserBlock.class)
                        .where("_id = ?", uBlock.getId()).execute();
                this.profileBlocks.remove(uBlock.name);
            }

            //Не очищая, обновить параметры.
            for (UserBlock uBlock : this.profileBlocks.values()) {

                // Only blocks never saved get the owner link and a save. Blocks that already have
                // an id keep their row, and only their attributes are written below.
                if (uBlock.getId() == null) {
                    if (this instanceof User) {
                        uBlock.user = (User) this;
                    } else {
                        uBlock.otherUser = (OtherUser) this;
                    }

                    uBlock.save();
                }

                ArrayList<UserBlockAttr> uAttrForRemove = new ArrayList<UserBlockAttr>();

                for (UserBlockAttr uAttr : uBlock.getAttributesMap().values()) {
                    if (uAttr.outDated) {
                        uAttrForRemove.add(uAttr);
                    }
                }

                for (UserBlockAttr uAttr : uAttrForRemove) {
                    new Delete().from(UserBlockAttr.class)
                            .where("_id = ?", uAttr.getId()).execute();
                    uBlock.getAttributesMap().remove(uAttr.name);
                }

                for (UserBlockAttr uAttr : uBlock.getListAttr()) {

                    // ! если атрибут не заполнен, его сохранять не надо,
                    // чтобы
                    // не загромождать базу
                    if (uAttr.getValue().length() > 0) {

                        // Linking the attribute to its block before save stores the foreign key.
                        // An attribute left empty is not written at all.
                        uAttr.userBlock = uBlock;

                        uAttr.save();
                    }

                }
            }
        }
    }

    /**
     * Merges the "albums" array into albums by album id. Local albums are marked outDated, each
     * reply album updates the local one with the same id or is appended as new, and those matched
     * or added are marked fresh. A reply without "albums" changes nothing, flags included.
     */
    public void initAllAlbums(JSONObject data) {
        JSONArray jsonAlbums = data.optJSONArray("albums");

        if (jsonAlbums == null)
            return;

        for (Album album : this.albums) {
            album.outDated = true;
        }

        int albumsCount = jsonAlbums.length();

        for (int i = 0; i < albumsCount; i++) {
            JSONObject jsonAlbum = jsonAlbums.optJSONObject(i);

            int remoteAlbumId = jsonAlbum.optInt("id", 0);

            Album album = new Album(false);

            boolean isFound = false;

            for (Album localAlbum : this.albums) {
                if (localAlbum.id == remoteAlbumId) {
                    album = localAlbum;
                    isFound = true;
                    break;
                }
            }

            album.init(jsonAlbum);
            album.outDated = false;

            if (!isFound) {
                this.albums.add(album);
            }

        }
    }

    /**
     * Reads the photo array from "foto", or from "photos" if "foto" is missing. For example, with
     * "ava_idx" 2 and three photos, avatarPhotoId becomes the id of the third photo. After
     * mainAlbum parses the reply, avatarURL is taken from the photo with that id, when one exists.
     */
    public void initMainAlbum(JSONObject data) {

        JSONArray jsonAlbum = data.optJSONArray("foto");
        if (jsonAlbum == null) {
            jsonAlbum = data.optJSONArray("photos");
        }

        if (jsonAlbum == null)
            return;

        JSONObject jsonAvatarPhoto;

        int avatarIndex = data.optInt("ava_idx", 0);

        // An index beyond the array leaves avatarPhotoId unchanged. A negative index passes this
        // test, but optJSONObject returns null for it, so the id is again unchanged.
        if (jsonAlbum.length() > avatarIndex) {

            jsonAvatarPhoto = jsonAlbum.optJSONObject(avatarIndex);
            if (jsonAvatarPhoto != null) {
                this.avatarPhotoId = jsonAvatarPhoto.optInt("id");
            }
        }

        this.mainAlbum.init(data);

        if (this.mainAlbum.photos.size() > 0) {
            Photo theAvatar = this.mainAlbum.getPhotoById(this.avatarPhotoId);
            if (theAvatar != null) {
                this.avatarURL = theAvatar.mUrl;
            }
        }

    }

    /**
     * Fills the given album from the first entry of "albums". It returns code -1 when the array is
     * missing or empty. An entry without "foto" is treated as a wrong password: the album's photos
     * are marked outDated and code -10 is returned.
     */
    public LPResponse initCurrentAlbum(Album album, JSONObject data) {
        JSONArray jsonAlbums = data.optJSONArray("albums");
        if (jsonAlbums == null) {
            return new LPResponse(-1, LPApplication
                    .getInstance().getString(R.string.err_cant_load_album),
                    data.toString());
        }

        if (jsonAlbums.length() == 0) {
            return new LPResponse(-1, LPApplication
                    .getInstance().getString(R.string.err_cant_load_album),
                    data.toString());
        }

        JSONObject jsonAlbum = jsonAlbums.optJSONObject(0);

        if (jsonAlbum.has("foto")) {

            album.init(jsonAlbum);

        } else { // ошиблись паролем
            for (Photo photo : album.photos) {
                photo.outDated = true;
            }

            return new LPResponse(-10, LPApplication
                    .getInstance().getString(R.string.err_wrong_album_password),
                    data.toString());
        }

        return new LPResponse();
    }

    /**
     * Computes whole years from birth, parsed with DateParser.SDF_BIRTHDAY. For example, born on
     * day 200 of 1990 and checked on day 150 of 2020 gives 30 - 1 = 29, because the birthday has
     * not come yet this year. Returns "" when birth is null or empty.
     */
    public String getAge() {

        Calendar birthDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        if (this.birth == null || this.birth.isEmpty()) {
            return "";
        }
        birthDate.setTime(DateParser.stringToDate(this.birth,
                DateParser.SDF_BIRTHDAY));
        int age1 = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < birthDate
                .get(Calendar.DAY_OF_YEAR)) {
            age1--;
        }

        return new Integer(age1).toString();
    }

    /**
     * zodiac is 1-based, so 1 reads LPApplication.zodiac[0]. Values outside 1..length, or names
     * missing from zodiacMap, return 0.
     */
    public int getZodiacResId() {
        if (this.zodiac < 1 || this.zodiac > LPApplication.zodiac.length) {
            return 0;
        }
        Integer resId = LPApplication.zodiacMap.get(LPApplication.zodiac[this.zodiac - 1]);
        return resId != null ? resId : 0;
    }

    /**
     * Same 1-based lookup as getZodiacResId, returning "" when out of range.
     */
    public String getZodiacName() {
        if (this.zodiac < 1 || this.zodiac > LPApplication.zodiac.length) {
            return "";
        }
        return LPApplication.zodiac[this.zodiac - 1];
    }

    /**
     * Picks the most specific non-empty name: city, then region, then country, else "". The choice
     * is also cached in locationName.
     */
    public String getLocationName(Context context) {

        if (this.cityName != null && !this.cityName.isEmpty()) {
            this.locationName = this.cityName;
        } else if (this.regionName != null && !this.regionName.isEmpty()) {
            this.locationName = this.regionName;
        } else if (this.countryName != null && !this.countryName.isEmpty()) {
            this.locationName = this.countryName;
        } else {
            this.locationName = "";
        }

        return this.locationName;
    }

    public int diamondCount = 0;
    /**
     * Set by updateUserData from "subscribers", defaulting to 0.
     */
    public int subscribersCount = 0;
    public int likesCount = 0;
    // интересы
    public List<Interest> interestList = new ArrayList<>();

    /**
     * Replaces interestList with one Interest per entry of "tags". A missing array leaves the list
     * empty.
     */
    public void initUserInterests(JSONObject jsonObject) {
        JSONArray tags = jsonObject.optJSONArray("tags");
        interestList.clear();
        for (int index = 0; tags != null && index < tags.length(); index++) {
            JSONObject tag = tags.optJSONObject(index);
            Interest interest = new Interest();
            interest.init(tag);
            interestList.add(interest);
        }
    }

    public boolean streamFavorite = false;

    public boolean isFromRussia() {
        // 3159 — идентификатор России
        return countryId == 3159;
    }

    // получение строкового значения аттрибута по имени обработчика и имени
    // параметра
    public String getAttStringValue(String handlerName, String attrName) {
        // Looks up the attribute handler from ProfileManager and the user's block of the same
        // name, then formats the attribute with the handler. An attribute the block lacks is
        // formatted as "0". An unknown handlerName makes get return null, so the chained call
        // throws; this is caught, and the result falls back to the not-set string like any null or
        // empty result.
        String resultValue = "";
        try {
            // получение обработчика
            ProfileAttrAbstract attr_handler;
            attr_handler = ProfileManager.getBlocks().get(handlerName)
                    .getElements().get(attrName);

            // получение контейнера блоков

            UserBlock uBlock = this.getBlocksMap().get(handlerName);

            if (uBlock != null && attr_handler != null) {
                // получение атрибута для обработчика
                UserBlockAttr attr;
                attr = uBlock.getAttribut(attrName);
                if (attr == null) {
                    attr = new UserBlockAttr(attrName, String.valueOf(0));
                }

                // подготавливаем данные из profileAttri и blockAttr
                // с добавлением перевода в строковое представление
                resultValue = attr_handler.convertValueToString(this, attr);

            }
        } catch (Exception e) {
            // такого не должно быть.
            e.printStackTrace();

        }

        if (resultValue == null || resultValue.isEmpty()) {
            resultValue = LPApplication.getInstance().getString(R.string.str_not_set_value);
        }
        return resultValue;
    }

}
