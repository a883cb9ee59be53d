/*
 * Turns an attachment's clipboard page into an indexable Attachment whose content is the extracted
 * text followed by the storage type. Text is extracted only for Data-WorkAttach-File attachments.
 * The bytes come either from a repository through the D_pxGetFile data page or from the Base64
 * stream stored on the page, and are then handed to AttachmentContentParser, which closes the
 * stream. The nested provider builds a new translator with a fresh thread facade on each get call.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.util.Base64;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.facade.database.Attachment;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Component responsible for transforming {@link AttachmentKeyByType} to {@link Attachment}
 */
public class AttachmentTranslator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(AttachmentTranslator.class);

    private final AttachmentContentParser attachmentContentParser;
    private final PRThreadFacade thread;
    private final IndexerSettings indexerSettings;

    public AttachmentTranslator(AttachmentContentParser attachmentContentParser,
                                PRThreadFacade thread,
                                IndexerSettings indexerSettings)
    {
        this.attachmentContentParser = attachmentContentParser;
        this.thread = thread;
        this.indexerSettings = indexerSettings;
    }

    /**
     * Content is the parsed text (empty for other types), then a space, then the storage type.
     * Size is estimated at four bytes per character, so 1,000 characters give 4,000; this matches
     * the parser, which divides its byte limit by four to get a character limit.
     */
    public Attachment convert(AttachmentKeyByType attachment,
                              ClipboardPage attachmentPage)
    {
        StringBuilder content = appendDataWorkFileAttachmentToContent(attachment,
                attachmentPage);
        // This runs even when no text was extracted, so the content always holds at least the
        // separating space.
        content.append(" ").append(attachmentPage.get("pxStorageType"));

        return new Attachment.Builder().content(content.toString())
                .memo(attachmentPage.get("pyMemo").toString())
                .pzInsKey(attachmentPage.get("pzInsKey").toString())
                .title(attachmentPage.get("pxAttachName").toString())
                .key(attachmentPage.get("pxAttachKey").toString())
                .size(content.length() * 4)
                .build();
    }

    /**
     * Returns the parsed text of a Data-WorkAttach-File attachment, or an empty builder for other attachment types.
     * The content is read either from the repository or from the attachment stream stored in the database.
     * <p>
     * Repository files that are larger than the configured maximal size are skipped and a debug message is logged.
     *
     * @param attachmentKeyByType
     * @param attachmentPage
     * @return
     */
    private StringBuilder appendDataWorkFileAttachmentToContent(AttachmentKeyByType attachmentKeyByType,
                                                                ClipboardPage attachmentPage)
    {
        final StringBuilder content = new StringBuilder();
        if (!"Data-WorkAttach-File".equals(attachmentKeyByType.getType()))
        {
            return content;
        }

        final String filename = attachmentPage.getStringIfPresent("pxAttachName");
        // Falls back to the attachment key when the page has no pxAttachName. The name is used
        // only in log messages here and in the parser.
        final String attachmentName = filename != null ? filename : attachmentKeyByType.getKey();
        // The match ignores case, so "repository" also reads from the repository. Any other value
        // reads the Base64 stream from the page instead.
        final boolean isStorageTypeRepo = "Repository".equalsIgnoreCase(attachmentPage.getString("pxStorageType"));
        final InputStream stream = isStorageTypeRepo
                ? fetchStreamFromRepository(attachmentName, attachmentPage)
                : fetchStreamFromDB(attachmentPage);

        // Only the repository path returns null, when the file is absent, over the limit or failed
        // to read. The parser is skipped in that case.
        if (null == stream)
        {
            return content;
        }

        String attachmentAsString = attachmentContentParser.parseAttachment(attachmentName, stream);
        content.append(attachmentAsString);

        return content;
    }


    /**
     * Returns an open stream that the parser closes later, or null. A stream that is rejected here
     * is closed before null is returned.
     */
    private InputStream fetchStreamFromRepository(String attachmentName,
                                                 ClipboardPage attachmentPage)
    {
        final String storedInRepository = attachmentPage.getString("pyStoredInRepository");
        final String contentLocation = attachmentPage.getString("pyContentLocation");

        final ParameterPage params = new ParameterPage();
        params.putString("repositoryName", storedInRepository);
        params.putString("filePath", contentLocation);
        params.putString("responseType", "STREAM");

        InputStream stream = null;
        try
        {
            // Declarative processing is switched on only around the data page calls. The finally
            // block switches it off again on every exit, including the early returns.
            thread.restoreClipboardDeclarativeProcessing();
            // Drop any previously loaded page so that a fresh stream is fetched
            thread.deletePage("D_pxGetFile", params);

            final ClipboardPage attachment = thread.findPage("D_pxGetFile", params);
            final ClipboardProperty contents = attachment.getProperty("pyStream");
            stream =  (InputStream) contents.getObjectValue();

            if (null == stream)
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Cannot fetch attachment %s from repository %s",
                            new Object[]{attachmentName,
                            storedInRepository});
                }
                return null;
            }

            // Compares available(), the bytes readable without blocking, with the limit in bytes.
            // A 10 MB setting allows 10,485,760.
            if (stream.available() <= indexerSettings.getMaximalSizeOfAttachmentInMB() * 1024 * 1024)
            {
                return stream;
            }

            if (oLog.isDebugEnabled())
            {
                oLog.debug("File size in repository %s for %s exceeded threshold of %s MB",
                        new Object[]{storedInRepository,
                        attachmentName,
                        indexerSettings.getMaximalSizeOfAttachmentInMB()});
            }
        }
        catch (IOException e)
        {
            // The stream may already be set when this is thrown, so the close below still runs.
            oLog.error("Exception while processing work attachment", e);
        }
        finally
        {
            thread.disableClipboardDeclarativeProcessing();
        }

        // Reached only when the file was over the limit or an IOException occurred. A null stream
        // is ignored by closeQuietly.
        closeQuietly(stream);
        return null;
    }

    private static void closeQuietly(InputStream stream)
    {
        if (stream == null)
        {
            return;
        }
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            oLog.error("Exception while closing work attachment stream", e);
        }
    }

    /**
     * Decodes the whole Base64 text into memory with no size check here. The parser's write limit
     * still caps how much text is extracted.
     */
    private InputStream fetchStreamFromDB(ClipboardPage attachmentPage)
    {
        String attachmentContent = attachmentPage.getProperty("pyAttachStream").getStringValue();
        byte[] attachmentBytes = Base64.decode(attachmentContent);

        return new ByteArrayInputStream(attachmentBytes);
    }


    /**
     * Hands out a new translator on each get call, sharing one parser and one settings object but
     * using a new thread facade each time.
     */
    public static class AttachmentTranslatorProvider implements Provider<AttachmentTranslator>
    {
        private final AttachmentContentParser attachmentContentParser;
        private final IndexerSettings indexerSettings;
        private final Supplier<PRThreadFacade> threadSupplier;

        @Inject
        public AttachmentTranslatorProvider(AttachmentContentParser attachmentContentParser,
                                            IndexerSettings indexerSettings)
        {
            // The lambda runs at each get, so ThreadContainer.get() is read at that point rather
            // than at injection.
            this(attachmentContentParser,
                    indexerSettings,
                    () -> new PRThreadFacadeImpl(ThreadContainer.get()));
        }

        /**
         * This package-visible constructor takes any thread facade supplier. Each argument must be
         * non-null, or a NullPointerException is thrown here.
         */
        AttachmentTranslatorProvider(AttachmentContentParser attachmentContentParser,
                                     IndexerSettings indexerSettings,
                                     Supplier<PRThreadFacade> threadSupplier)
        {
            this.attachmentContentParser = Objects.requireNonNull(attachmentContentParser);
            this.threadSupplier = Objects.requireNonNull(threadSupplier);
            this.indexerSettings = Objects.requireNonNull(indexerSettings);
        }

        @Override
        public AttachmentTranslator get()
        {
            return new AttachmentTranslator(attachmentContentParser, threadSupplier.get(), indexerSettings);
        }
    }
}
