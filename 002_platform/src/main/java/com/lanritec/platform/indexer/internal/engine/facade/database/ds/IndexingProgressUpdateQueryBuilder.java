/*
 * Builds an SQL UPDATE of one progress row in two parallel steps: each add method stores a value
 * on a page created on the current thread and appends a SET assignment that refers to that value
 * as {IndexingProgressUpdate.Property}. build then adds the row's key values and the update time
 * and joins every assignment. build appends its own assignment to the shared joiner, so it must
 * come after the add methods.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.util.DateTimeUtils;

import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * Builds the update of one Log-Indexing-Progress row from the parts the update types add; the
 * values are bound from the thread's page IndexingProgressUpdate ({Page.Property} references).
 */
public class IndexingProgressUpdateQueryBuilder {

  /**
   * Name of the thread page. The braced references in the SQL resolve against this page.
   */
  private static final String VALUES_PAGE = "IndexingProgressUpdate";

  private final DateTimeUtils dateTimeUtils;
  private final ClipboardPage values;
  private final StringJoiner assignments = new StringJoiner(", ");

  public IndexingProgressUpdateQueryBuilder(DateTimeUtils dateTimeUtils, int databaseType) {
    this.dateTimeUtils = dateTimeUtils;
    this.values = ThreadContainer.get().createPage("Code-Pega-List", VALUES_PAGE);
  }

  /** Appends the categories to the row's comma-separated error categories. */
  public IndexingProgressUpdateQueryBuilder addErrors(Set<ErrorCategory> errors) {
    values.putString("pyErrorCategories", errors.stream().map(Enum::name).collect(Collectors.joining(",")));
    // NULLIF turns an empty stored list into NULL, and concat_ws skips NULL arguments, so no
    // leading comma appears. For example, a stored "" plus new "A,B" gives "A,B", and a stored "X"
    // gives "X,A,B".
    assignments.add("pyErrorCategories = concat_ws(',', NULLIF(pyErrorCategories, ''), CAST({" + VALUES_PAGE + ".pyErrorCategories} AS TEXT))");
    return this;
  }

  public String build(String groupName, String entityName, String tableName) {
    values.putString("pzAppId", groupName);
    values.putString("pzEntityName", entityName);
    // The timestamp is taken when build runs, not when the builder is created.
    values.putString("pxUpdateDateTime", dateTimeUtils.getCurrentTimeStamp());
    assignments.add("pxUpdateDateTime = {" + VALUES_PAGE + ".pxUpdateDateTime}");
    return "UPDATE " + tableName + " SET " + assignments
        + " WHERE pzAppId = {" + VALUES_PAGE + ".pzAppId} AND pzEntityName = {" + VALUES_PAGE + ".pzEntityName}";
  }
}
