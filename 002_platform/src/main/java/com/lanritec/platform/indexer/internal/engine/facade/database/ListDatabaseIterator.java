package com.lanritec.platform.indexer.internal.engine.facade.database;

import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;

import java.util.Iterator;
import java.util.List;

/**
 * A database iterator over results already read (nothing to close).
 *
 * @param <T> the type of the items
 */
class ListDatabaseIterator<T> implements DatabaseIterator<T> {

  private final Iterator<T> items;

  ListDatabaseIterator(List<T> items) {
    this.items = items.iterator();
  }

  @Override
  public boolean hasNext() {
    return items.hasNext();
  }

  @Override
  public T next() {
    return items.next();
  }

  @Override
  public void close() {
  }
}
