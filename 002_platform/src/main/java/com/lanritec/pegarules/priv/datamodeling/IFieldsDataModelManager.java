/*
 * Declares the mapping between a class's property definitions and field pages in both directions.
 * It also covers creating, updating and deleting the property that a field page describes, and a
 * data model read that can include field type information on request. Every call works through the
 * PublicAPI it is given.
 */
package com.lanritec.pegarules.priv.datamodeling;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;

/**
 * A class's data model in the fields format, and the maintenance of its properties.
 */
public interface IFieldsDataModelManager {

  ClipboardPage getDataModelForClass(PublicAPI aTools, String contextClass, boolean includeFieldTypeInfo);

  ClipboardPage translateDataModelForClass(PublicAPI aTools, String contextClass);

  ClipboardPage translatePropertyToFieldPage(PublicAPI aTools, String contextClass, ClipboardPage propertyDefinition);

  ClipboardPage translateFieldToPropertyPage(PublicAPI aTools, ClipboardPage fieldPage);

  void createOrUpdateProperty(PublicAPI aTools, ClipboardPage fieldPage);

  void deleteProperty(PublicAPI aTools, ClipboardPage fieldPage);
}
