package com.lanritec.platform.datamodeling.manage;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldTranslator;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The field type of a property record or a field page. A scalar property (mode String) of a known
 * type (pyStringType) has the field type of that type; any other property has the base field type
 * Data-Field, which has no translator.
 */
public class FieldTypeFactory {

  static final String BASE_FIELD_CLASS = "Data-Field";

  /** The field type class of each property type. */
  private static final Map<String, String> FIELD_CLASSES = new LinkedHashMap<>();

  static {
    FIELD_CLASSES.put("Text", "Data-Field-Text");
    FIELD_CLASSES.put("Integer", "Data-Field-Integer");
    FIELD_CLASSES.put("Decimal", "Data-Field-Decimal");
    FIELD_CLASSES.put("Date", "Data-Field-Date");
    FIELD_CLASSES.put("TrueFalse", "Data-Field-Boolean");
  }

  private final Database database;
  private final PegaFieldTranslator translator = new PegaFieldTranslator();

  @Inject
  public FieldTypeFactory(Database aDatabase) {
    database = aDatabase;
  }

  private IPegaFieldContainer container(PublicAPI aTools, String aContextClass, String aStringType) {
    String fieldClass = aStringType == null ? null : FIELD_CLASSES.get(aStringType);
    return fieldClass == null ? new PegaFieldContainer(aTools, database, aContextClass, BASE_FIELD_CLASS, null, null)
        : new PegaFieldContainer(aTools, database, aContextClass, fieldClass, aStringType, translator);
  }

  private static boolean isScalar(ClipboardPage aProperty) {
    String mode = aProperty.getString("pyPropertyMode");
    return mode.isEmpty() || "String".equals(mode);
  }

  /** The field type of the property record, the base field type where there is none. */
  public IPegaFieldContainer determineFieldTypeFromProperty(PublicAPI aTools, String aContextClass, ClipboardPage aProperty) {
    IPegaFieldContainer field = container(aTools, aContextClass, isScalar(aProperty) ? aProperty.getString("pyStringType") : null);
    field.setPropertyPage(aProperty);
    return field;
  }

  /** The field type of the property record, or null for a scalar property of no known type. */
  public IPegaFieldContainer determineFieldType(PublicAPI aTools, String aContextClass, ClipboardPage aProperty) {
    if (isScalar(aProperty) && !FIELD_CLASSES.containsKey(aProperty.getString("pyStringType"))) {
      return null;
    }
    return determineFieldTypeFromProperty(aTools, aContextClass, aProperty);
  }

  /** The field type of the field page's class, or null when the class is no field type. */
  public IPegaFieldContainer determineFieldTypeFromField(PublicAPI aTools, ClipboardPage aFieldPage) {
    for (Map.Entry<String, String> type : FIELD_CLASSES.entrySet()) {
      if (type.getValue().equals(aFieldPage.getClassName())) {
        IPegaFieldContainer field = container(aTools, aFieldPage.getString("pyClassName"), type.getKey());
        field.setFieldPage(aFieldPage);
        return field;
      }
    }
    return null;
  }
}
