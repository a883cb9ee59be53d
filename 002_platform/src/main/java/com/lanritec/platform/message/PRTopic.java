package com.lanritec.platform.message;

import java.io.Serializable;

/**
 * A topic this node listens on; closing it stops the listening.
 */
public interface PRTopic<E extends Serializable> {
    void close();
}
