package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * The description of one profile attribute (an entity of a schema block): its key, the text shown
 * as its header and the block it belongs to. No screen shows the schema's icon or format.
 */
public abstract class ProfileAttrAbstract {
    public final String parentBlockName;
    public final String name;
    public final String description;

    public ProfileAttrAbstract(String parentBlockName, String name, String description, String icon, String format) {
        this.parentBlockName = parentBlockName;
        this.name = name;
        this.description = description;
    }

    public abstract EProfileType getType();

    /**
     * The value as shown to a reader; "" when it is not set (empty or "0").
     */
    public String convertValueToString(AbstractUser user, UserBlockAttr attr) {
        String value = attr.getValue();
        return isNotSet(value) ? "" : value;
    }

    static boolean isNotSet(String value) {
        return value == null || value.length() == 0 || value.equals("0");
    }
}
