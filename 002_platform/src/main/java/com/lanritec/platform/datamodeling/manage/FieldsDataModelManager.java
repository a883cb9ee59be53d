/*
 * Turns an application's property records for a class into a field view and keeps those records in
 * step with field edits. getDataModelForClass loads the property record pages through the helper
 * and then asks the app data model for the class's relevant fields. If asked, it tags each result
 * with its field class and a localized label. translateDataModelForClass reuses that list and
 * turns each property page into a field page, using a container chosen by the field factory and
 * that container's translator. The reverse translation, create/update and delete each start by
 * letting the factory pick a container from a field page, and they quietly do nothing when it
 * picks none.
 */
package com.lanritec.platform.datamodeling.manage;

import com.google.inject.Inject;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.datamodeling.IAppDataModel;
import com.lanritec.pegarules.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRStackFrame;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.platform.datamodeling.application.internal.AppDataModelHelper;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;

import java.time.Instant;

/**
 * DBO logic related to the Application's data model.
 * Specifically, this class handles translating the properties from the database into the fields format,
 * as well as maintenance of those fields (deletion, creation or update).
 */
public class FieldsDataModelManager implements IFieldsDataModelManager {

  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** The app data model. */
  private final IAppDataModel appDataModel;

  /** The field factory. */
  private final FieldTypeFactory fieldFactory;

  /** The helper. */
  private final AppDataModelHelper helper;


  /**
   * Instantiates a new fields data model manager.
   *
   * @param appDataModel the app data model
   * @param fieldFactory the field factory
   * @param helper the helper
   */
  @Inject
  public FieldsDataModelManager(final IAppDataModel appDataModel,
          final FieldTypeFactory fieldFactory, final AppDataModelHelper helper) {
    this.appDataModel = appDataModel;
    this.fieldFactory = fieldFactory;
    this.helper = helper;
  }


  /**
   * Returns the page built by the app data model, whose pxResults list holds one page per
   * property. When includeFieldTypeInfo is true, those pages are changed in place to gain
   * pyPropertyType and pyName. aTools is cast to PegaAPI, so any other PublicAPI implementation
   * fails with a ClassCastException.
   */
  public ClipboardPage getDataModelForClass(PublicAPI aTools, String contextClass, boolean includeFieldTypeInfo) {

    // This instant is measured again after the record pages load and once more by the caller of
    // the timing helper.
    Instant start = PegaFieldContainer.logStartTime("Get data model");

    // Load the relevant record data pages for properties of the class
    ParameterPage params = new ParameterPage();
    // The class name reaches the helper only through the RelevantClass parameter, and the property
    // records are loaded before the field lookup below.
    params.putString("RelevantClass", contextClass);
    helper.loadRelevantRecordDataPages((PegaAPI) aTools, "Rule-Obj-Property", params);


    PegaFieldContainer.calculateExecutionTime(start, "Relevant record caches loaded");

    ClipboardPage returnPage = appDataModel.getRelevantFieldsForClass((PegaAPI) aTools, contextClass);

    if (includeFieldTypeInfo) {
      ClipboardProperty returnPageProps = returnPage.getProperty("pxResults");
      // Clipboard page lists are indexed from 1, so the loop runs from 1 to size inclusive; an
      // empty result list skips it entirely.
      for (int i = 1; i <= returnPageProps.size(); i++) {
        ClipboardPage propertyPage = returnPageProps.getPageValue(i);
        // The container's actualObjectClass is written onto the property page as pyPropertyType
        // and also names the class of the scratch page used for localization.
        IPegaFieldContainer fieldContainer = fieldFactory.determineFieldTypeFromProperty(aTools, contextClass,
                propertyPage);
        String pegaFieldClass = fieldContainer.actualObjectClass();
        propertyPage.putString("pyPropertyType", pegaFieldClass);

        // Localize field label.
        ClipboardPage stackPage = aTools.createPage(pegaFieldClass, "");
        // A scratch page of the field class is pushed as the current stack frame so that the
        // FieldLabel lookup of pyCaption runs with that page in context. The frame is popped right
        // after so it does not carry into the next property.
        PRStackFrame stackFrame = ((PegaAPI) aTools).pushStackFrame(null, stackPage, true, false, PRStackFrame.Type.DEFAULT, "LocalizeType");
        propertyPage.putString("pyName", aTools.getLocalizedTextForString("pyCaption", "FieldLabel"));
        ((PegaAPI) aTools).popStackFrame(stackFrame, false);
      }
    }
    return returnPage;
  }


