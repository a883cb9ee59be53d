package com.lanritec.platform.datamodeling.manage.fields;

/**
 * Makes a field's field page from its property record, and the other way round.
 */
public interface IPegaFieldTranslator {

  void translateToFieldPage(IPegaFieldContainer aField);

  void translateToProperty(IPegaFieldContainer aField);
}
