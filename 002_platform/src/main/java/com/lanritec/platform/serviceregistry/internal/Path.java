package com.lanritec.platform.serviceregistry.internal;

/**
 * A key of the key-value store read as a slash-separated path: "/a/b/c" has the parent "/a/b", and
 * a key of the first level, such as "/a", has the parent "" (the root).
 */
public final class Path {
    private final String key;

    private Path(String aKey) {
        key = aKey;
    }

    public static Path from(String aKey) {
        return new Path(aKey.length() > 1 && aKey.endsWith("/") ? aKey.substring(0, aKey.length() - 1) : aKey);
    }

    public String getParent() {
        int slash = key.lastIndexOf('/');
        return slash <= 0 ? "" : key.substring(0, slash);
    }
}
