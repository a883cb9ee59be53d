/*
 * Finds properties defined more than once across a class and its descendants that share its search
 * index, and reports the definitions whose modes or types clash.
 * getListOfConflictingPropertiesInSystem builds the candidate classes, leaving out any subtree
 * rooted at a class with its own dedicated index. It then runs one native SQL query for duplicated
 * property names and compares each returned row with the earlier rows of the same name. Page-mode
 * pairs with different page classes are compared recursively through their embedded classes, with
 * the clash path kept in insertion-ordered maps. Properties whose data type is disabled in the
 * cached search model are excused. A few lookups of index names and custom search settings share
 * the injected data provider, model cache and settings.
 */
package com.lanritec.platform.pegasearch.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.exec.external.util.TenantIdentifier;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.SortType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.search.nextgen.ConflictingPropertyInfo;
import com.lanritec.pegarules.priv.search.nextgen.ConflictingPropertyType;
import com.lanritec.pegarules.priv.search.nextgen.datatypes.Field;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.authorization.RequestDescriptor;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.indexer.internal.CachedEntry;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Holds only the three injected collaborators, which the constructor sets and no method reassigns;
 * each call otherwise works on local collections and the current or supplied thread.
 */
public class IndexAdminHelper {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(IndexAdminHelper.class);
  private PRDataProviderForModules dataProvider;
  private FTSDataModelCacheImpl dataModelCache;
  private FTSSettings ftsSettings;
  /**
   * Upper-case page class values treated as generic; when either side of a Page comparison has one
   * of these, the pair counts as a conflict without looking into the embedded classes.
   */
  private static final List<String> GENERICPAGECLASSTYPES = Arrays.asList("$ANY", "$CLASS", "$NONE");
  /**
   * List-like embedded modes; a PageList or PageGroup is compatible with another member of this
   * list but, with nested support on, not with a single Page.
   */
  private static final List<String> EMBEDDEDLISTPROPERTIES = Arrays.asList("PAGELIST", "PAGEGROUP");
  /**
   * Upper-case list modes of scalar values; two list modes never conflict, and a list against a
   * single value conflicts unless the single value maps to the STRING field type.
   */
  private static final List<String> SCALARLIST = Arrays.asList("STRINGLIST", "STRINGGROUP");
  /**
   * Upper-case modes that count as embedded; every other mode returned by the queries is handled
   * as scalar.
   */
  private static final List<String> EMBEDDED_PROPERTY_MODES = Arrays.asList("PAGE", "PAGELIST", "PAGEGROUP");
  private static final String EMBEDDEDPAGE = "PAGE";
  private static final String EMBEDDEDPAGELIST = "PAGELIST";
  private static final String EMBEDDEDPAGEGROUP = "PAGEGROUP";
  /**
   * Mixed-case mode names, passed unchanged as NOT IN values, that getPageProperties leaves out of
   * an embedded class's properties.
   */
  private static final String VALUELIST = "StringList";
  private static final String VALUEGROUP = "StringGroup";
  /**
   * Keys read from the cached model page: the list of indexed properties, and on each entry its
   * name and its disable-data-type flag.
   */
  private static final String PY_FTS_INDEX_PROPERTIES = "pyFTSIndexProperties";
  private static final String PY_DISABLE_DATA_TYPE = "pyDisableDataType";
  private static final String PY_PROPERTY_NAME = "pyPropertyName";

