package com.lanritec.platform.datastoreexecutor.crawler.internal;

import com.google.inject.Inject;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.DatabaseConnection;
import com.lanritec.pegarules.data.external.access.DatabasePreparedStatement;
import com.lanritec.pegarules.data.external.access.DatabaseResultSetAPI;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLInfo;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.pegarules.pub.database.BadInstanceDataException;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseDependency;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseHierarchy;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds two trees for a case type: the sub case hierarchy read from Rule-Obj-CaseType rows, and a
 * fixed tree of dependent classes with the property that links each one to its parent.
 */
public class CaseAssociationsProvider {

  /**
   * Version tracking data.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * expose log helper for logging.
   */
  public static final LogHelper oLog = new LogHelper("datastoreexecutor.crawler.CaseCrawler");

  /** The PRDataProviderForModules instance by Guice Injector. */
  private PRDataProviderForModules dataProvider;

  /**
   * Constructor which used by Guice Injector.
   * @param dataProvider passed by Guice
   */
  @Inject
  public CaseAssociationsProvider(PRDataProviderForModules dataProvider) {
    this.dataProvider = dataProvider;
  }

  /**
   * Provides a case hierarchy data for a case type and it sub cases at all level.
   * @param parentCasetypeClass casetype
   * @return the case hierarchy
   */
  public CaseHierarchy getCaseHierarchy(String parentCasetypeClass) {
    // One insertion-ordered set is shared by the whole recursion, so each class is expanded only
    // once and the final list keeps first-visit order with the root first.
    Set<String> listofClasses = new LinkedHashSet<String>();
    CaseHierarchy caseHierarchy = getCaseHierarchy(parentCasetypeClass, listofClasses);
    // This runs after the recursion ends, so the root node lists every class reached at any depth.
    // Child nodes leave this collection empty.
    caseHierarchy.getClassesInHierarchy().addAll(listofClasses);
    return caseHierarchy;
  }

  /**
   * This is helper method which provides a case hierarchy.
   * @param parentCasetypeClass casetype
   * @param listofClasses collection of classes at all level
   * @return the case hierarchy
   */
  private CaseHierarchy getCaseHierarchy(String parentCasetypeClass, Set<String> listofClasses) {
    CaseHierarchy caseHierarchy = new CaseHierarchy(parentCasetypeClass);
    // A class already seen becomes a leaf with no sub cases. This stops cycles such as A to B to
    // A. It also means a class reached under two parents gets its children only under the first
    // parent reached.
    if (isLoop(parentCasetypeClass, listofClasses)) {
      return caseHierarchy;
    }
    // The class is marked before its children are fetched, so a child that points back to it is
    // caught by isLoop.
    listofClasses.add(parentCasetypeClass);
    List<ClipboardPage> caseData = getCaseData(parentCasetypeClass);
    // Null means the lookup failed and was logged, and empty means no row matched. Either way the
    // node stays a leaf.
    if ((caseData != null) && (!caseData.isEmpty())) {
      processCaseAndGetSubcases(listofClasses, caseHierarchy, caseData);
    }
    return caseHierarchy;
  }

  /**
   * Returns true is there is loop in the case type hierarchy e.g A inherits B, B inherits A.
   * @param parentCasetypeClass casetype
   * @param listofClasses collection of classes at all level
   * @return true if the case type was already visited
   */
  private boolean isLoop(String parentCasetypeClass, Set<String> listofClasses) {
    return listofClasses.contains(parentCasetypeClass);
  }

  /**
  * This is helper method which process the case and provide the sub cases.
   * @param listofClasses collection of classes at all level
   * @param caseHierarchy case hierarchy to be populated
   * @param caseData case data for case type
   */
  private void processCaseAndGetSubcases(Set<String> listofClasses, CaseHierarchy caseHierarchy,
        List<ClipboardPage> caseData) {
    // This removes duplicates only among the rows of this one parent. Repeats across levels are
    // caught by isLoop instead.
    Set<String> listofClassesatCurrentLevel = new HashSet<String>();
    for (ClipboardPage data : caseData) {
      ClipboardProperty coverableClsList = data.getProperty("pyCoverableClasses");
      for (Object childCasetypePro : coverableClsList) {
        ClipboardPage childCaseType = ((ClipboardProperty) childCasetypePro).getPageValue();
        String childCasetypeClass = childCaseType.getString("pyClass");
        // Blank child class names are skipped and add no node.
        if (!StringUtils.isBlank(childCasetypeClass)
            && !listofClassesatCurrentLevel.contains(childCasetypeClass)) {
          listofClassesatCurrentLevel.add(childCasetypeClass);
          CaseHierarchy childCaseHierarchy = getCaseHierarchy(childCasetypeClass, listofClasses);
          caseHierarchy.getSubCasesList().add(childCaseHierarchy);
        }
      }
    }
  }

