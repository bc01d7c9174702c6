/*
 * Converts attachment kinds between integer codes and short string names in both directions, and
 * leaves the media URL to subclasses. The static detectAttachType and the string constructor turn
 * a name into a code, and getAttachType turns the stored code back into its name.
 */
package ru.zendavex.data.attach;

public abstract class AbstractAttach {
    // Подарок от пользователю в чате
    public static final int ATTACH_TYPE_GIFT = 1;
    protected static final String ATTACH_TYPE_GIFT_NAME = "gift";
    // если фоточка
    public static final int ATTACH_TYPE_IMAGE = 2;
    protected static final String ATTACH_TYPE_IMAGE_NAME = "image";
    // если стикер
    public static final int ATTACH_TYPE_STICKER = 3;
    protected static final String ATTACH_TYPE_STICKER_NAME = "stick";
    // Приглашение в конференцию
    public static final int ATTACH_TYPE_GC_INVITE = 4;
    protected static final String ATTACH_TYPE_GC_INVITE_NAME = "gcinvite";
    // анимация на стриме
    public static final int ATTACH_TYPE_STREAM_GIFT = 5;
    protected static final String ATTACH_TYPE_STREAM_GIFT_NAME = "anim";

    AbstractAttach() {

    }

    /**
     * по произвольной строке типа приложения определяет код типа
     * @param attach тип аттача в строчном виде
     */
    public static int detectAttachType(String attach) {
        // Each test is written as constant.equals(attach), so a null or unknown string falls
        // through every branch without throwing. For example, "stick" gives 3.
        if (ATTACH_TYPE_GIFT_NAME.equals(attach))
            return ATTACH_TYPE_GIFT;
        else if (ATTACH_TYPE_IMAGE_NAME.equals(attach))
            return ATTACH_TYPE_IMAGE;
        else if (ATTACH_TYPE_STICKER_NAME.equals(attach))
            return ATTACH_TYPE_STICKER;
        else if (ATTACH_TYPE_GC_INVITE_NAME.equals(attach))
            return ATTACH_TYPE_GC_INVITE;
        else if (ATTACH_TYPE_STREAM_GIFT_NAME.equals(attach))
            return ATTACH_TYPE_STREAM_GIFT;

        // -1 marks a name outside the five known ones and matches none of the type constants.
        return -1;
    }

    /**
     * Uses the same mapping as detectAttachType. For an unknown or null name no branch assigns, so
     * attachType keeps the int default of 0, not -1.
     */
    AbstractAttach(String attachType) {
        if (ATTACH_TYPE_GIFT_NAME.equals(attachType))
            this.attachType = ATTACH_TYPE_GIFT;
        else if (ATTACH_TYPE_IMAGE_NAME.equals(attachType))
            this.attachType = ATTACH_TYPE_IMAGE;
        else if (ATTACH_TYPE_STICKER_NAME.equals(attachType))
            this.attachType = ATTACH_TYPE_STICKER;
        else if (ATTACH_TYPE_GC_INVITE_NAME.equals(attachType))
            this.attachType = ATTACH_TYPE_GC_INVITE;
        else if (ATTACH_TYPE_STREAM_GIFT_NAME.equals(attachType))
            this.attachType = ATTACH_TYPE_STREAM_GIFT;
    }

    /**
     * Public and mutable. Holds a code from 1 to 5, or 0 when the no-arg constructor was used or
     * the constructor did not recognise the name.
     */
    public int attachType;

    public String getAttachType() {
        if (attachType == ATTACH_TYPE_GIFT)
            return ATTACH_TYPE_GIFT_NAME;
        else if (attachType == ATTACH_TYPE_IMAGE)
            return ATTACH_TYPE_IMAGE_NAME;
        else if (attachType == ATTACH_TYPE_STICKER)
            return ATTACH_TYPE_STICKER_NAME;
        else if (attachType == ATTACH_TYPE_GC_INVITE)
            return ATTACH_TYPE_GC_INVITE_NAME;
        else if (attachType == ATTACH_TYPE_STREAM_GIFT)
            return ATTACH_TYPE_STREAM_GIFT_NAME;

        // Any code outside 1 to 5, including 0 and -1, has no name and gives null.
        return null;
    }

    public abstract String getMediaURL();
}
