/*
 * Keeps released objects for reuse: acquire returns the most recently released item or, when none
 * are free, a new one from the factory, and release keeps at most maxSize items and drops the
 * rest. Items are not reset.
 */
package com.pellania.framework.impl;

import java.util.ArrayList;
import java.util.List;

public class ObjectPool<T> {
    private final List<T> freeItems;
    private final ObjectFactory<T> factory;
    private final int maxSize;

    public ObjectPool(ObjectFactory<T> factory, int maxSize) {
        this.factory = factory;
        this.maxSize = maxSize;
        freeItems = new ArrayList<>(maxSize);
    }

    public T acquire() {
        return freeItems.size() == 0 ? factory.create() : freeItems.remove(freeItems.size() - 1);
    }

    public void release(T item) {
        if (freeItems.size() < maxSize) {
            freeItems.add(item);
        }
    }

    public interface ObjectFactory<T> {
        T create();
    }
}
