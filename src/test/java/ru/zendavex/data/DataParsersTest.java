/*
 * Exercises data parsers without the screens: the profile schema fetched from the server, an
 * OtherUser built from JSON, saved and reloaded through the ActiveAndroid ORM, and chat message
 * attachments parsed from JSON and again from their stored form. Each round trip checks that the
 * reloaded object answers as the parsed one did, and that a later partial update keeps earlier
 * values.
 */
package ru.zendavex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zendavex.TestSupport;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.profile.EProfileType;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.UserBlockAttr;

/** The parsers the screens rest on: the profile schema, a user's blocks through the ORM, message attachments. */
@RunWith(RobolectricTestRunner.class)
public class DataParsersTest {

    @Test
    public void schemaFromTheServerAndAUsersBlocksReadBackThroughTheOrm() throws Exception {
        // Called only so the server is running before the schema request.
        TestSupport.server();
        // initProfileStructure fetches the schema and reports success in ok; getBlocks then serves
        // the parsed blocks.
        assertTrue(ProfileManager.initProfileStructure().ok);
        // The string comparison also fixes the order: me before meet.
        assertEquals("[me, meet]", ProfileManager.getBlocks().keySet().toString());
        ProfileBlock me = ProfileManager.getBlocks().get("me");
        ProfileBlock meet = ProfileManager.getBlocks().get("meet");
        assertEquals(EProfileType.OPTION_SINGLE, me.getElements().get("orient").getType());
        assertEquals(EProfileType.INT, meet.getElements().get("m_bage").getType());
        assertEquals(EProfileType.STRING, meet.getElements().get("selfwr").getType());

        OtherUser user = new OtherUser();
        // The me block carries "future", a name the schema lacks, and marr "0"; both are checked
        // after the reload.
        user.updateUserData(new JSONObject("{\"login\":\"parse@test.example\",\"name\":\"Pia\",\"age\":31,"
                + "\"photos\":[{\"id\":7,\"url\":\"http://127.0.0.1:18765/photos/7/@.png\",\"name\":\"a\",\"state\":0,\"intim\":0}],"
                + "\"ava_idx\":0,\"foto\":\"http://127.0.0.1:18765/photos/7/@.png\",\"own_like\":1,"
                + "\"blocks\":{\"me\":{\"orient\":\"3\",\"marr\":\"0\",\"future\":\"x\"},\"meet\":{\"m_bage\":\"21\",\"selfwr\":\"Hi there\"}}}"));
        // Saving writes the user row, so the Select below can read it back by uid.
        user.saveUser();

        OtherUser loaded = new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();
        // A row from Select holds only stored columns; initORMData rebuilds the objects the
        // asserts read, such as the album and the blocks map.
        loaded.initORMData();
        assertEquals("Pia", loaded.name);
        assertEquals(1, loaded.ownLike);
        assertEquals(7, loaded.mainAlbum.photos.get(0).id);
        // The stored option code "3" is rendered through the schema's attribute as its label, and
        // marr "0" renders as an empty string.
        assertEquals("Lesbian", text(loaded, me, "orient"));
        assertEquals("", text(loaded, me, "marr"));
        assertEquals("21", text(loaded, meet, "m_bage"));
        assertEquals("Hi there", text(loaded, meet, "selfwr"));
        // An attribute missing from the schema is not kept on the user.
        assertNull(loaded.getBlocksMap().get("me").getAttribut("future"));

        // An update whose JSON carries no blocks leaves the stored block values in place: orient
        // still reads "3".
        loaded.updateUserData(new JSONObject("{\"login\":\"parse@test.example\",\"name\":\"Pia\"}"));
        assertEquals("3", loaded.getBlocksMap().get("me").getAttribut("orient").getValue());
    }

    @Test
    public void multiByteLoginsNullMessageZeroWinkedAndNoTagsParse() throws Exception {
        // Two multi-byte logins differing in one character must still get distinct uids.
        OtherUser anna = new OtherUser();
        anna.updateUserData(new JSONObject("{\"login\":\"анна\"}"));
        OtherUser anka = new OtherUser();
        // A null message, a fake value and winked 0 parse together, and fake lands in fakeType.
        assertTrue(anka.updateUserData(new JSONObject("{\"login\":\"анка\",\"message\":null,\"fake\":3,\"winked\":0}")).ok);
        assertTrue(anna.uid != anka.uid);
        assertEquals(3, anka.fakeType);
        // An empty object leaves interestList empty, not null, since isEmpty is called on it.
        anka.initUserInterests(new JSONObject("{}"));
        assertTrue(anka.interestList.isEmpty());
    }

    /**
     * Renders one attribute of the user's block through the schema's attribute definition, by
     * block name and attribute name.
     */
    private static String text(OtherUser user, ProfileBlock block, String name) {
        ProfileAttrAbstract attr = block.getElements().get(name);
        UserBlockAttr value = user.getBlocksMap().get(block.name).getAttribut(name);
        return attr.convertValueToString(user, value);
    }

    @Test
    public void messageAttachmentsGiveTheirMediaUrl() throws Exception {
        TestSupport.server();
        // Emptied first so the wait below sees the map refilled by this dictionary request, not
        // left over from an earlier test.
        LPApplication.stickerMap.clear();
        LPApplication.getInstance().getAccountService().getConstantDictionaryAsync();
        // the last sticker of the dictionary: the map is complete (it is filled on another thread)
        TestSupport.waitUntil(() -> LPApplication.stickerMap.containsKey(304));
        ChatMessage message = new ChatMessage();
        // Five attachments come in, an image with photoId 3, a sticker 101, an image with an empty
        // URL, an image with photoId 0 and a gift, but only two end up in attachList, the image
        // with photoId 3 first.
        message.initMessage(new JSONObject("{\"mid\":5,\"muid\":5,\"time\":1700000000,\"type\":0,\"status\":1,\"msg\":\"\","
                + "\"attach\":[{\"type\":\"image\",\"url\":\"http://127.0.0.1:18765/photos/3/@.png\",\"photoId\":3},"
                + "{\"type\":\"stick\",\"id\":101},{\"type\":\"image\",\"url\":\"\"},"
                + "{\"type\":\"image\",\"url\":\"http://127.0.0.1:18765/photos/9/@.png\",\"photoId\":0},{\"type\":\"gift\"}]}"));
        List<String> urls = mediaUrls(message);
        assertEquals(2, urls.size());
        assertEquals("http://127.0.0.1:18765/photos/3/@.png", urls.get(0));

        // A second message given only the raw attachData string must rebuild the same list through
        // initORM, with the same URLs in the same order.
        ChatMessage stored = new ChatMessage();
        stored.attachData = message.attachData;
        stored.initORM();
        assertEquals(urls, mediaUrls(stored));
    }

    /**
     * Collects getMediaURL of each parsed attachment in list order.
     */
    private static List<String> mediaUrls(ChatMessage message) {
        List<String> urls = new ArrayList<>();
        for (AbstractAttach attach : message.attachList) {
            urls.add(attach.getMediaURL());
        }
        return urls;
    }
}