  @Inject
  public IndexAdminHelper(PRDataProviderForModules dataProvider, FTSDataModelCacheImpl dataModelCache, FTSSettings ftsSettings) {
      this.dataProvider = dataProvider;
      this.dataModelCache = dataModelCache;
      this.ftsSettings = ftsSettings;
  }
  /**
   * Gets the list of conflicting property info objects for a given parent class.
   *
   * @param className String name of the parent class for which conflicts should be identified
   * @return Multimap&lt;String, ConflictingPropertyInfo&gt; Returns a Multimap where the key is a propertyName and the values include a list of ConflictingPropertyInfo for that propertyName
   */
  public Multimap<String, ConflictingPropertyInfo> getListOfConflictingPropertiesInSystem(String className) {
      PRThread prThread = getThread();
      // A blank or unknown class falls through to the IllegalArgumentException below. A database
      // failure while reading the class definition surfaces as PRRuntimeException from
      // getClassDef, outside the try block.
      if (!StringUtils.isBlank(className) && null != getClassDef(prThread, className)) {
          try {
              Collection<String> candidateClasses = getListOfDescendantClassesWithoutDedicatedIndexes(className,
                      prThread);
              // Rows come back sorted by property name, so all definitions of one name are
              // processed together; only names defined at least twice among the candidate classes
              // appear.
              List<StringMap> results = fetchlistOfDuplicates(candidateClasses, prThread);
              Multimap<String, ConflictingPropertyInfo> conflicts = ArrayListMultimap.create();
              Multimap<String, ConflictingPropertyInfo> tempMap = ArrayListMultimap.create();
              // Property names listed in the settings are dropped before any comparison, so they
              // can never be reported.
              List<String> propertiesList = ftsSettings.getPropertiesToSkipForConflicts();
              for (StringMap map : results) {
                  String propertyName = map.getString("pyPropertyName");
                  String propertyMode = map.getString("pyPropertyMode");
                  String pageClass = map.getString("pyPageClass");
                  String stringType = map.getString("pyStringType");
                  String appliesToClass = map.getString("pyClassName");
                  if (propertiesList.contains(propertyName)) {
                      continue;
                  }
                  ConflictingPropertyInfo currentPropInfo = new ConflictingPropertyInfo(propertyName, stringType,
                          propertyMode, pageClass, appliesToClass);

                  // In case the property is marked with disable data types
                  // the check for conflict should be around property name
                  // and not type
                  makeThisPropertyTypelessIfApplicable(currentPropInfo, className, prThread);

                  // tempMap holds every definition seen so far for this name, conflicting or not.
                  // The cast holds because ArrayListMultimap.get returns a List. For the first row
                  // of a name this list is empty and the check below returns false.
                  List<ConflictingPropertyInfo> existingEntries = (List<ConflictingPropertyInfo>) tempMap
                          .get(propertyName);
                  // On the first clash for a name, all earlier definitions are copied in so the
                  // report lists every definition, not just the clashing pair; later clashes add
                  // only the current row. Example: rows A (String, Text), B (String, Integer), C
                  // (String, Text), where Text and Integer map to different field types. B clashes
                  // with A, giving [A, B]; C matches A but clashes with B, giving [A, B, C].
                  if (isPropertyConflicting(currentPropInfo, existingEntries)) {
                      if (!conflicts.containsKey(propertyName)) {
                          conflicts.putAll(propertyName, tempMap.get(propertyName));
                      }
                      conflicts.put(propertyName, currentPropInfo);
                  }
                  // Added only after the check so the current row is never compared with itself.
                  tempMap.put(propertyName, currentPropInfo);
              }
              // Names whose reported definitions are all scalar and include a typeless one are
              // dropped as a whole.
              removeFromConflictsMapIfTypeless(conflicts);
              return conflicts;
          } catch (Exception e) {
              throw new PRRuntimeException("Exception while finding conflicting properties on a given class ", e);
          }
      }
      throw new IllegalArgumentException(String.format("Unable to identify the class provided: %s", className));
  }

private void removeFromConflictsMapIfTypeless(Multimap<String, ConflictingPropertyInfo> conflicts) {
  // Iterates over a copy because removeAll on the live multimap while iterating its entries would
  // break the iteration. Once a key has been removed, its remaining entries read an empty list,
  // which isScalarConflictAndTypeless rejects.
  Multimap<String, ConflictingPropertyInfo> copyToMap = ArrayListMultimap.create(conflicts);
 for(Map.Entry<String, ConflictingPropertyInfo> prop :  copyToMap.entries()) {
    List<ConflictingPropertyInfo> properties = (List<ConflictingPropertyInfo>) conflicts.get(prop.getKey());
    if (isScalarConflictAndTypeless(properties)) {
      conflicts.removeAll(prop.getKey());
    }
  }

}
/**
 * True only when every definition maps to SCALAR and at least one is typeless. The first
 * non-scalar definition returns false at once, and an empty list returns false.
 */
private boolean isScalarConflictAndTypeless(List<ConflictingPropertyInfo> properties){
boolean isTypeless =false;
for( ConflictingPropertyInfo prop : properties) {
  if ( prop.isTypeLess()) {
    isTypeless=true;
  }
  if (ConflictingPropertyType.SCALAR != IndexAdminUtils.getConflictingPropertyType( prop.getPropertyMode())) {
    return false;
  }
}
return isTypeless;
}

  // Fetches the definitions of properties defined more than once across the candidate classes, ordered by property name.
  @VisibleForTesting
  List<StringMap> fetchlistOfDuplicates(Collection<String> candidateClasses, PRThread thread) {
      // Labels C1..Cn in the logic must match the labels produced by getFilters. Both derive the
      // chunk count from the same size, so they agree: 2500 classes give three filters and "A AND
      // B AND (C1 OR C2 OR C3)".
      String finalFilterLogic = getFilterLogic(candidateClasses.size());
      // Innermost query: per property name, counts the definitions among the candidate classes in
      // the six allowed modes, and keeps only names whose count is greater than 1.
      INativeSQLBuilder subqueryBuilder2 = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
              .setSecurityEnabled(false)
              .select(
                      NativeSQL.aggregateField(AggregateType.COUNT, "ROP", "pyPropertyName", "pySummaryCount(1)"),
                      NativeSQL.field("ROP", "pyPropertyName", "pyPropertyName"))
              .from("Rule-Obj-Property", "ROP")
              .where(
                      NativeSQL.filter("A", "ROP.pxObjClass", OperatorType.EQ, "Rule-Obj-Property", true),
                      NativeSQL.filter("B", "ROP.pyPropertyMode", OperatorType.IN, new String[] {"String", "StringList", "StringGroup", "Page", "PageList", "PageGroup"}))
              .where(getFilters("C", "ROP.pyClassName", OperatorType.IN, candidateClasses)).filterLogic(finalFilterLogic)
              .having(NativeSQL.havingFilter("Z", "ROP.pyPropertyName", OperatorType.GT, "1", AggregateType.COUNT, true)).havingFilterLogic("Z").setMaxRecords(0);
      // Middle query: the distinct names from the inner query, aliased SQB. The outer filter
      // refers to it by that alias, so the alias and addSubQuery must stay paired.
      INativeSQLBuilder subQueryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
              .setSecurityEnabled(false)
              .select(
                      NativeSQL.field("SQB", "pyPropertyName", "pyPropertyName")).distinct().from(subqueryBuilder2, "SQB").setMaxRecords(0);

  // Outer query: the distinct definition rows for the duplicated names, limited to the same
  // classes and modes and ordered by the second column (pyPropertyName) ascending. The grouping in
  // getListOfConflictingPropertiesInSystem depends on that order.
  INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
          .setSecurityEnabled(false)
          .select(
                  NativeSQL.field("a", "pyClassName", "pyClassName"),
                  NativeSQL.field("a", "pyPropertyName", "pyPropertyName"),
                  NativeSQL.field("a", "pyStringType", "pyStringType"),
                  NativeSQL.field("a", "pyPropertyMode", "pyPropertyMode"),
                  NativeSQL.field("a", "pyPageClass", "pyPageClass")).distinct()
          .from("Rule-Obj-Property", "a")
          .where(
                  NativeSQL.subQueryFilter("A", "a.pyPropertyName", OperatorType.IN, "SQB"),
                  NativeSQL.filter("B", "a.pyPropertyMode", OperatorType.IN, new String[] {"String", "StringList", "StringGroup", "Page", "PageList", "PageGroup"}))
          .where(getFilters("C", "a.pyClassName", OperatorType.IN, candidateClasses)).addSubQuery(subQueryBuilder)
          .filterLogic(finalFilterLogic).orderBy(new SortType[] { SortType.ASC }, new Integer[] { 2 })
          .setMaxRecords(0);
      return dataProvider.executeNativeSQL(queryBuilder, getThread());
  }

