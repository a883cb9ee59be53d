/*
 * Holds one value and, when a set changes it, calls each listener in the order it was added with
 * the old and the new value.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * A value whose listeners are told (old value, new value) when it changes.
 */
public class ObservableValue<T> {
    private T value;
    /**
     * Because the list is copy-on-write, a listener added while others are being notified is not
     * called for that change.
     */
    private final List<BiConsumer<T, T>> listeners = new CopyOnWriteArrayList<>();

    public T getValue() {
        return value;
    }

    public void setValue(T aNewValue) {
        T old = value;
        value = aNewValue;
        // Setting an equal value, null over null included, notifies no one, though the value is
        // still replaced.
        if (!Objects.equals(old, aNewValue)) {
            listeners.forEach(listener -> listener.accept(old, aNewValue));
        }
    }

    public void addListener(BiConsumer<T, T> aListener) {
        listeners.add(aListener);
    }
}
