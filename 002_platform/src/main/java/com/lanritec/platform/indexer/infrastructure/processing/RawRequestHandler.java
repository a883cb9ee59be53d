package com.lanritec.platform.indexer.infrastructure.processing;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * Handles the page of a queue item before it is resolved into a request.
 */
public interface RawRequestHandler {

  void handle(ClipboardPage aRequestPage);
}
