package com.lanritec.platform.indexer.internal.publication.facade.relevant;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;

/**
 * Reads the case or data classes of the applications from the records of a class (bound in the
 * injector's set of readers).
 */
public interface RelevantInformationReader {

  /**
   * @return the class whose records are read.
   */
  String getSourceClassName();

  /**
   * @return which of its records are read.
   */
  InstanceSelector prepareInstanceSelector();

  /**
   * @return the classes the record makes relevant.
   */
  RelevantInformation extract(ClipboardPage aRecord);
}