  /**
   * Splits the classes into chunks of at most 1000 values, one IN filter each, labelled label1,
   * label2 and so on. Example: 2500 classes give C1 for [0,1000), C2 for [1000,2000) and C3 for
   * [2000,2500). An empty collection yields no filters.
   */
  private Filter[] getFilters(String label, String filterName, OperatorType operatorType, Collection<String> candidateClasses) {
      List<Filter> filters = new ArrayList<Filter>();
      String[] classList = candidateClasses.toArray(new String[] {});
      for (int index = 0; index * 1000 < candidateClasses.size(); index++) {
          int startingIndex = index * 1000;
          int endingIndex = (index + 1) * 1000;
          if (endingIndex > candidateClasses.size()) {
              endingIndex = candidateClasses.size();
          }
          filters.add(NativeSQL.filter(label + (index + 1), filterName, operatorType,
                  Arrays.copyOfRange(classList, startingIndex, endingIndex)));
      }
      return filters.toArray(new Filter[filters.size()]);
  }

  /**
   * Produces one C term per chunk of 1000, matching getFilters. 1000 classes give "A AND B AND
   * C1"; 1001 give "A AND B AND (C1 OR C2)", because the loop appends C2 while 1000 < 1001 and
   * stops at 2000.
   */
  private String getFilterLogic(int aLength) {
      StringBuilder filterLogic = new StringBuilder(128);
      if (aLength > 1000) {
          filterLogic.append("A AND B AND (C1");
          int currentindex = 1;
          while (currentindex * 1000 < aLength) {
              filterLogic.append(" OR ").append("C").append(++currentindex);
          }
          filterLogic.append(")");
      } else {
          filterLogic.append("A AND B AND C1");
      }
      return filterLogic.toString();

  }

  /**
   * Method to get a list of non-indexing classes which should participate in conflict detection.
   *
   * @param parentClass String name of the parent class for which list of descendants with/without should be built.
   * @param prThread    PRThread
   * @return Collection&lt;String&gt; list of class names which don't have any dedicated index.
   */
  public Collection<String> getListOfDescendantClassesWithoutDedicatedIndexes(final String parentClass, PRThread prThread) {

      // Uses sets, so a class reached twice is kept once.
      Set<String> classesWithoutDedicatedIndexes = new HashSet<>();
      Set<String> excludeList = new HashSet<>();

      String className = parentClass;
      ClassDefinition primaryClassDef;

      // The parent itself is always a candidate; only its descendants are tested for a dedicated
      // index.
      classesWithoutDedicatedIndexes.add(className);
      primaryClassDef = getClassDef(prThread, className);
      Iterator itrClassChildren = primaryClassDef.getDescendantIter();
      while (itrClassChildren.hasNext()) {
          primaryClassDef = (ClassDefinition) itrClassChildren.next();
          className = primaryClassDef.getName();

          if (!excludeList.contains(className)) {
              // A descendant with its own index excludes itself and its whole subtree. Classes
              // already excluded are skipped, so their own subtrees are not queried again.
              if (hasOwnDedicatedIndex(prThread, className)) {
                  excludeList.addAll(getAllDescendantsForParentClass(prThread, className, true));
              } else {
                  classesWithoutDedicatedIndexes.add(className);
              }
          }
      }

      // Also removes excluded classes that were added before the ancestor that excludes them was
      // visited, so the result does not depend on the descendant iteration order.
      classesWithoutDedicatedIndexes.removeAll(excludeList);
      if (oLog.isDebugEnabled()) {
          oLog.debug("List of classes that are ignored for conflict detection : " + excludeList);
      }
      return classesWithoutDedicatedIndexes;
  }

  /**
   * True only when a model page exists with pyDedicatedIndex exactly "true" and
   * pyEnableDedicatedIndex exactly "false". These are case-sensitive string comparisons against
   * Boolean's text forms.
   */
  private boolean hasOwnDedicatedIndex(PRThread prThread, String className) {
      ClipboardPage modelPage = IndexAdminUtils.getCustomSearchPropertiesInstanceForClass(className, prThread, dataModelCache, null, false, ftsSettings);
      return null != modelPage && Boolean.TRUE.toString().equals(modelPage.getString("pyDedicatedIndex")) && Boolean.FALSE.toString().equals(modelPage.getString("pyEnableDedicatedIndex"));
  }


