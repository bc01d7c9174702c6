package ru.zendavex.manager;

/**
 * A loader that fetches its list page by page.
 */
public interface ILoadingManager {

    void nextPage(IManagerUsersCallback callback);

    boolean isNext();
}
