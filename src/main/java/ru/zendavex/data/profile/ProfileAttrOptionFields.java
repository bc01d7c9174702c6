package ru.zendavex.data.profile;

/**
 * One option of an option attribute: the stored key, the text shown and an optional
 * description (null when none).
 */
public class ProfileAttrOptionFields {
    public final String key;
    public final String value;
    public final String desc;

    public ProfileAttrOptionFields(String key, String value, String desc) {
        this.key = key;
        this.value = value;
        this.desc = desc;
    }
}
