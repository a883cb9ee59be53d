/*
 * Counts and deletes the stored messages of one queue processor with SQL on the message class's
 * table. Both operations build a Code-Pega-List page that carries the processor name as
 * pyQueueName, which fills the {.pyQueueName} reference in the statement. They pass that page to
 * run, which wraps any database failure in one checked exception.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;

import static com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageBuilder.MESSAGE_CLASS;

/**
 * The queue of a processor is the messages queued under its name (see
 * QueueProcessorDataSetOperationsImpl); its lag is their count, clearing deletes them.
 */
public class QueueProcessorManagementOperationsImpl implements QueueProcessorManagementOperations {
  @Override
  public long getLag(PublicAPI aTools, String aQueueProcessorName) throws QueueProcessorManagementOperationsException {
    // The same page supplies the name parameter and receives the result rows.
    ClipboardPage results = query(aTools, aQueueProcessorName);
    run(aTools, "SELECT COUNT(*) AS pxcount FROM {Class:" + MESSAGE_CLASS + "} WHERE pyqueuename = {.pyQueueName}", results);
    // The count is the pxcount column of the first pxResults entry, since page lists start at 1. A
    // value that is not a number makes Long.parseLong throw NumberFormatException, which is not
    // wrapped.
    return Long.parseLong(results.getProperty("pxResults").getPageValue(1).getString("pxcount"));
  }

  @Override
  public boolean clearMessages(PublicAPI aTools, String aQueueProcessorName) throws QueueProcessorManagementOperationsException {
    run(aTools, "DELETE FROM {Class:" + MESSAGE_CLASS + "} WHERE pyqueuename = {.pyQueueName}", query(aTools, aQueueProcessorName));
    // The commit makes the delete permanent at once, together with any other pending work of the
    // thread's transaction.
    aTools.getDatabase().commit();
    return true;
  }

  private static ClipboardPage query(PublicAPI aTools, String aQueueProcessorName) {
    ClipboardPage results = aTools.createPage("Code-Pega-List", "");
    results.putString("pyQueueName", aQueueProcessorName);
    return results;
  }

  /**
   * Both DatabaseException and PRRuntimeException become
   * QueueProcessorManagementOperationsException, so callers handle one type. The message reads the
   * queue name back from the page.
   */
  private static void run(PublicAPI aTools, String aSql, ClipboardPage aResults) throws QueueProcessorManagementOperationsException {
    try {
      aTools.getDatabase().executeRDB(aSql, aResults);
    } catch (DatabaseException | PRRuntimeException e) {
      throw new QueueProcessorManagementOperationsException("The queue of " + aResults.getString("pyQueueName") + " failed", e);
    }
  }
}
