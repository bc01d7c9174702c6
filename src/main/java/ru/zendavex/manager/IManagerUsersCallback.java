package ru.zendavex.manager;

import java.util.List;

import ru.zendavex.data.LPResponse;

/**
 * Result of one page of a list manager, called on the loading thread.
 */
public interface IManagerUsersCallback {

    /**
     * @param list the page loaded (null: nothing new)
     * @return how many of its items the receiver took
     */
    int onFinish(List list);

    void onException(LPResponse response);
}
