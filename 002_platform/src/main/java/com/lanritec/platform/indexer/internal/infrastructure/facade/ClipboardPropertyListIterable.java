package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

import java.util.Collections;
import java.util.Iterator;

/**
 * The pages of a page list property, to iterate over.
 */
public final class ClipboardPropertyListIterable implements Iterable<ClipboardPage> {

  private final ClipboardProperty list;

  private ClipboardPropertyListIterable(ClipboardProperty aList) {
    list = aList;
  }

  /**
   * @return the pages of the page's list property of the name (none when the page has no such
   *     property).
   */
  public static ClipboardPropertyListIterable of(ClipboardPage aPage, String aListName) {
    return new ClipboardPropertyListIterable(aPage.containsKey(aListName) ? aPage.getProperty(aListName) : null);
  }

  @Override
  public Iterator<ClipboardPage> iterator() {
    if (null == list) {
      return Collections.emptyIterator();
    }
    Iterator<ClipboardProperty> entries = list.iterator();
    return new Iterator<ClipboardPage>() {
      @Override
      public boolean hasNext() {
        return entries.hasNext();
      }

      @Override
      public ClipboardPage next() {
        return entries.next().getPageValue();
      }
    };
  }
}
