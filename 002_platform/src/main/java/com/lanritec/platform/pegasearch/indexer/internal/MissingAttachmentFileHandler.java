/*
 * Decides what happens when an attachment file cannot be opened during indexing. One settings flag
 * picks the outcome: either an FTSException that stops indexing the work object, or a warning
 * after which the object is indexed without that attachment. Both messages carry the attachment
 * key, the case key, the data page and all messages from the attachment page.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.FTSException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

public class MissingAttachmentFileHandler
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AttachmentHandler");

  private static final String FAILED_TO_OPEN_FILE_EXCEPTION_MESSAGE = "Unable to open attachment file '%s' in repository for work object '%s' for indexing. Data page '%s' error: %s";

  private static final String FAILED_TO_OPEN_FILE_LOG_MESSAGE = "Unable to open attachment file '%s' in repository for work object '%s' for indexing - work object will be indexed WITHOUT this attachment. Data page '%s' response: %s";

  private final FTSSettings settings;

  public MissingAttachmentFileHandler(FTSSettings settings)
  {
    this.settings = settings;
  }

  public void handleMissingAttachment(String caseKey, String attachmentKey, String dataPage, ClipboardPage attachment)
  {
    // The flag is read on every call, not cached, so a change in the settings object applies to
    // the next missing file.
    if (settings.isFailOnMissingAttachmentFile())
    {
      breakIndexing(caseKey, attachmentKey, dataPage, attachment);
    }
    else
    {
      reportAndContinue(caseKey, attachmentKey, dataPage, attachment);
    }
  }

  private void breakIndexing(String caseKey, String attachmentKey, String dataPage, ClipboardPage attachment)
  {
    throw new FTSException(String.format(FAILED_TO_OPEN_FILE_EXCEPTION_MESSAGE, attachmentKey, caseKey, dataPage,
        attachment.getMessagesAll()));
  }

  private void reportAndContinue(String caseKey, String attachmentKey, String dataPage, ClipboardPage attachment)
  {
    oLog.warn(FAILED_TO_OPEN_FILE_LOG_MESSAGE,
        new Object[]
        {attachmentKey, caseKey, dataPage, attachment.getMessagesAll()});
  }
}
