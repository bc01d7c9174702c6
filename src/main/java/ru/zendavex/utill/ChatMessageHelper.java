package ru.zendavex.utill;

import java.util.HashMap;

import ru.zendavex.data.ChatMessage;

public class ChatMessageHelper {

    /**
     * The messages of a conversation are kept by muid, the id the chat list removes them by; a
     * message with the same muid replaces the one there.
     */
    public static void putChatMessageToMap(HashMap<Long, ChatMessage> map, ChatMessage msg) {

        map.put(msg.muid, msg);
    }
}
