package com.lanritec.platform.indexer.storage.pegabi;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * The REST service of the BI server.
 */
public interface PegaBIRestConnectAPI {

    /** Publishes the data model (JSON) of the current application; the connector's response page. */
    ClipboardPage publish(String json);
}
