package com.lanritec.platform.datastoreexecutor.crawler.internal.dao;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.DatabaseConnection;
import com.lanritec.pegarules.data.external.access.DatabasePreparedStatement;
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
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.StringMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This is the class to access the data retention policy.
 * </p>
 */
public class DataRetentionPolicyDAO {

  /**
   * Version tracking data.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Logger. */
  private static final LogHelper oLog = new LogHelper("datastoreexecutor.Archiver.DataRetentionPolicyDAO");

  /**
   * Singleton instance.
   */
  private static final DataRetentionPolicyDAO INSTANCE = new DataRetentionPolicyDAO();

  /**
   * Get the instance of this class.
   *
   * @return an instance of the DataRetentionPolicyDAO
   */
  public static DataRetentionPolicyDAO get() {
    // The instance holds no state, and the data provider is passed in on each call.
    return INSTANCE;
  }

  /**
   * <p>
   * This method is used to get the case types for which Data Retention Policies are defined.
   * </p>
   *
   * @param dataProvider the instance of the module-friendly PRDataProviderForModules
   * @return an array of strings - case types for which Data Retention Policies are defined
   */
  public String[] getCaseTypesToBeArchived(final PRDataProviderForModules dataProvider) {
    // The result is never null. When the query returns null, an empty array is returned instead.
    List<StringMap> caseTypes = getClassNamesFromPolicies(dataProvider);
    String[] caseTypeNames = new String[0];
    if (caseTypes != null) {
      // The array keeps the query's row order, with one entry per row.
      caseTypeNames = new String[caseTypes.size()];
      for (int i = 0; i < caseTypes.size(); i++) {
        caseTypeNames[i] = caseTypes.get(i).getString("pyClassName");
      }
    }
    return caseTypeNames;
  }

  /**
   * This method hits the db and obtains the class names of the enabled data retention policies.
   * @param dataProvider - DataProvider instance
   * @return list of case types on which data retention policies are enabled.
   */
  private List<StringMap> getClassNamesFromPolicies(final PRDataProviderForModules dataProvider) {

    // Only policies whose pyPolicyEnabled equals the string "true" are selected. The pyClassName
    // of each one is returned.
    INativeSQLBuilder casesTypesToBeArchived = dataProvider.getNativeSQLBuilder()
        .select(new ProjectionField[] { NativeSQL.field("CaseType", "pyClassName", "pyClassName") })
        .from("Data-Retention-Policy", "CaseType")
        .where(new Filter[] {
            NativeSQL.filter("A", "pyPolicyEnabled", OperatorType.EQ, "true", true)})
        .setMaxRecords(0L)
        .filterLogic("A");

    return dataProvider.executeNativeSQL(casesTypesToBeArchived);
  }

  /**
   * The page of the enabled data retention policy of the class (read from its stream), whose
   * pyFilter list holds the policy's filters; null when the class has none or it cannot be read.
   *
   * @param dataProvider - DataProvider instance
   * @param className - the case type
   * @return the policy's page, or null
   */
  public ClipboardPage getFiltersPage(final PRDataProviderForModules dataProvider, final String className) {
    INativeSQLBuilder policy = dataProvider.getNativeSQLBuilder()
        .select(new ProjectionField[] { NativeSQL.field("Policy", "pzPVStream", "pzPVStream") })
        .from("Data-Retention-Policy", "Policy")
        .where(new Filter[] {
            NativeSQL.filter("A", "Policy.pyClassName", OperatorType.EQ, className, true),
            NativeSQL.filter("B", "Policy.pyPolicyEnabled", OperatorType.EQ, "true", true)})
        .filterLogic("A AND B")
        .setMaxRecords(1);
    NativeSQLInfo sqlInfo = ((NativeSQLBuilder) policy).getNativeSQLInfo();
    List<Object> values = new ArrayList<Object>();
    String sql = dataProvider.preProcessQueryAndUpdatePreparedInserts(sqlInfo.getSql(), sqlInfo.getPreparedValues(), values);
    DatabaseConnection conn = null;
    DatabasePreparedStatement statement = null;
    try {
      conn = dataProvider.getConnectionManager().getConnection("PegaDATA", null, true);
      statement = conn.prepareStatement(sql, "Data-Retention-Policy", "SELECT", null);
      for (int i = 0; i < values.size(); i++) {
        statement.setString(i + 1, String.valueOf(values.get(i)));
      }
      ResultSet resultSet = statement.executeQuery().getResultSet();
      if (resultSet.next()) {
        byte[] data = dataProvider.getStreamBytes(resultSet, resultSet.getMetaData());
        if (data != null) {
          return ClipboardPageFactory.acquireAndAdopt(data, false, true);
        }
      }
    } catch (SQLException | DatabaseException | InvalidStreamError e) {
      oLog.error("Cannot read the data retention policy of " + className, e);
    } finally {
      try {
        try {
          if (statement != null) {
            statement.close();
          }
        } finally {
          if (conn != null) {
            dataProvider.getConnectionManager().returnConnection(conn);
          }
        }
      } catch (SQLException | DatabaseException e) {
        oLog.error("Cannot release the connection", e);
      }
    }
    return null;
  }
}
