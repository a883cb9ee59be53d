package com.lanritec.platform.newappapi.datamgmt.manager;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.newapplication.datamgmt.IRuleGenFactory;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.EmbeddedPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ScalarPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.exception.RecordAPIException;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.DataModelManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.datamgmt.RuleUtility;
import com.lanritec.platform.newappapi.datamgmt.utils.OASUtils;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Builds data classes and properties from an OpenAPI schema. Classes are created while the schema
 * is walked; properties are created only afterwards, in the order they were collected.
 */
public class DataModelManagerImpl implements DataModelManager {

  private static final LogHelper logger = new LogHelper(DataModelManager.class);

  private static final String PROPERTY_MODE_PAGE = "Page";

  private static final String PROPERTY_MODE_PAGE_LIST = "PageList";

  private static final String PROPERTY_MODE_STRING = "String";

  private static final String OBJECT_SCHEMA_TYPE = "object";

  private static final String ARRAY_SCHEMA_TYPE = "array";

  private static final String PROPERTY_OBJ_CLASS = "Rule-Obj-Property";

  static final String STRING_TYPE = "pyStringType";

  private final RuleUtility ruleUtility;

  public final Supplier<PRThread> prThreadSupplier;

  private final IRuleGenFactory ruleManagerFactory;

  public DataModelManagerImpl(Supplier<PRThread> prThreadSupplier, RuleUtility ruleUtility,
      IRuleGenFactory ruleManagerFactory) {
    this.prThreadSupplier = prThreadSupplier;
    this.ruleUtility = ruleUtility;
    this.ruleManagerFactory = ruleManagerFactory;
  }

  @Override
  public void generateDataModel(String dataClassName, OpenAPI openAPI, Schema<?> schema,
      RecordAPIConfiguration recordAPIConfiguration) {

    // A blank name is rejected before any rule is created, so nothing is written for bad input.
    if(StringUtils.isBlank(dataClassName))
      throw new IllegalArgumentException("Data class name cannot be blank");

    // creating all classes
    List<PropertyInfo> propertyInfoList =
        generateClassesFromSchema(openAPI, schema, dataClassName, new ArrayList<>(), recordAPIConfiguration, new HashSet<>());

    // creating all properties
    for (PropertyInfo propInfo : propertyInfoList) {
      logger.debug(String.format("Attempting to create property: %s for data type: %s", propInfo,
          propInfo.getClassName()));
      ClipboardPage propertyPage;
      if (PROPERTY_MODE_PAGE.equals(propInfo.getMode()) || PROPERTY_MODE_PAGE_LIST.equals(
          propInfo.getMode())) {
        propertyPage = ruleManagerFactory.getPropertyManager().createEmbeddedProperty(propInfo.getLabel(),
            propInfo.getClassName(), getEmbeddedPropType(propInfo.getMode()),
            propInfo.getPageClass(), recordAPIConfiguration);
      } else {
        propertyPage = ruleManagerFactory.getPropertyManager().createScalarProperty(propInfo.getLabel(), "",
            propInfo.getClassName(),
            ScalarPropertyType.findByPropertyType(propInfo.getType()), recordAPIConfiguration);
      }
      // The stored name becomes the generated pyPropertyName, which can differ from the schema
      // label. The marking loop below relies on this name.
      propInfo.setName(propertyPage.getString("pyPropertyName"));
    }

    // A failed commit is logged and thrown, so no property is marked as relevant afterwards.
    try {
      ruleUtility.commit();
    } catch (DatabaseException e) {
      logger.error("Error occurred while committing the transaction", e);
      throw new RecordAPIException("Error occurred while committing the transaction", e);
    }

    // updating all properties as relevant record after creating all rules
    for (PropertyInfo propInfo : propertyInfoList) {
      // Runs only after every property page exists and its generated name has been recorded.
      ruleManagerFactory.getPropertyManager().markAsRelevant(propInfo.getClassName(), propInfo.getName(),
          recordAPIConfiguration.getRuleSetName());
    }
  }

