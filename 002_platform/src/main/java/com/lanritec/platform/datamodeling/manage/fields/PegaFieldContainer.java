/*
 * Carries one field's type, context class and translator, together with its property record and
 * field page. FieldTypeFactory builds it and sets one of the two pages, and the translator derives
 * the other. create and handleRemovalOfProperty then write the property record to the database and
 * commit.
 */
package com.lanritec.platform.datamodeling.manage.fields;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.runtime.PublicAPI;

import java.time.Duration;
import java.time.Instant;

/**
 * A field of a class's data model; its property record is saved and deleted through the
 * database.
 */
public class PegaFieldContainer implements IPegaFieldContainer {

  private static final LogHelper oLog = new LogHelper(PegaFieldContainer.class);

  private final PublicAPI tools;
  private final Database database;
  private final String contextClass;
  private final String objectClass;
  private final String stringType;
  private final IPegaFieldTranslator translator;
  /**
   * The two pages are mutable and unsynchronized; one is set first and the translator fills the
   * other.
   */
  private ClipboardPage fieldPage;
  private ClipboardPage propertyPage;

  public PegaFieldContainer(PublicAPI aTools, Database aDatabase, String aContextClass, String aObjectClass, String aStringType,
      IPegaFieldTranslator aTranslator) {
    tools = aTools;
    database = aDatabase;
    contextClass = aContextClass;
    objectClass = aObjectClass;
    stringType = aStringType;
    translator = aTranslator;
  }

  /** Logs the start of a step and returns its start time. */
  public static Instant logStartTime(String aStep) {
    // Logs at debug level only; the returned instant is passed to calculateExecutionTime when the
    // step ends.
    oLog.debug("%s started", aStep);
    return Instant.now();
  }

  /** Logs how long the step that started at aStart took. */
  public static void calculateExecutionTime(Instant aStart, String aStep) {
    // The duration is a wall-clock difference in milliseconds; e.g. a step that started 1.25 s
    // before logs 1250 ms.
    oLog.debug("%s took %d ms", aStep, Duration.between(aStart, Instant.now()).toMillis());
  }

  @Override
  public String actualObjectClass() {
    return objectClass;
  }

  @Override
  public String getStringType() {
    return stringType;
  }

  @Override
  public String getContextClass() {
    return contextClass;
  }

  @Override
  public PublicAPI getTools() {
    return tools;
  }

  @Override
  public IPegaFieldTranslator getTranslator() {
    return translator;
  }

  @Override
  public ClipboardPage getFieldPage() {
    return fieldPage;
  }

  @Override
  public void setFieldPage(ClipboardPage aFieldPage) {
    fieldPage = aFieldPage;
  }

  @Override
  public ClipboardPage getPropertyPage() {
    return propertyPage;
  }

  @Override
  public void setPropertyPage(ClipboardPage aPropertyPage) {
    propertyPage = aPropertyPage;
  }

  @Override
  public void create() {
    // The property record is rebuilt from the field page before each save, so this needs a field
    // page and a translator. The base field type is built without a translator.
    translator.translateToProperty(this);
    database.save(propertyPage, false, false);
    // The save is committed in the same call.
    database.commit();
  }

  @Override
  public void handleRemovalOfProperty() {
    // Only the keys are set: a Rule-Obj-Property page with the context class and the field's name
    // as property name. getHandle builds from it the handle of the record to delete.
    ClipboardPage keys = tools.createPage("Rule-Obj-Property", "");
    keys.putString("pyClassName", contextClass);
    keys.putString("pyPropertyName", fieldPage.getString("pyFieldName"));
    try {
      // Any failure of the handle lookup, the delete or the commit is rethrown unchecked.
      database.delete(database.getHandle(keys), false, false, true, null);
      database.commit();
    } catch (Exception e) {
      throw new PRRuntimeException(e);
    }
  }
}
