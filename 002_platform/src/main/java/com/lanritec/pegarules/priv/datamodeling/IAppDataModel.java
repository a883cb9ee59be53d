package com.lanritec.pegarules.priv.datamodeling;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * The application's data model.
 */
public interface IAppDataModel {

  /** A list page whose .pxResults are the property records of the class. */
  ClipboardPage getRelevantFieldsForClass(PegaAPI aTools, String aClassName);
}