  /**
   * Generates class and property information from a given OpenAPI schema.
   *
   * This method processes OpenAPI schemas, resolves references and named schemas, and populates a list
   * with information about classes and properties.
   *
   * @param openAPI The OpenAPI document.
   * @param schema The OpenAPI schema to process.
   * @param className The name of the class being processed.
   * @param propertyInfoList  A list to store PropertyInfo objects containing information about classes and properties.
   * @param recordAPIConfiguration api configuration.
   * @param componentsOnPath The named schemas being walked above this one; one met again is not walked again.
   *
   * @return List<PropertyInfo> A list containing information about classes and properties.
   */
  private List<PropertyInfo> generateClassesFromSchema(OpenAPI openAPI, Schema<?> schema,
      String className, List<PropertyInfo> propertyInfoList, RecordAPIConfiguration recordAPIConfiguration,
      Set<String> componentsOnPath) {
    // Array items are walked under the same class, so a top-level array of Pet adds Pet's
    // properties to dataClassName itself.
    if (schema instanceof ArraySchema arrSchemaNode) { // array schema node has items node inside it
      propertyInfoList = generateClassesFromSchema(openAPI, arrSchemaNode.getItems(), className,
          propertyInfoList, recordAPIConfiguration, componentsOnPath);
    } else if (OBJECT_SCHEMA_TYPE.equalsIgnoreCase(schema.getType()) || schema.getProperties() != null) {
      // handling the case where the schema is an object type with properties; a free-form object has none
      Map<String, ?> propToSchemaMap = schema.getProperties() == null ? Map.of() : schema.getProperties();
      for (Map.Entry<String, ?> entry : propToSchemaMap.entrySet()) {
        String propLabel = entry.getKey();
        Schema<?> schemaNode = (Schema<?>) entry.getValue(); // getting value of property under the properties node
        // situation where the schema part is a reference to other named schema object
        String ref = schemaNode.get$ref();
        String type = schemaNode.getType();

        // A property that has only a $ref is handled as an object. It gets Page mode and its own
        // class.
        if (StringUtils.isBlank(type)) {
          if (ref != null && !ref.isEmpty()) {
            // object model ref should have the object type
            // e.g. openApi schema Pet: {$ref: "#/components/schemas/Category"}
            type = OBJECT_SCHEMA_TYPE;
          }
        }

        String pegaType = getType(type, schemaNode.getFormat());
        // Any type other than object or array, including a blank one, gives String mode and is
        // created as a scalar property.
        String mode = convertToPegaMode(type);
        PropertyInfo propInfo = new PropertyInfo(propLabel);
        propInfo.setClassName(className);
        propInfo.setType(pegaType);
        propInfo.setLabel(propLabel);
        propInfo.setMode(mode);

        // setting sup class if needed
        if (ARRAY_SCHEMA_TYPE.equalsIgnoreCase(type) || OBJECT_SCHEMA_TYPE.equalsIgnoreCase(type)
            || (ref != null && !ref.isEmpty())) {
          String pageClass = "";
          // A scalar array gets a SingleValue page class. The recursion below then reaches scalar
          // items that match no branch and have no $ref, so it adds nothing.
          if (OASUtils.isScalarArray(schemaNode)) {
            pageClass = processScalarArraySchemaNode(propInfo, schemaNode, propertyInfoList);
          } else {
            pageClass = processObjectOrArraySchemaNode(className, propInfo, propertyInfoList, recordAPIConfiguration);
          }

          // Nested properties are collected under the page class, or under the existing embedded
          // class when the property was already defined.
          propertyInfoList =
              generateClassesFromSchema(openAPI, schemaNode, pageClass, propertyInfoList, recordAPIConfiguration, componentsOnPath);
        } else {
          processScalarSchemaNode(className, propInfo, propertyInfoList);
        }
      }
    } else {// situation where the schema part is a reference to other named schema object
      // Only local component references resolve. For example, "#/components/schemas/Category"
      // gives "Category"; any other $ref is skipped.
      String componentName = getComponentName(schema.get$ref());

      // A schema that holds itself, such as a tree node's children, is walked once on each path.
      if (componentName != null && componentsOnPath.add(componentName)) {
        Schema<?> resolvedSchema =
            openAPI.getComponents().getSchemas().get(componentName);
        propertyInfoList =
            generateClassesFromSchema(openAPI, resolvedSchema, className, propertyInfoList, recordAPIConfiguration, componentsOnPath);
        componentsOnPath.remove(componentName);
      }
    }
    return propertyInfoList;
  }

  /**
   * processing the case where the schema is an scalar array type
   *
   * @param propInfo  property info .
   * @param schema  openAPI schema.
   * @param propertyInfoList  property info.
   *
   * return class value for array type
   */
  private static String processScalarArraySchemaNode(PropertyInfo propInfo, Schema<?> schema,
      List<PropertyInfo> propertyInfoList) {
    Schema<?> scalarSchema = ((ArraySchema) schema).getItems();
    // For example, items of type string with format date give "SingleValue-Date".
    String className = "SingleValue-" + getType(scalarSchema.getType(), scalarSchema.getFormat());

    propInfo.setPageClass(className);
    propertyInfoList.add(propInfo);

    return className;
  }

  /**
   * Processes an object schema node by creating and setting a class page for a property.
   * If the property does not exist, the method creates a new class page, performs some configurations,
   * and updates the provided propertyInfo and propertyInfoList. If the property already
   * exists, the method retrieves the existing class page.
   *
   * @param className             The name of the class.
   * @param propInfo              The information about the property to be set.
   * @param propertyInfoList      The list of property information to be updated.
   * @param recordAPIConfiguration api configuration.
   * @return the class page that is setup for the embedded property under the class
   */
  private String processObjectOrArraySchemaNode(String className, PropertyInfo propInfo,
      List<PropertyInfo> propertyInfoList, RecordAPIConfiguration recordAPIConfiguration) {

    String pageClass = "";
    String propLabel = propInfo.getLabel();
    String propName = ruleUtility.getRecordID(propLabel, PROPERTY_OBJ_CLASS);

    // True here means the dictionary returned a blank pyStringType for this name. Only then are a
    // new abstract class and default action created, and the property queued.
    if (isPropertyExists(className, propName)) {
      ClipboardPage classPage = ruleManagerFactory.getClassManager().createAbstractClass(propLabel, className,
          false, ruleUtility.getDataClass(), recordAPIConfiguration);

      ruleManagerFactory.getClassManager().addDefaultAction(classPage, recordAPIConfiguration);

      pageClass = classPage.getString("pyClassName");
      propInfo.setPageClass(pageClass);
      propertyInfoList.add(propInfo);
    } else {
      ImmutablePropertyInfo propertyInfo = prThreadSupplier
          .get()
          .getDictionary()
          .getImmutablePropertyInfo(className, propName);

      // The property is not queued again; its existing embedded page class is reused for the
      // nested properties.
      pageClass = propertyInfo.getEmbeddedPageClass();
    }
    return pageClass;
  }

