package com.lanritec.platform.indexer.engine.facade.database;

import java.util.Iterator;

/**
 * Iterates over what a database query gives, holding the query's resources until it is closed.
 *
 * @param <T> the type of the items
 */
public interface DatabaseIterator<T> extends Iterator<T>, AutoCloseable {
}