  /**
   * Provides a case dependency data for a case type.
   * @param caseType the case type for dependencies
   * @return the case Dependencies
   */
  public CaseDependency getCaseDependencies(String caseType) {
    // The root is keyed by pzInsKey. Pulse comes first and attachments second, and this order is
    // kept in the list.
    List<CaseDependency> dependencyList = new ArrayList<CaseDependency>();
    dependencyList.add(getCaseDependenciesForPulse());
    dependencyList.add(getCaseDependenciesForAttachment());
    return new CaseDependency(caseType, "pzInsKey", dependencyList);
  }

  /**
   * this method provides the case data using casetype class from Rule-Obj-Casetype table.
   * @param parentCasetypeClass casetype
   * @return the List of ClipboardPages
   */
  private List<ClipboardPage> getCaseData(String parentCasetypeClass) {
    List<ClipboardPage> parentCaseTypeData = null;
    DatabaseConnection conn = null;
    String tableName = null;
    DatabasePreparedStatement selectStmt = null;
    ResultSet resultSet = null;
    DatabaseResultSetAPI rs = null;
    try {
      // The connection is handed back to the manager in the finally block, not closed directly.
      conn = dataProvider.getConnectionManager().getConnection("PegaRULES", null, true);
      String selectSQL = getQueryForCaseTypeData(parentCasetypeClass);
      selectStmt = conn.prepareStatement(selectSQL, parentCasetypeClass,
          "SELECT", tableName);
      // Bind positions follow the filter order A then B built in getQueryForCaseTypeData, so class
      // name comes first and object class second.
      selectStmt.setString(1, parentCasetypeClass);
      selectStmt.setString(2, "Rule-Obj-CaseType");
      selectStmt.execute();
      rs = selectStmt.getResultSet();
      if (rs != null) {
        resultSet = rs.getResultSet();
        if (resultSet != null) {
          parentCaseTypeData = getPageFromResultSet(resultSet);
        }
      }
    } catch (SQLException e) {
      oLog.error("SQL Exception occur while fetching the data for a casetype ", e);
    } catch (DatabaseException ex) {
      oLog.error("Exception occur while fetching the data for a casetype ", ex);
    } finally {
      // Each close helper catches and logs its own failure, so a failed close never skips
      // releasing the statement or the connection.
      closeResultSet(resultSet);
      closeResultSet(rs);
      closeStatement(selectStmt);
      closeConnection(conn);
    }
    return parentCaseTypeData;
  }

  /**
   * this method builds the query to fetch the case data for a casetype class from Rule-Obj-Casetype table.
   * @param parentCasetypeClass casetype
   * @return the sql query
   */
  private String getQueryForCaseTypeData(String parentCasetypeClass) {
    INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder();
    queryBuilder.select(new ProjectionField[] {
        NativeSQL.field("case", "pzPVStream",
        "pzPVStream") })
        .from("Rule-Obj-CaseType", "case")
        .where(new Filter[] {
            NativeSQL.filter("A", getDotPrefixedTo("case", "pyClassName"),
                OperatorType.EQ,
                parentCasetypeClass, true),
            NativeSQL.filter("B", getDotPrefixedTo("case", "pxObjClass"),
                OperatorType.EQ,
                "Rule-Obj-CaseType", true) })
        .filterLogic("A AND B");

    // Bind-variable mode turns the filter values into placeholders, which getCaseData fills at
    // positions 1 and 2.
    queryBuilder.setQueryWithBindVariablesMode(true);
    dataProvider.executeNativeSQL(queryBuilder);
    // The builder is cast to NativeSQLBuilder to read back the SQL text and its prepared values.
    NativeSQLInfo sqlInfo = ((NativeSQLBuilder) queryBuilder).getNativeSQLInfo();
    List<Object> prepValues = new ArrayList<Object>();
    return dataProvider.preProcessQueryAndUpdatePreparedInserts(sqlInfo.getSql(),
        sqlInfo.getPreparedValues(), prepValues);
  }

  /**
   * this method return the property name with prefixed alias.
   * @param prefix prefix of the property
   * @param propertyName the property name
   * @return the property name with prefixed alias
   */
  private String getDotPrefixedTo(String prefix, String propertyName) {
    return prefix + "." + propertyName;
  }