  /**
   * processing the case where the schema is an scalar type
   *
   * @param className The name of the class.
   * @param propInfo  property info.
   * @param propertyInfoList  property info.
   */
  private void processScalarSchemaNode(String className, PropertyInfo propInfo,
      List<PropertyInfo> propertyInfoList) {
    // The lookup uses the record ID derived from the label, not the raw label.
    String propName = ruleUtility.getRecordID(propInfo.getLabel(), PROPERTY_OBJ_CLASS);

    // Only properties whose dictionary pyStringType is blank are queued for creation.
    if (isPropertyExists(className, propName)) {
      propertyInfoList.add(propInfo);
    }
  }

  private static String getComponentName(String s) {
    if (s == null) {
      return null;
    }
    if (s.startsWith("#/components/schemas/")) {
      return s.substring("#/components/schemas/".length());
    }
    return null;
  }

  /**
   * Returns true when fromDefinition yields a blank pyStringType for the class and property, and
   * false when a type is defined.
   */
  private boolean isPropertyExists(String className, String propertyName) {
    final var propertyType = prThreadSupplier
        .get()
        .getDictionary()
        .fromDefinition(className, propertyName, STRING_TYPE);
    return StringUtils.isBlank(propertyType);
  }

  private static class PropertyInfo {

    private String name;

    private String type;

    private String mode;

    private String pageClass;

    private String label;

    private String className;

    PropertyInfo(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public String getMode() {
      return mode;
    }

    public void setMode(String mode) {
      this.mode = mode;
    }

    public String getPageClass() {
      return pageClass;
    }

    public void setPageClass(String pageClass) {
      this.pageClass = pageClass;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public String getClassName() {
      return className;
    }

    public void setClassName(String className) {
      this.className = className;
    }
  }

  private static String convertToPegaMode(String type) {
    if ("Object".equalsIgnoreCase(type)) {
      return PROPERTY_MODE_PAGE;
    } else if ("Array".equalsIgnoreCase(type)) {
      return PROPERTY_MODE_PAGE_LIST;
    } else {
      return PROPERTY_MODE_STRING;
    }
  }

  /**
   * Returns null for any mode other than Page or PageList. generateDataModel calls it only for
   * those two modes.
   */
  private static EmbeddedPropertyType getEmbeddedPropType(String mode) {
    if (PROPERTY_MODE_PAGE.equalsIgnoreCase(mode)) {
      return EmbeddedPropertyType.PAGE;
    } else if (PROPERTY_MODE_PAGE_LIST.equalsIgnoreCase(mode)) {
      return EmbeddedPropertyType.PAGE_LIST;
    }
    return null;
  }

  /**
   * Maps the type first and the format second. A missing or unknown type falls back to the format:
   * int64 gives Integer and Decimal gives Decimal. Anything else becomes Object. For example,
   * ("string", "date-time") gives DateTime.
   */
  private static String getType(String schemaType, String schemaFormat) {
    String type;

    if (OBJECT_SCHEMA_TYPE.equalsIgnoreCase(schemaType)) {
      type = "Object";
    }
    else if ("array".equalsIgnoreCase(schemaType)) {
      type = "Array";
    }
    else if ("integer".equalsIgnoreCase(schemaType)) {
      type = "Integer";
    }
    else if ("number".equalsIgnoreCase(schemaType)) {
      type = "Decimal";
    }
    else if ("string".equalsIgnoreCase(schemaType)) {
      if ("date".equalsIgnoreCase(schemaFormat)) {
        type = "Date";
      } else if ("date-time".equalsIgnoreCase(schemaFormat)) {
        type = "DateTime";
      } else if ("time".equalsIgnoreCase(schemaFormat)) {
        type = "TimeOfDay";
      } else if ("currency".equalsIgnoreCase(schemaFormat) || "percentage".equalsIgnoreCase(
          schemaFormat)) {
        type = "Decimal";
      } else {
        type = "Text";
      }
    }
    else if ("boolean".equalsIgnoreCase(schemaType)) {
      type = "TrueFalse";
    }
    else if ("int64".equalsIgnoreCase(schemaFormat)) {
      type = "Integer";
    }
    else if ("Decimal".equalsIgnoreCase(schemaFormat)) {
      type = "Decimal";
    }
    else {
      type = "Object";
    }

    return type;
  }

}