  /**
   * @param thread
   * @param parentClass
   * @param includeParentClass
   * @return set of classes which are descendants of the given class, optionally including the class itself.
   */
  public static Set<String> getAllDescendantsForParentClass(PRThread thread, String parentClass, boolean includeParentClass) {
      // Collects the names from the class definition's descendant iterator into a set, adding the
      // parent first only when asked. An unknown class makes getClassDef return whatever the
      // database gives, and the iterator call then depends on it being non-null.
      ClassDefinition primaryClassDef;
      Set<String> allDescendantClassSet = new HashSet<String>();

      if (includeParentClass) {
          allDescendantClassSet.add(parentClass);
      }
      primaryClassDef = getClassDef(thread, parentClass);

      Iterator itrClassChildren = primaryClassDef.getDescendantIter();
      while (itrClassChildren.hasNext()) {
          primaryClassDef = (ClassDefinition) itrClassChildren.next();
          allDescendantClassSet.add(primaryClassDef.getName());
      }
      return (allDescendantClassSet);
  }

  // The class's definition; a failure of the database to read it is wrapped in PRRuntimeException.
  private static ClassDefinition getClassDef(PRThread thread, String className) {
      try {
          return thread.getDatabase().getClassDef(className);
      } catch (com.lanritec.pegarules.pub.database.DatabaseException e) {
          throw new PRRuntimeException(e);
      }
  }

  /**
   * Mockable method to get the thread.
   *
   * @return PRThread PRThread of the current session
   */
  PRThread getThread() {
      return ThreadContainer.get();
  }

  /**
   * Method that checks if a new property conflicts given a set of property definitions previously stored
   * @param newPropertyInfo
   * @param oldPropertiesInfo
   * @return true if conflict, false otherwise.
   */
  private boolean isPropertyConflicting(final ConflictingPropertyInfo newPropertyInfo,
                                               final List<ConflictingPropertyInfo> oldPropertiesInfo) {
      // Compares the new definition with each earlier one and returns true at the first conflict,
      // or false when none conflicts, including when the list is empty. Every branch below assigns
      // isConflicting, so nothing carries over from the previous iteration.
      boolean isConflicting = false;

      for (ConflictingPropertyInfo oldPropertyInfo : oldPropertiesInfo) {


          String newPropertyModeUC = newPropertyInfo.getPropertyMode()
                  .toUpperCase();
          String oldPropertyModeUC = oldPropertyInfo.getPropertyMode()
                  .toUpperCase();
          String oldPropertyPageClassUC = oldPropertyInfo.getPageClass()
                  .toUpperCase();
          String newPropertyPageClassUC = newPropertyInfo.getPageClass()
                  .toUpperCase();

          // if the propertyMode is one of Page,PageList,PageGroup
          if (EMBEDDED_PROPERTY_MODES.contains(newPropertyModeUC)) {

              // The default case cannot be reached, because the enclosing check limits the mode to
              // the three embedded modes.
              switch (newPropertyModeUC) {
                  // if the propertyMode is Page
                  case EMBEDDEDPAGE:
                      // Conflict : nested support is enabled and the existing property is not a Page
                      if (ftsSettings.isNestedSupportEnabled() && (!EMBEDDEDPAGE.equals(oldPropertyModeUC))) {
                          isConflicting = true;
                      }
                      // Conflict : nested support is disabled and the existing property is not Page, PageList or PageGroup
                      else if (!ftsSettings.isNestedSupportEnabled() && (!EMBEDDED_PROPERTY_MODES.contains(oldPropertyModeUC))) {

                          isConflicting = true;
                      } else if (!GENERICPAGECLASSTYPES.contains(newPropertyPageClassUC) && !GENERICPAGECLASSTYPES.contains(oldPropertyPageClassUC)) {
                          if (newPropertyPageClassUC.equals(oldPropertyPageClassUC)) {
                              isConflicting = false;
                          } else {
                              // If the pageClass for both the properties is not same , then iterate through the property
                              // of the embedded class of one to embedded class of other to identify if there is any conflicts.
                              Map<String, String> propertyPath1 = new LinkedHashMap<>();
                              Map<String, String> propertyPath2 = new LinkedHashMap<>();
                              // Each path starts with the defining class mapped to an empty name.
                              // getPath skips it, and isConflictingPropertyTypeless reads it as
                              // the class whose model is consulted.
                              propertyPath1.put(newPropertyInfo.getAppliesToClass(), "");
                              propertyPath2.put(oldPropertyInfo.getAppliesToClass(), "");
                              isConflicting = isPageConflict(newPropertyInfo, oldPropertyInfo, propertyPath1, propertyPath2, getThread());
                          }
                      } else {
                          isConflicting = true;
                      }
                      break;
                  // if the propertyMode is PageList or PageGroup
                  case EMBEDDEDPAGELIST:
                  case EMBEDDEDPAGEGROUP:

                      // Conflict : If nested is true and duplicate properties do not have PAGELIST OR PAGEGROUP
                      if (ftsSettings.isNestedSupportEnabled() && (!EMBEDDEDLISTPROPERTIES.contains(oldPropertyModeUC))) {
                          isConflicting = true;
                      }
                      // Non-Conflict : If nested is false and duplicate property have PAGELIST or PAGEGROUP
                      else if (!ftsSettings.isNestedSupportEnabled() && (EMBEDDEDLISTPROPERTIES.contains(oldPropertyModeUC))) {
                          isConflicting = false;
                      }
                      // Conflict : If nested is false and duplicate properties do not have PAGE or PAGELIST OR PAGEGROUP
                      else if (!ftsSettings.isNestedSupportEnabled() && (!EMBEDDED_PROPERTY_MODES.contains(oldPropertyModeUC))) {
                          isConflicting = true;
                      } else if (!GENERICPAGECLASSTYPES.contains(oldPropertyPageClassUC) && !GENERICPAGECLASSTYPES.contains(newPropertyPageClassUC)) {
                          if (newPropertyPageClassUC.equals(oldPropertyPageClassUC)) {
                              isConflicting = false;
                          } else {
                              Map<String, String> propertyPath1 = new LinkedHashMap<>();
                              Map<String, String> propertyPath2 = new LinkedHashMap<>();
                              propertyPath1.put(newPropertyInfo.getAppliesToClass(), "");
                              propertyPath2.put(oldPropertyInfo.getAppliesToClass(), "");
                              isConflicting = isPageConflict(newPropertyInfo, oldPropertyInfo, propertyPath1, propertyPath2, getThread());
                          }
                      } else {
                          isConflicting = true;
                      }
                      break;
                  default:
                      break;
              }
          } else {
              // Here the new definition is scalar, so any embedded old definition is a conflict.
              if (IndexAdminUtils.getConflictingPropertyType(oldPropertyModeUC) != ConflictingPropertyType.SCALAR) {
                  // if property mode is not scalar then you have a conflict.
                  return true;
              }
              // Both properties are scalar, so compare their field types.
              Field.Type oldPropertyType = IndexAdminUtils.getMatchingESFieldType(oldPropertyInfo.getPropertyType());
              Field.Type newPropertyType = IndexAdminUtils.getMatchingESFieldType(newPropertyInfo.getPropertyType());
              // Scalars compare mapped field types, not raw string types. Two list modes never
              // conflict, a list against a single value conflicts unless the single value maps to
              // STRING, and two single values conflict when their field types differ.
              if (SCALARLIST.contains(oldPropertyModeUC) && SCALARLIST.contains(newPropertyModeUC)) {
                  isConflicting = false;
              } else if (SCALARLIST.contains(newPropertyModeUC)) {
                  isConflicting = oldPropertyType != Field.Type.STRING;
              } else if (SCALARLIST.contains(oldPropertyModeUC)) {
                  isConflicting = newPropertyType != Field.Type.STRING;
              } else {
                  isConflicting = oldPropertyType != newPropertyType;
              }
          }
          if (isConflicting) {
              return true;
          }
      }
      return false;
  }

