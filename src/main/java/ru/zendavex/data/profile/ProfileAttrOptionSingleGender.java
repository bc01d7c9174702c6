/*
 * Keeps two option lists, the men's in the inherited elements and the women's in fieldsW. When a
 * value is turned into text, the list matching the user's sex is used.
 */
package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;

/**
 * A single-choice attribute whose option texts differ for men (fields_m) and women (fields_w).
 */
public class ProfileAttrOptionSingleGender extends ProfileAttrOptionSingle {
    private ProfileAttrOptionFields[] fieldsW = new ProfileAttrOptionFields[0];

    public ProfileAttrOptionSingleGender(String parentBlockName, String name, String description, String icon, String format) {
        super(parentBlockName, name, description, icon, format);
    }

    @Override
    public EProfileType getType() {
        return EProfileType.OPTION_SINGLE_GENDER;
    }

    public void putFieldsM(ProfileAttrOptionFields[] fields) {
        putElements(fields);
    }

    public void putFieldsW(ProfileAttrOptionFields[] fields) {
        fieldsW = fields;
    }

    @Override
    ProfileAttrOptionFields[] getElements(AbstractUser user) {
        // A null user or any sex other than SEX_WOMAN gets the men's list.
        return user != null && user.sexId == AbstractUser.SEX_WOMAN ? fieldsW : getElements();
    }
}
