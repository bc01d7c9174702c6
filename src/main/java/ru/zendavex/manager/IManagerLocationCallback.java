package ru.zendavex.manager;

import java.util.ArrayList;

import ru.zendavex.data.LPResponse;

/**
 * Result of a suggestion lookup (locations or interests).
 */
public interface IManagerLocationCallback {

    void onFinish(ArrayList<?> list);

    void onException(LPResponse response);
}