  /*
   * This method checks the property in parent index to see if developer has disabled data types for the conflicting property.
   */
  private void makeThisPropertyTypelessIfApplicable(ConflictingPropertyInfo property, String className, PRThread prThread) {
      // Only scalar definitions can be marked typeless; embedded ones return at once.
      if (IndexAdminUtils.getConflictingPropertyType(property.getPropertyMode())
              != ConflictingPropertyType.SCALAR) {
          return;
      }
      String clazz = className;
      // When the defining class is an ancestor of the requested class, the requested class's model
      // is read; otherwise the defining class's own model is read. When both are the same class,
      // either outcome reads that class.
      if (!getClassDef(prThread, property.getAppliesToClass()).isAncestorOf(clazz)) {
          clazz = property.getAppliesToClass();
      }
      CachedEntry cacheEntry = dataModelCache.get(clazz, null, prThread, ftsSettings.useDataInstances());
      if (null != cacheEntry && null != cacheEntry.getModelPage()) {
          ClipboardPage modelPage = cacheEntry.getModelPage();
          ClipboardProperty indexProperties = modelPage.getProperty(PY_FTS_INDEX_PROPERTIES);
          Iterator pageIter = indexProperties.iterator();
          while (pageIter.hasNext()) {
              ClipboardPage propPage = ((ClipboardProperty) (pageIter.next())).getPageValue();
              String propName = propPage.getProperty(PY_PROPERTY_NAME).getStringValue();
              // Indexed names may carry a leading dot. The match is case-insensitive and on the
              // top-level name only, so ".Amount" marks Amount but "Customer.Amount" marks
              // nothing.
              propName = propName.startsWith(".") ? propName.substring(1) : propName;
              if (propName.equalsIgnoreCase(property.getPropertyName()) && StringUtils.interpretBoolean(propPage.getProperty(PY_DISABLE_DATA_TYPE).getStringValue())) {
                  property.setTypeLess(true);
                  return;
              }
          }
      }
  }


