// Stand-in for the engine's consumer of the remote-change strings that other nodes publish on the cluster's messaging.
package com.lanritec.pegarules.search.external.dispatcher;

public interface RemoteChangeConsumer {

    /** The cluster topic the remote changes are published on. */
    String TOPIC = "SearchRemoteChanges";

    /** The separator between the class name, the key and the change type of a remote change. */
    String SEPARATOR = "\\|";

    void consumeRemoteChange(Object msg, String separator);
}