  /**
   * Builds a fresh Code-Pega-List whose pxResults holds one field page per translatable property.
   * For example, with 3 properties where 1 has no translator, the list has 2 entries.
   */
  public ClipboardPage translateDataModelForClass(PublicAPI aTools, String contextClass) {

    Instant start = PegaFieldContainer.logStartTime("Translate data model");
    // Passing false skips the per-property type lookup and localization, because each property's
    // type is worked out again by determineFieldType during translation.
    ClipboardPage classPage = getDataModelForClass((PegaAPI) aTools, contextClass, false);

    PegaFieldContainer.calculateExecutionTime(start, "Relevant fields for class");

    // The loop is timed separately, while start still spans the whole method at the final timing
    // call.
    Instant intermediate = Instant.now();
    ClipboardProperty classProperties = classPage.getProperty("pxResults");

    ClipboardPage resultsContainer = aTools.createPage("Code-Pega-List", "");

    for (int i = 1; i <= classProperties.size(); i++) {
      ClipboardPage propertyPage = classProperties.getPageValue(i);
      ClipboardPage fieldPage = translatePropertyToFieldPage(aTools, contextClass, propertyPage);
      // A null page means the factory found no container or no translator, and such properties are
      // left out of the results.
      if (fieldPage != null) {
        System.out.println("------------------------------");
        resultsContainer.getProperty("pxResults").add(fieldPage);
      }
    }
    PegaFieldContainer.calculateExecutionTime(intermediate, "Time to process results");
    PegaFieldContainer.calculateExecutionTime(start, "Translate data model");

    System.out.println("------------------------------");
    return resultsContainer;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.pegarules.priv.datamodeling.IFieldsDataModelManager#translatePropertyToFieldPage(com
   * .pega.pegarules.pub.runtime.PublicAPI, java.lang.String,
   * com.lanritec.pegarules.pub.clipboard.ClipboardPage)
   */
  public ClipboardPage translatePropertyToFieldPage(PublicAPI aTools, String contextClass,
          ClipboardPage propertyDefinition) {
    // This uses determineFieldType rather than the FromProperty variant used for type info, so the
    // two paths may pick containers differently.
    IPegaFieldContainer fieldContainer = fieldFactory.determineFieldType(aTools, contextClass, propertyDefinition);
    if (fieldContainer == null || fieldContainer.getTranslator() == null) {
      return null;
    }
    // The translator fills the container's field page in place, so it must run before getFieldPage
    // is read.
    fieldContainer.getTranslator().translateToFieldPage(fieldContainer);
    return fieldContainer.getFieldPage();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.lanritec.pegarules.priv.datamodeling.IFieldsDataModelManager#
   * translateFieldToPropertyPage
   * (com.lanritec.pegarules.pub.runtime.PublicAPI,
   * com.lanritec.pegarules.pub.clipboard.ClipboardPage)
   */
  public ClipboardPage translateFieldToPropertyPage(PublicAPI aTools, ClipboardPage fieldPage) {
    IPegaFieldContainer fieldContainer = fieldFactory.determineFieldTypeFromField(aTools, fieldPage);
    if (fieldContainer == null || fieldContainer.getTranslator() == null) {
      return null;
    }

    // This mirrors the forward path: the translator fills the container's property page, and only
    // then is it returned.
    fieldContainer.getTranslator().translateToProperty(fieldContainer);
    return fieldContainer.getPropertyPage();
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.pegarules.priv.datamodeling.IFieldsDataModelManager#createOrUpdateProperty
   * (com.lanritec.pegarules.pub.runtime.PublicAPI,
   * com.lanritec.pegarules.pub.clipboard.ClipboardPage)
   */
  public void createOrUpdateProperty(PublicAPI aTools, ClipboardPage fieldPage) {
    // A field with no resolvable container or translator is ignored silently; otherwise the
    // container performs the create or update itself.
    IPegaFieldContainer fieldContainer = fieldFactory.determineFieldTypeFromField(aTools, fieldPage);
    if (fieldContainer == null || fieldContainer.getTranslator() == null) {
      return;
    }

    fieldContainer.create();
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.pegarules.priv.datamodeling.IFieldsDataModelManager#deleteProperty
   * (com.lanritec.pegarules.pub.runtime.PublicAPI,
   * com.lanritec.pegarules.pub.clipboard.ClipboardPage)
   */
  public void deleteProperty(PublicAPI aTools, ClipboardPage fieldPage) {
    // Unlike the other field-based methods, delete requires only a container and not a translator.
    IPegaFieldContainer fieldContainer = fieldFactory.determineFieldTypeFromField(aTools, fieldPage);
    if (fieldContainer == null) {
      return;
    }
    fieldContainer.handleRemovalOfProperty();
  }


}