  private boolean isPageConflict(ConflictingPropertyInfo property1, ConflictingPropertyInfo property2, Map<String,
          String> propertyPath1, Map<String, String> propertyPath2, PRThread thread) {

      // Both definitions must be embedded. The containsKey checks stop recursion when either page
      // class is already on its path, so a class that embeds itself ends as no conflict instead of
      // looping.
      if (EMBEDDED_PROPERTY_MODES.contains(property1.getPropertyMode().toUpperCase()) && EMBEDDED_PROPERTY_MODES.contains(property2.getPropertyMode().toUpperCase())) {
          if (!propertyPath1.containsKey(property1.getPageClass()) && !propertyPath2.containsKey(property2.getPageClass())) {
              // Records pageClass mapped to the property name, so the path maps read like
              // Work-A:"", Data-Addr:"Address", with a member name appended later on a clash.
              propertyPath1.put(property1.getPageClass(), property1.getPropertyName());
              propertyPath2.put(property2.getPageClass(), property2.getPropertyName());
              List<StringMap> propList1 = getPageProperties(property1.getPageClass(), thread);
              Map<ConflictingPropertyType, List<ConflictingPropertyInfo>> propMap1 = new HashMap<>();
              groupPageProperties(propList1, propMap1);
              List<StringMap> propList2 = getPageProperties(property2.getPageClass(), thread);
              Map<ConflictingPropertyType, List<ConflictingPropertyInfo>> propMap2 = new HashMap<>();
              groupPageProperties(propList2, propMap2);
              // Compare the scalar properties of the embedded classes if any conflict return true.
              if (isScalarConflict(propMap1.get(ConflictingPropertyType.SCALAR), propMap2.get(ConflictingPropertyType.SCALAR),
                      propertyPath1, propertyPath2, thread)) {
                  property1.setPropertyPath(getPath(propertyPath1));
                  property2.setPropertyPath(getPath(propertyPath2));
                  return true;
              } else if (isCompositeConflict(propMap1.get(ConflictingPropertyType.SCALAR),
                      propMap2.get(ConflictingPropertyType.EMBEDDED), propertyPath1, propertyPath2)) {
                  property1.setPropertyPath(getPath(propertyPath1));
                  property2.setPropertyPath(getPath(propertyPath2));
                  return true;
              } else if (isCompositeConflict(propMap2.get(ConflictingPropertyType.SCALAR),
                      propMap1.get(ConflictingPropertyType.EMBEDDED), propertyPath1, propertyPath2)) {
                  property1.setPropertyPath(getPath(propertyPath1));
                  property2.setPropertyPath(getPath(propertyPath2));
                  return true;
              } else if (processPageConflicts(propMap1.get(ConflictingPropertyType.EMBEDDED), propMap2.get(ConflictingPropertyType.EMBEDDED),
                      propertyPath1, propertyPath2, thread)) {
                  property1.setPropertyPath(getPath(propertyPath1));
                  property2.setPropertyPath(getPath(propertyPath2));
                  return true;
              } else {
                  return false;
              }
          } else {
              return false;
          }
      } else {
          return false;
      }
  }

  /**
   * Flags only mode clashes, not page-class differences. With nested support off nothing clashes
   * here. With it on, Page against PageList or PageGroup and any non-Page against Page clash,
   * while Page with Page and list with list do not.
   */
  private boolean embeddedTypesAreConflicting(ConflictingPropertyInfo property1, ConflictingPropertyInfo property2) {
      // If nested support is not enabled, embedded types are not treated as conflicting here.

      if (!ftsSettings.isNestedSupportEnabled()) {
          return false;
      }
      // If the first property is Page and the other is PageList or PageGroup
      if (EMBEDDEDPAGE.equalsIgnoreCase(property1.getPropertyMode().toUpperCase())) {
          if (EMBEDDEDLISTPROPERTIES.contains(property2.getPropertyMode().toUpperCase())) {
              return true;
          }
      }
      // If the first property is not Page and the other is Page
      else if (EMBEDDEDPAGE.equalsIgnoreCase(property2.getPropertyMode().toUpperCase())) {
          return true;
      }
      return false;
  }

  /**
   * Reports the first name that is scalar in list1 and embedded in list2, adding that name to both
   * paths. Both lists come from groupPageProperties, which always creates them, so they are never
   * null.
   */
  private boolean isCompositeConflict(List<ConflictingPropertyInfo> list1, List<ConflictingPropertyInfo> list2, Map<String, String> propertyPath1, Map<String, String> propertyPath2) {

      Multimap<String, ConflictingPropertyInfo> scalarList = groupPropertiesByName(list1);
      Multimap<String, ConflictingPropertyInfo> embeddedList = groupPropertiesByName(list2);

      for (Map.Entry<String, ConflictingPropertyInfo> s : scalarList.entries()) {
          if (embeddedList.containsKey(s.getKey())) {
              propertyPath1.put(s.getKey(), s.getValue().getPropertyName());
              propertyPath2.put(s.getKey(), s.getValue().getPropertyName());
              return true;
          }
      }
      return false;
  }

  /**
   * Keeps duplicate names, each under the same key, in list order.
   */
  private Multimap<String, ConflictingPropertyInfo> groupPropertiesByName(List<ConflictingPropertyInfo> list1) {
      Multimap<String, ConflictingPropertyInfo> map = ArrayListMultimap.create();
      for (ConflictingPropertyInfo prop : list1) {
          map.put(prop.getPropertyName(), prop);
      }
      return map;
  }

