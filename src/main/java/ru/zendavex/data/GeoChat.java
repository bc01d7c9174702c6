package ru.zendavex.data;

import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

/*******************************************************
 * @class
 * Чат.
 *******************************************************/
@Table(id = "_id", name = "geo_chat")
public class GeoChat extends Model {
    /**
     * Values stored in status. initGeoChat copies "origin" as it comes, so numbers outside 1..7
     * are kept as well.
     */
    public static final int GEO_CHAT_STATUS_ORIG_TRIVIAL   = 1;   //!< Обычный добавленный чат
    public static final int GEO_CHAT_STATUS_ORIG_NOTIFY    = 2;   //!< Чат из уведомления
    public static final int GEO_CHAT_STATUS_ORIG_FLOAT     = 3;   //!< Плавающий чат
    public static final int GEO_CHAT_STATUS_ORIG_SIMILAR   = 4;   //!< Похожий чат
    public static final int GEO_CHAT_STATUS_ORIG_POPULAR   = 5;   //!< Популярный чат
    public static final int GEO_CHAT_STATUS_ORIG_SUGGESTED = 6;   //!< Рекомендуемый чат
    public static final int GEO_CHAT_STATUS_ORIG_UP        = 7;   //!< Поднятый чат

    // цвета чатов в списке. Индексация с 1.
    public static final int[] chatColors =  {0xFFFF3B30, 0xFFFF9500, 0xFFF9C700, 0xFF4CD964, 0xFF34AADC, 0xFF5856D6, 0xFFFF2D55, 0xFF8E8E93};

    @Column(name="title")           public String title = "";
    /**
     * Saving a chat whose chat_id is already stored replaces that row instead of failing, so
     * chat_id, not _id, identifies a stored chat.
     */
    @Column(name="chat_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique=true)
    public long   chat_id = 0;                          // идентификатор чата
    @Column(name="msgtotal")        public int msgtotal = 0;                  //!< Количество сообщений
    @Column(name="participants")    public int participants = 0;              //!< Количество участников
    @Column(name="distance")        public int distance;                      //!< Расстояние до беседки
    @Column(name="unread")          public int unread = 0;                    //!< Непрочитанные сообщения в чате
    @Column(name="color_id")        public int color_id = 0;                  //!< Идентификатор цвета для чата  (при отсутствии фона или аватара)
    @Column(name="coverUrl")        public String coverUrl = null;            //!< Интернет-путь к фоновой картинке
    @Column(name="coverId")         public int coverId = -1;                  //!< Идентификатор фоновой картинки
    @Column(name="lastdate")        public long lastdate = 0;                 //!< Дата последней активности в беседке
    @Column(name="subscr")          public boolean subscr;                    //!< Подписан ли юзер на обновления счетчика
    @Column(name="ban")             public int ban;                           //!< забанен или нет
    @Column(name="user_id")         public long user_id = -1;                 //!< id текущего юзера
    @Column(name="owner_id")        public long owner_id = 0;                 //!< id владельца чата
    @Column(name="isOwn")           public boolean isOwn = false;             //!< Признак моего чата
    @Column(name="isModerator")     public boolean canModerate = false;       //!< Признак модератора чата
    @Column(name="isBanned")        public boolean isBanned = false;          //!< Признак, что бан в чате
    @Column(name="topIsReached")    public boolean topIsReached = false;      //!< Загружены ли все сообщения чата
    @Column(name="avaurl")          public String avaurl = "";                //!< Путь для картинки аватара
    @Column(name="status")          public int status = GEO_CHAT_STATUS_ORIG_TRIVIAL; //!< Источник появления чата (GEO_CHAT_STATUS_ORIG_*)
    @Column(name="canPstPictures")  public boolean canPostPictures = true;            //!< Признак доступности для постинга картинок в чате. true - доступно (по умолчанию), false - нет
    @Column(name="avaOnModeration") public boolean avaOnModeration = false;           //!< Признак наличия аватара на модерации

    /**
     * Инициализация беседки из JSON-объекта
     * @param geoChat JSON-объект беседки
     */
    public void initGeoChat( JSONObject geoChat ) {

        // fromHtml decodes entities, and the replace then handles double-encoded quotes:
        // "&amp;quot;" decodes to "&quot;" and ends as a plain quote. A missing title becomes
        // "--".
        this.title = Html.fromHtml( geoChat.optString("title", "--") ).toString().replace( "&quot;", "\"" );
        this.chat_id = geoChat.optLong( "chat_id", 0 );
        this.msgtotal = geoChat.optInt( "msgtotal", 0 );
        // Unlike the other counters, a missing participants keeps the current value instead of
        // resetting to 0.
        this.participants = geoChat.optInt( "participants", this.participants );
        this.unread = geoChat.optInt( "unread", 0 );
        this.color_id = geoChat.optInt( "color_id", 1 );
        this.coverUrl = geoChat.optString( "cover_url", null );
        this.coverId = geoChat.optInt("background_id", -1);
        this.lastdate = geoChat.optLong("lastdate", System.currentTimeMillis());
        this.distance = geoChat.optInt( "dist", 0 );
        this.user_id = geoChat.optLong( "user_id", -1 );
        // Any nonzero subscr counts as subscribed, as with avaurl_moder below. is_moder,
        // can_pic_post and ban must equal exactly 1.
        this.subscr = ( geoChat.optInt("subscr", 0 ) == 0 ) ? false : true;
        this.ban = geoChat.optInt("ban", 0);
        this.owner_id = geoChat.optLong( "owner_id", 0 );
        this.canModerate = geoChat.optInt( "is_moder", 0 ) == 1;
        // An absent can_pic_post gives false, not the field's initial true.
        this.canPostPictures = ( geoChat.optInt("can_pic_post", 0) == 1 );
        this.avaurl = geoChat.optString( "avaurl", "" );
        this.avaOnModeration = ( geoChat.optInt( "avaurl_moder", 0 ) != 0 );

        // Must come after owner_id and user_id are read. With both absent, 0 against -1 gives
        // false.
        this.isOwn = ( this.owner_id == this.user_id );
        this.isBanned = ( this.ban == 1 );

        // An empty or absent cover_url is stored as null. replaceFromEnd only runs on a non-empty
        // URL.
        this.coverUrl = ( coverUrl != null && !coverUrl.isEmpty() ) ?  LPApplication.replaceFromEnd(this.coverUrl, "@", "b_") : null;

        this.status = geoChat.optInt( "origin", GEO_CHAT_STATUS_ORIG_TRIVIAL );
    }


    /**
     * Функция возврата цвета чата, как int
     * @return  цвет чата
     */
    public int getChatColor(){

        // Здесь нумерация с 1
        if ( color_id > 0 && color_id-1 < chatColors.length ) {
            // color_id 1 maps to index 0 and 8 to index 7. 0, negative values, and 9 or above fall
            // through to the first color.
            return chatColors[color_id - 1];
        }

        // и защиты от дурака, не передено или ерунда какая-нибудь, тогда верну сразу дефолтный первый
        return chatColors[0];

    }
}
