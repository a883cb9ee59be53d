package com.lanritec.platform.datamodeling.manage.fields;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;

/**
 * A field of a class's data model: its field type, and its property record and field page, which
 * the translator makes from each other.
 */
public interface IPegaFieldContainer {

  /** The class of the field type. */
  String actualObjectClass();

  /** The property type (pyStringType) of the field type, or null for a field type without one. */
  String getStringType();

  String getContextClass();

  PublicAPI getTools();

  /** The translator of the field type, or null when it has none. */
  IPegaFieldTranslator getTranslator();

  ClipboardPage getFieldPage();

  void setFieldPage(ClipboardPage aFieldPage);

  ClipboardPage getPropertyPage();

  void setPropertyPage(ClipboardPage aPropertyPage);

  /** Saves the property record of the field page (creating or updating it). */
  void create();

  /** Deletes the property record of the field page. */
  void handleRemovalOfProperty();
}