  /**
   * Reads only properties defined directly on the class (equality on pyClassName, so none
   * inherited), leaving out the StringList and StringGroup modes. Rows are sorted by property name
   * for the two-pointer walks.
   */
  List<StringMap> getPageProperties(String className, PRThread thread) {
      String[] pagePropertyModes = {VALUELIST, VALUEGROUP};
      INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder().select(NativeSQL.field("PC0", "pyClassName", "pyClassName"),
              NativeSQL.field("PC0", "pyPropertyName", "pyPropertyName"),
              NativeSQL.field("PC0", "pyPropertyMode", "pyPropertyMode"),
              NativeSQL.field("PC0", "pyStringType", "pyStringType"),
              NativeSQL.field("PC0", "pyPageClass", "pyPageClass")).distinct()
              .from("Rule-Obj-Property", "PC0")
              .where(NativeSQL.filter("A", "PC0.pyClassName", OperatorType.EQ, className, true),
                  NativeSQL.filter("B", "PC0.pxObjClass", OperatorType.EQ, "Rule-Obj-Property", true),
                  NativeSQL.filter("C", "PC0.pyPropertyMode", OperatorType.NOTIN, pagePropertyModes))
              .filterLogic("A AND B AND C")
              .orderBy(new SortType[] { SortType.ASC }, new Integer[] { 2 })
              .setMaxRecords(0);
      return dataProvider.executeNativeSQL(queryBuilder, thread);
  }

  private void groupPageProperties(List<StringMap> propList, Map<ConflictingPropertyType, List<ConflictingPropertyInfo>> propMap) {
      // Both keys are created before the loop, so callers always get lists, empty when the class
      // has no such properties.
      propMap.put(ConflictingPropertyType.SCALAR, new ArrayList<>());
      propMap.put(ConflictingPropertyType.EMBEDDED, new ArrayList<>());

      for (StringMap prop : propList) {
          String propertyName = prop.getString("pyPropertyName");
          String propertyMode = prop.getString("pyPropertyMode");
          String pageClass = prop.getString("pyPageClass");
          String propertyType = prop.getString("pyStringType");
          String appliesToClass = prop.getString("pyClassName");
          ConflictingPropertyInfo cpi = new ConflictingPropertyInfo(propertyName, propertyType, propertyMode, pageClass, appliesToClass);
          if (EMBEDDED_PROPERTY_MODES.contains(propertyMode.toUpperCase())) {
              propMap.get(ConflictingPropertyType.EMBEDDED).add(cpi);
          } else {
              propMap.get(ConflictingPropertyType.SCALAR).add(cpi);
          }
      }
  }

  /**
   * Two-pointer merge over name-sorted lists; it needs both sorted in the order String.compareTo
   * uses. Example: names [A, C, D] against [B, C]: A<B moves the first pointer, C>B moves the
   * second, and C=C compares types. Unlike the top-level check, raw pyStringType strings are
   * compared here, not mapped field types.
   */
  private boolean isScalarConflict(List<ConflictingPropertyInfo> scalarList1, List<ConflictingPropertyInfo> scalarList2, Map<String,
          String> propertyPath1, Map<String, String> propertyPath2, PRThread thread) {
      int listSize1 = scalarList1.size();
      int listSize2 = scalarList2.size();
      int listPointer1 = 0;
      int listPointer2 = 0;
      while (listPointer1 < listSize1 && listPointer2 < listSize2) {
          if (scalarList1.get(listPointer1).getPropertyName().compareTo(scalarList2.get(listPointer2).getPropertyName()) < 0) {
              listPointer1++;
          } else if (scalarList1.get(listPointer1).getPropertyName().compareTo(scalarList2.get(listPointer2).getPropertyName()) > 0) {
              listPointer2++;
          } else {
              if (!(scalarList1.get(listPointer1).getPropertyType()).equals(scalarList2.get(listPointer2).getPropertyType())) {
                  // The name is added to both paths so the typeless lookup and getPath see the
                  // full nested path. On a reported conflict it stays there for the caller;
                  // otherwise it is removed below before moving on.
                  propertyPath1.put(scalarList1.get(listPointer1).getPropertyName(), scalarList1.get(listPointer1).getPropertyName());
                  propertyPath2.put(scalarList2.get(listPointer2).getPropertyName(), scalarList2.get(listPointer2).getPropertyName());

                  // If one of the duplicate properties have data type disabled,
                  // then treat it as a string, and hence not a conflicting property
                  if (!isConflictingPropertyTypeless(propertyPath1, thread) &&
                          !isConflictingPropertyTypeless(propertyPath2, thread)) {
                      return true;
                  }
                  propertyPath1.remove(scalarList1.get(listPointer1).getPropertyName());
                  propertyPath2.remove(scalarList2.get(listPointer2).getPropertyName());
                  listPointer1++;
                  listPointer2++;
              } else {
                  listPointer1++;
                  listPointer2++;
              }
          }
      }
      return false;
  }

  /**
   * The same two-pointer merge over embedded properties. Matching names with clashing modes end
   * the search at once; matching names with equal page classes are skipped without recursion.
   */
  private boolean processPageConflicts(List<ConflictingPropertyInfo> pageList1, List<ConflictingPropertyInfo> pageList2, Map<String,
          String> propertyPath1, Map<String, String> propertyPath2, PRThread thread) {
      int listSize1 = pageList1.size();
      int listSize2 = pageList2.size();
      int listPointer1 = 0;
      int listPointer2 = 0;
      while (listPointer1 < listSize1 && listPointer2 < listSize2) {
          if (pageList1.get(listPointer1).getPropertyName().compareTo(pageList2.get(listPointer2).getPropertyName()) < 0) {
              listPointer1++;
          } else if (pageList1.get(listPointer1).getPropertyName().compareTo(pageList2.get(listPointer2).getPropertyName()) > 0) {
              listPointer2++;
          } else {
              if (embeddedTypesAreConflicting(pageList1.get(listPointer1), pageList2.get(listPointer2))) {
                  propertyPath1.put(pageList1.get(listPointer1).getPropertyName(), pageList1.get(listPointer1).getPropertyName());
                  propertyPath2.put(pageList2.get(listPointer2).getPropertyName(), pageList2.get(listPointer2).getPropertyName());
                  return true;
              } else {
                  if (!(pageList1.get(listPointer1).getPageClass()).equals(pageList2.get(listPointer2).getPageClass())) {
                      // isPageConflict adds its page-class entries only when it actually recurses.
                      // Comparing sizes afterwards removes them only in that case, leaving the
                      // next sibling pair the same path and never removing an entry owned by an
                      // outer level.
                      int propertyPathSize = propertyPath1.size();
                      if (isPageConflict(pageList1.get(listPointer1), pageList2.get(listPointer2), propertyPath1, propertyPath2, thread)) {
                          return true;
                      }
                      if (propertyPath1.size() != propertyPathSize) {
                          propertyPath1.remove(pageList1.get(listPointer1).getPageClass());
                          propertyPath2.remove(pageList2.get(listPointer2).getPageClass());
                      }
                  }
                  listPointer1++;
                  listPointer2++;
              }
          }
      }
      return false;
  }

