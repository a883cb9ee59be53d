// Stand-in for the page layer's scalar property.
package com.lanritec.platform.clipboard.property;

public interface Scalar<T> extends Property {
    T getValue();

    T setValue(T aValue);
}
