/*
 * Runs a native SQL query for the instance keys of the rule class's records whose class name is
 * the relevant class. It opens each record by its key and adds it to a newly created page.
 * AppDataModel then reads that page and checks its two marker properties to decide whether to
 * reload.
 */
package com.lanritec.platform.datamodeling.application.internal;

import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.field;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.filter;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.SortType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringMap;

import javax.inject.Inject;

/**
 * Loads the record data page of a rule class: the records of that class that belong to the class
 * the parameter RelevantClass names, opened from the database into the thread's page
 * D_pzRelevantRecords (.pyRuleClass, .pyRelevantClass, .pxResults).
 */
public class AppDataModelHelper {

  /**
   * Name of the thread page that holds the loaded records; AppDataModel reads the same page.
   */
  public static final String RECORDS_PAGE = "D_pzRelevantRecords";

  private final PRDataProviderForModules data;
  private final Database database;

  @Inject
  public AppDataModelHelper(PRDataProviderForModules data, Database database) {
    this.data = data;
    this.database = database;
  }

  public void loadRelevantRecordDataPages(PegaAPI aTools, String aRuleClass, ParameterPage aParams) {
    String relevantClass = aParams.getString("RelevantClass");
    // The rule class and relevant class are stored on the page so AppDataModel can tell later
    // which query filled it.
    ClipboardPage records = aTools.createPage("Code-Pega-List", RECORDS_PAGE);
    records.putString("pyRuleClass", aRuleClass);
    records.putString("pyRelevantClass", relevantClass);
    // Selects pzinskey from the rule class, filtered on both the object class and the class name
    // and sorted ascending by key, so pxResults follows key order.
    for (StringMap row : data.executeNativeSQL(data.getNativeSQLBuilder()
        .select(new ProjectionField[] { field("r", "pzinskey", "pzinskey") })
        .from(aRuleClass, "r")
        .where(new Filter[] { filter("type", "r.pxobjclass", OperatorType.EQ, aRuleClass, true),
            filter("class", "r.pyclassname", OperatorType.EQ, relevantClass, true) })
        .orderBy(new SortType[] { SortType.ASC }, new ProjectionField[] { field("r", "pzinskey", "pzinskey") }))) {
      ClipboardPage record;
      try {
        // Any failure to open a record is rethrown unchecked. This ends the load and leaves the
        // records added so far on the page.
        record = database.open(row.getString("pzinskey"), false);
      } catch (Exception e) {
        throw new PRRuntimeException(e);
      }
      // A key whose record does not open is skipped, so pxResults can hold fewer entries than the
      // query returned rows.
      if (record != null) {
        records.getProperty("pxResults").add(record);
      }
    }
  }
}
