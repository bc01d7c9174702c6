/*
 * Loads the profile structure from the account service and keeps it as a static map from block
 * name to ProfileBlock, in server order. initProfileStructure walks the server's blocks, and
 * initAndAddBlock turns each block's entities into typed attribute objects. For option types,
 * initOptionsElement builds the lists of choices. The new map is built locally and put into
 * mapBlocks only when parsing finishes; a JSONException leaves the previous map in place.
 */
package ru.zendavex.data.profile;

import android.util.Log;

import com.wonder.dating.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

public class ProfileManager {
    private static final String TAG = ProfileManager.class.getSimpleName();
    // имя блока, блок
    private static Map<String, ProfileBlock> mapBlocks = new LinkedHashMap<String, ProfileBlock>();

    private ProfileManager() {

    }

    public static Map<String, ProfileBlock> getBlocks() {
        // Returns the shared map itself, not a copy, so a caller that changes it changes the
        // shared state.
        return mapBlocks;
    }

    /**
     * Вызывает метод серверу, получает структуру профиля и рассовывает по объектам
     *
     * @return ответ сервера, либо ошибка, если структуру не удалось разобрать
     */
    public static synchronized LPResponse initProfileStructure() {
        // Built locally so that a parse failure partway through leaves the previously loaded
        // blocks untouched.
        Map<String, ProfileBlock> blocks = new LinkedHashMap<String, ProfileBlock>();

        LPResponse response = LPApplication.getInstance().getAccountService().initProfile();
        try {
            // When the response is not ok nothing is parsed, but the empty map still replaces
            // mapBlocks below, and the original response is returned.
            if (response.ok) {
                JSONArray jsProfileBlocks = response.jsResponse.optJSONArray("blocks");

                if (jsProfileBlocks != null) {
                    for (int a = 0; a < jsProfileBlocks.length(); a++) {
                        JSONObject jsCurrentBlock = jsProfileBlocks.getJSONObject(a);
                        Log.d("TEST", "initProfileStructure jsCurrentBlock = " + jsCurrentBlock);

                        // Blocks are keyed by "name". A later block with the same name replaces
                        // the earlier one but keeps its first position in the LinkedHashMap.
                        if (jsCurrentBlock != null)
                            initAndAddBlock(blocks, jsCurrentBlock, new ProfileBlock(jsCurrentBlock.optString("name")));
                    }
                }
            }

            if (Arrays.asList(LPApplication.languages).contains(LPApplication.currentLocale.getLanguage())) {
                LPApplication.currentLocale.getLanguage();
            }

            mapBlocks = blocks;
            return response;
        } catch (JSONException e) {
            e.printStackTrace();
            return new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_unknown), response.strServerResponse);
        }
    }

    /**
     * заполняет блок атрибутами из описания и добавляет его в карту блоков
     */
    private static void initAndAddBlock(Map<String, ProfileBlock> blocks, JSONObject jsDescribedBlock, ProfileBlock block) throws JSONException {
        ProfileAttrAbstract profileAttr;
        // optString gives "" for a missing key at block level.
        block.setDescription(jsDescribedBlock.optString("desc"));
        block.setIcon(jsDescribedBlock.optString("icon"));
        block.setChapterHeader(jsDescribedBlock.optString("chapter"));
        JSONArray entities = jsDescribedBlock.optJSONArray("entities");
        // With no "entities" array the method returns before the put at the end, so the block is
        // left out of the map entirely.
        if (entities == null)    // could be 'null'
            return;

        int iLenEntities = entities.length();
        for (int i = 0; i < iLenEntities; i++) {
            // getJSONObject throws if an element is not an object, which aborts the whole init.
            final JSONObject jsAttr = entities.getJSONObject(i);

            if (jsAttr != null) {
                String key = jsAttr.optString("key", "");
                String type = jsAttr.optString("type", "");
                String desc = jsAttr.optString("desc", "");
                int min, max;
                // Entities with these four keys are skipped and never become attributes.
                if ("m_purp".equals(key) || "slang".equals(key) || "flang".equals(key) || "cohabit".equals(key))
                    continue;
                else {
                    // -1 stands for a bound the server did not send. Of the attribute types, only
                    // ProfileAttrInt takes min and max.
                    min = jsAttr.optInt("min", -1);
                    max = jsAttr.optInt("max", -1);
                }
                // format defaults to null rather than "".
                String format = jsAttr.optString("format", null);

                String icon;
                // Attributes in the blocks "meet" and "self" get an empty icon. In other blocks a
                // missing icon falls back to "misc".
                if (!block.name.equals("meet") && !block.name.equals("self")) {
                    icon = jsAttr.optString("icon", "misc");
                } else {
                    icon = "";
                }
                jsAttr.optString("dataclass", "");

                // Each type string is checked with EProfileType.equal. An unrecognised type yields
                // null, which goes to putElement as it is.
                if (EProfileType.INT.equal(type))
                    profileAttr = new ProfileAttrInt(block.name, key, desc, icon, format, min, max);
                else if (EProfileType.STRING.equal(type))
                    profileAttr = new ProfileAttrString(block.name, key, desc, icon, format);
                else if (EProfileType.DATE.equal(type))
                    profileAttr = new ProfileAttrDate(block.name, key, desc, icon, format);
                else if (EProfileType.OPTION_SINGLE.equal(type)) {
                    profileAttr = new ProfileAttrOptionSingle(block.name, key, desc, icon, format);
                    ProfileAttrOptionSingle singleEl = ((ProfileAttrOptionSingle) profileAttr);

                    // getJSONArray throws when "fields" is absent, so option types need their
                    // lists. A missing "other" reads as 0.
                    singleEl.putElements(initOptionsElement(jsAttr.getJSONArray("fields")));
                    singleEl.setOther(jsAttr.optInt("other"));
                } else if (EProfileType.OPTION_SINGLE_GENDER.equal(type)) {
                    profileAttr = new ProfileAttrOptionSingleGender(block.name, key, desc, icon, format);
                    ProfileAttrOptionSingleGender singleGenEl = ((ProfileAttrOptionSingleGender) profileAttr);
                    // Gendered options carry separate lists under "fields_m" and "fields_w", and
                    // both must be present.
                    singleGenEl.putFieldsM(initOptionsElement(jsAttr.getJSONArray("fields_m")));
                    singleGenEl.putFieldsW(initOptionsElement(jsAttr.getJSONArray("fields_w")));
                    singleGenEl.setOther(jsAttr.optInt("other"));
                } else if (EProfileType.OPTION_MULTI.equal(type)) {
                    profileAttr = new ProfileAttrOptionsMulti(block.name, key, desc, icon, format);
                    ProfileAttrOptionsMulti multiOptEl = (ProfileAttrOptionsMulti) profileAttr;
                    multiOptEl.putElements(initOptionsElement(jsAttr.getJSONArray("fields")));
                    multiOptEl.setOther(jsAttr.optInt("other"));
                } else {
                    profileAttr = null;
                }
                block.putElement(profileAttr);
            }
        }
        // The block is added only after all of its entities have been read.
        blocks.put(block.name, block);
    }

    /**
     * По массиву опций элементов профиля (с сервера) создает массив профайлатроопшнфилдов
     *
     * @param jsFieldsArray массив профайлатроопшнфилдов
     */
    private static ProfileAttrOptionFields[] initOptionsElement(JSONArray jsFieldsArray) throws JSONException {
        // One entry per JSON element, in the same order. An empty array gives an empty result.
        ProfileAttrOptionFields[] fieldsArr = new ProfileAttrOptionFields[jsFieldsArray.length()];

        for (int i = 0; i < fieldsArr.length; i++) {
            JSONObject optionsField = jsFieldsArray.getJSONObject(i);
            // getString throws if "value" is missing. A missing "text" falls back to the localized
            // not-set string, and a missing "vdesc" falls back to null.
            fieldsArr[i] = new ProfileAttrOptionFields(optionsField.getString("value"), optionsField.optString("text", LPApplication.getInstance().getString(R.string.str_not_set_value)), optionsField.optString("vdesc", null));
        }

        return fieldsArr;
    }
}
