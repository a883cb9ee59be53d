package com.lanritec.platform.serviceregistry.model;

import java.util.Optional;

/**
 * The outcome of a compare-and-put: the value written, or on failure the value that stands, if any.
 */
public final class PutResult {
    private final boolean success;
    private final Value value;

    private PutResult(boolean aSuccess, Value aValue) {
        success = aSuccess;
        value = aValue;
    }

    public static PutResult success(Value aValue) {
        return new PutResult(true, aValue);
    }

    public static PutResult failure(Value aCurrent) {
        return new PutResult(false, aCurrent);
    }

    public static PutResult failure() {
        return new PutResult(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public Optional<Value> getValue() {
        return Optional.ofNullable(value);
    }
}