  /**
   * this method extract the case type data from passed result set.
   * @param resultSet the result set
   * @return the case type data
   */
  private List<ClipboardPage> getPageFromResultSet(ResultSet resultSet) {
    // Each row yields at most one page. Rows with no stream bytes are skipped.
    List<ClipboardPage> parentCaseTypes = new ArrayList<ClipboardPage>();
    ClipboardPage parentCaseTypeData = null;
    // On a read or parse error, the pages read so far are returned and the error is logged. This
    // method never returns null.
    try {
      ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
      while (resultSet.next()) {
        byte[] data = dataProvider.getStreamBytes(resultSet, resultSetMetaData);
        if (data != null) {
          parentCaseTypeData = getPageFromStreamBytes(data);
          parentCaseTypes.add(parentCaseTypeData);
        }
      }
    } catch (SQLException ex) {
      oLog.error("SQL exception occur while fetching the blob data ", ex);
    } catch (BadInstanceDataException bex) {
      oLog.error("Exception occur while fetching the blob data ", bex);
    } catch (InvalidStreamError e) {
      oLog.error("Exception occur while fetching the blob data ", e);
    }
    return parentCaseTypes;
  }

  /**
   * Builds a clipboard page from the stored stream bytes.
   * @param data the stream bytes
   * @return the clipboard page
   */
  ClipboardPage getPageFromStreamBytes(byte[] data) throws InvalidStreamError {
    return ClipboardPageFactory.acquireAndAdopt(data, false, true);
  }

  /**
   * This method closes the result sets from resultset itself.
   * @param resultSet result set
   */
  private void closeResultSet(ResultSet resultSet) {
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (SQLException e) {
        oLog.error("Exception in closing the result set ", e);
      }
    }
  }

  /**
   * This method closes the prepared statement.
   * @param selectStmt prepared statement
   */
  private void closeStatement(DatabasePreparedStatement selectStmt) {
    if (selectStmt != null) {
      try {
        selectStmt.close();
      } catch (SQLException e) {
        oLog.error("Exception in closing the prepared statement ", e);
      }
    }
  }

  /**
   * This method closes the result sets from DatabaseResultSetAPI itself.
   * @param rs interface result set
   */
  private void closeResultSet(DatabaseResultSetAPI rs) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException e) {
        oLog.error("Exception in closing the result set ", e);
      }
    }
  }

  /**
   * This method return the connection.
   * @param conn database connection
   */
  private void closeConnection(DatabaseConnection conn) {
    // Only a non-null connection is handed back, and a failure to hand it back is logged, not
    // thrown.
    try {
      if (conn != null) {
        dataProvider.getConnectionManager().returnConnection(conn);
      }
    } catch (DatabaseException e) {
      oLog.error("Exception in returning the connection ", e);
    }
  }

  /**
   * Provides a case Dependencies data for PegaSocial-Message  casetype.
   * @return the case Dependencies for PegaSocial-Message
   */
  private CaseDependency getCaseDependenciesForPulse() {
    // Pulse messages link to the case through pyIndirectObjectID, and replies link to a message
    // through pyReplyTo. Attachments of a message are nested under it as well.
    CaseDependency cdPulseReply = new CaseDependency("PegaSocial-Message",
        "pyReplyTo");
    CaseDependency cdAttachment = getCaseDependenciesForAttachment();
    List<CaseDependency> dependencyList = new ArrayList<CaseDependency>();
    dependencyList.add(cdPulseReply);
    dependencyList.add(cdAttachment);
    return new CaseDependency("PegaSocial-Message", "pyIndirectObjectID",
        dependencyList);
  }

  /**
   * Provides a case Dependencies data for Data-WorkAttach- casetype.
   * @return the case Dependencies for attachment
   */
  private CaseDependency getCaseDependenciesForAttachment() {
    // All six attachment classes point to their link record through pxRefObjectKey.
    // Link-Attachment then points to its owner through pxLinkedRefFrom.
    CaseDependency cdAttachmentFile = new CaseDependency("Data-WorkAttach-File",
        "pxRefObjectKey");
    CaseDependency cdAttachmentNote = new CaseDependency("Data-WorkAttach-Note",
        "pxRefObjectKey");
    CaseDependency cdAttachmentURL = new CaseDependency("Data-WorkAttach-URL",
        "pxRefObjectKey");
    CaseDependency cdAttachmentScreenshot = new CaseDependency(
        "Data-WorkAttach-ScreenShot", "pxRefObjectKey");
    CaseDependency cdAttachmentScanDocument = new CaseDependency(
        "Data-WorkAttach-ScanDocument", "pxRefObjectKey");
    CaseDependency cdAttachmentECM = new CaseDependency("Data-WorkAttach-ECM",
        "pxRefObjectKey");
    // A new tree is built on every call, so the copies under the case and under Pulse never share
    // objects.
    List<CaseDependency> dependencyList = new ArrayList<CaseDependency>();
    dependencyList.add(cdAttachmentFile);
    dependencyList.add(cdAttachmentNote);
    dependencyList.add(cdAttachmentURL);
    dependencyList.add(cdAttachmentScreenshot);
    dependencyList.add(cdAttachmentScanDocument);
    dependencyList.add(cdAttachmentECM);
    return new CaseDependency("Link-Attachment", "pxLinkedRefFrom",
        dependencyList);
  }
}
