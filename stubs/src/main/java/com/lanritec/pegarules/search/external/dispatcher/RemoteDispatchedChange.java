// Stand-in for the engine's change of one instance reported by another node (class, key, change type).
package com.lanritec.pegarules.search.external.dispatcher;

public class RemoteDispatchedChange implements DispatchedChange {

    private final String className;
    private final String key;
    private final DispatchedChangeType changeType;
    private final boolean remote;

    public RemoteDispatchedChange(String aClassName, String aKey, DispatchedChangeType aChangeType, boolean aRemote) {
        className = aClassName;
        key = aKey;
        changeType = aChangeType;
        remote = aRemote;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public DispatchedChangeType getChangeType() {
        return changeType;
    }

    public boolean isRemote() {
        return remote;
    }
}
