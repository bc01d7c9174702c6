/*
 * Turns a single-choice attribute's stored value into the option text a reader sees. Options come
 * in through putElements and are matched by key in optionText. The other flag decides whether the
 * value may be a JSON object carrying the user's own text. Subclasses override getElements(user)
 * to pick the option list per user, which convertValueToString uses for its lookup.
 */
package ru.zendavex.data.profile;

import org.json.JSONObject;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * A single-choice attribute: the value is the key of one option. When the attribute allows
 * "other" (other != 0) the value is a JSON object {"value": key, "text": own text}.
 */
public class ProfileAttrOptionSingle extends ProfileAttrAbstract {
    private ProfileAttrOptionFields[] elements = new ProfileAttrOptionFields[0];
    private int other;

    public ProfileAttrOptionSingle(String parentBlockName, String name, String description, String icon, String format) {
        super(parentBlockName, name, description, icon, format);
    }

    @Override
    public EProfileType getType() {
        return EProfileType.OPTION_SINGLE;
    }

    public void putElements(ProfileAttrOptionFields[] elements) {
        this.elements = elements;
    }

    public ProfileAttrOptionFields[] getElements() {
        return elements;
    }

    public void setOther(int other) {
        this.other = other;
    }

    public boolean isOther() {
        return other != 0;
    }

    @Override
    public String convertValueToString(AbstractUser user, UserBlockAttr attr) {
        String value = attr.getValue();
        // Only values starting with "{" are parsed as JSON; a plain key goes straight to the
        // option lookup.
        if (isOther() && value != null && value.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(value);
                String text = json.optString("text", "");
                if (text.length() > 0) {
                    return text;
                }
                // With no own text, the JSON "value" key is looked up like a plain value, e.g.
                // {"value":"3","text":""} shows option 3's text.
                value = json.optString("value", "");
            } catch (Exception e) {
                // A value that does not parse as JSON shows as "".
                return "";
            }
        }
        return isNotSet(value) ? "" : optionText(getElements(user), value);
    }

    ProfileAttrOptionFields[] getElements(AbstractUser user) {
        return elements;
    }

    /**
     * The first option with a matching key wins; an unknown key gives "".
     */
    static String optionText(ProfileAttrOptionFields[] fields, String key) {
        for (ProfileAttrOptionFields field : fields) {
            if (field.key.equals(key)) {
                return field.value;
            }
        }
        return "";
    }
}
