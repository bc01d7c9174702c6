package ru.zendavex.adapter;

import java.util.Collection;

/**
 * An adapter that takes a further page of items.
 */
public interface IAddData<T> {

    /**
     * Adds the items and returns how many were added.
     */
    int addData(Collection<? extends T> data);
}
