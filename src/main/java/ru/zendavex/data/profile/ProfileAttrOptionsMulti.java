/*
 * Shows a comma-separated list of option keys as their texts joined by ", ". It reuses the
 * parent's option list and lookup but not its JSON handling.
 */
package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * A multiple-choice attribute: the value lists the chosen option keys separated by commas.
 */
public class ProfileAttrOptionsMulti extends ProfileAttrOptionSingle {

    public ProfileAttrOptionsMulti(String parentBlockName, String name, String description, String icon, String format) {
        super(parentBlockName, name, description, icon, format);
    }

    @Override
    public EProfileType getType() {
        return EProfileType.OPTION_MULTI;
    }

    @Override
    public String convertValueToString(AbstractUser user, UserBlockAttr attr) {
        StringBuilder sb = new StringBuilder();
        String value = attr.getValue();
        if (isNotSet(value)) {
            return "";
        }
        // Keys are trimmed, so "1, 3" and "1,3" read the same; a key with no option is dropped,
        // e.g. "1,9" with only option 1 gives just its text.
        for (String key : value.split(",")) {
            String text = optionText(getElements(), key.trim());
            if (text.length() > 0) {
                // The separator goes in only once a text is already kept.
                sb.append(sb.length() > 0 ? ", " : "").append(text);
            }
        }
        return sb.toString();
    }
}
