/*
 * Copies a field's name, label and class between its field page and its property record, in either
 * direction. Each translation creates a new page and sets it on the field, replacing the page held
 * before.
 */
package com.lanritec.platform.datamodeling.manage.fields;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * The translator of the scalar field types: a field page (.pyFieldName, .pyLabel, .pyClassName,
 * .pyFieldType) is a property record (.pyPropertyName, .pyLabel, .pyClassName, .pyStringType) of
 * mode String.
 */
public class PegaFieldTranslator implements IPegaFieldTranslator {

  @Override
  public void translateToFieldPage(IPegaFieldContainer aField) {
    ClipboardPage property = aField.getPropertyPage();
    // The field page takes the class of the field type, e.g. Data-Field-Integer for an Integer
    // property. Its class name and type come from the container, not from the property record.
    ClipboardPage fieldPage = aField.getTools().createPage(aField.actualObjectClass(), "");
    fieldPage.putString("pyFieldName", property.getString("pyPropertyName"));
    fieldPage.putString("pyLabel", property.getString("pyLabel"));
    fieldPage.putString("pyClassName", aField.getContextClass());
    fieldPage.putString("pyFieldType", aField.getStringType());
    aField.setFieldPage(fieldPage);
  }

  @Override
  public void translateToProperty(IPegaFieldContainer aField) {
    ClipboardPage fieldPage = aField.getFieldPage();
    ClipboardPage property = aField.getTools().createPage("Rule-Obj-Property", "");
    property.putString("pyClassName", aField.getContextClass());
    property.putString("pyPropertyName", fieldPage.getString("pyFieldName"));
    // The field name serves as both the property name and the rule name.
    property.putString("pyRuleName", fieldPage.getString("pyFieldName"));
    property.putString("pyLabel", fieldPage.getString("pyLabel"));
    property.putString("pyPropertyMode", "String");
    // The record gets mode String and the container's type, e.g. Integer, so FieldTypeFactory
    // later reads it as a scalar of that type.
    property.putString("pyStringType", aField.getStringType());
    aField.setPropertyPage(property);
  }
}