  /**
   * The first key of the insertion-ordered path is the top-level defining class, whose model is
   * read.
   */
  private boolean isConflictingPropertyTypeless(Map<String, String> propertyPath, PRThread thread) {
      String conflictingClass = (String) propertyPath.keySet().toArray()[0];
      CachedEntry cacheEntry = dataModelCache.get(conflictingClass, null, thread, ftsSettings.useDataInstances());
      if (null != cacheEntry && null != cacheEntry.getModelPage()) {
          ClipboardPage modelPage = cacheEntry.getModelPage();
          ClipboardProperty indexProperties = modelPage.getProperty(PY_FTS_INDEX_PROPERTIES);
          Iterator pageIter = indexProperties.iterator();
          while (pageIter.hasNext()) {
              ClipboardPage propPage = ((ClipboardProperty) (pageIter.next())).getPageValue();
              String propName = propPage.getProperty(PY_PROPERTY_NAME).getStringValue();
              // Converts an indexed name to path form: strip the leading dot, turn each "." into
              // "().", then collapse a doubled "()". ".Address.City" becomes "Address().City", and
              // "Items().Name" becomes "Items()().Name" and then "Items().Name", so the result is
              // comparable with getPath case-insensitively.
              propName = propName.startsWith(".") ? propName.substring(1) : propName;
              propName = propName.replace(".", "().");
              propName = propName.replace("()()", "()");
              if (propName.equalsIgnoreCase(getPath(propertyPath)) && StringUtils.interpretBoolean(propPage.getProperty(PY_DISABLE_DATA_TYPE).getStringValue())) {
                  return true;
              }
          }
      }
      return false;
  }

  /**
   * Joins the non-blank values in insertion order with "()." between them. index counts every
   * entry, blanks included, so no separator follows the last entry. Example: {Work-A:"",
   * Data-Addr:"Address", City:"City"} gives "Address().City".
   */
  private String getPath(Map<String, String> propertyPath) {
      StringBuilder sb = new StringBuilder();
      int index = 1;
      for (String str : propertyPath.values()) {
          if (StringUtils.isBlank(str)) {
              index++;
              continue;
          }
          sb.append(str);
          if (propertyPath.size() != index) {
              sb.append("()").append(".");
          }
          index++;
      }
      return sb.toString();
  }
  
  /**
   * Get the configured index name for the given className.
   * 
   * @param className name of the class whose index name is looked up
   * @return the configured index name, or null if none is configured
   */
  public String getIndexName(String className) {
      PRThread thread = getThread();
      PRRequestor requestor = null;
      // With no thread on the current context, a batch requestor is borrowed for the default
      // shared tenant and a thread is prepared on it.
      if (thread == null) {
          requestor = PREngineProvider.getSession().borrowRequestor(
                  new RequestDescriptor(PRRequestor.RequestorType.BATCH, TenantIdentifier.oDefaultShared));
          thread = getOrCreateThread(requestor);
      }
      try {
          // Passes true for the flag that the other cache lookups here take from
          // ftsSettings.useDataInstances().
          CachedEntry entry = dataModelCache.get(className, null, thread, true);
          return entry != null && entry.getModelPage() != null ? entry.getModelPage().getString("pyIndexName") : null;
      } finally {
          // Runs even when the cache lookup throws, and returns only a requestor this method
          // borrowed itself.
          if (requestor != null) {
              PREngineProvider.getSession().returnRequestor(requestor);
          }
      }
  }
  
  // Returns the given (borrowed) requestor's standard thread with an initialized context.
  PRThread getOrCreateThread(PRRequestor requestor) {
      PRThread thread = ((IPRRequestor) requestor).getOrCreateThread("STANDARD");
      IExecutable exec = ((IPRThread) thread).retrieveContext();
      // A thread without a stored context gets the session's initial executable; the context is
      // written back either way before the thread is handed out.
      if (exec == null) {
          exec = PREngineProvider.getSession().getInitialExecutable((IPRThread) thread);
      }
      ((IPRThread) thread).updateContext(exec);
      return thread;
  }

    public boolean doesDataCustomPropertiesSearchExistOnClass(String className, PRThread thread) {
        // In a multi-tenant environment "shared" is passed in the argument slot where
        // single-tenant calls pass null.
        return this.dataModelCache.doesDCPSExistOnClass(
                className,
                this.dataProvider.isMultiTenantEnvironment() ? "shared" : null,
                thread,
                true
        );
    }
}
