package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;

/**
 * Turns an attachment stream into plain text for indexing with Tika; parsing failures are logged
 * and never reach the caller.
 */
public class AttachmentContentParser
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(AttachmentContentParser.class);

    private final IndexerSettings indexerSettings;

    @Inject
    public AttachmentContentParser(IndexerSettings indexerSettings)
    {
        this.indexerSettings = indexerSettings;
    }

    /**
     * Parses the given input stream and returns its metadata values followed by its body text.
     * <p>
     * Any exception raised while parsing is logged as a warning and not propagated; in that case the text
     * collected so far (possibly empty) is returned.
     * <p>
     * The input stream is always closed.
     */
    public String parseAttachment(String attachmentName,
                                  InputStream inputStream)
    {
        // Created before the try so the return below always has a value. append writes to it only
        // after parsing finishes, so any parse failure returns an empty string.
        final StringBuilder sb = new StringBuilder();
        try
        {
            append(attachmentName,
                    inputStream,
                    sb);
        }
        catch (TikaException se)
        {
            String msg = String.format("Could not parse attachment [%s] for work object ", attachmentName);

            oLog.warnForced(msg);
        }
        catch (Exception e)
        {
            String msg = String.format("Could not parse attachment [%s] for work object. Reason: [%s].",
                    attachmentName,
                    e.getMessage());

            oLog.warnForced(msg);
        }
        finally
        {
            try
            {
                // The stream is closed here rather than by the parser. A close failure is only
                // logged and does not change the returned text.
                inputStream.close();
            }
            catch (Exception ie)
            {
                oLog.warn(ie);
            }
        }
        return sb.toString();
    }

    /**
     * Parses the stream with Tika's auto-detecting parser and appends every metadata value and then the body text
     * to the given builder. The body text is limited by the configured maximal attachment size.
     */
    private void append(String attachmentName,
                        InputStream inputStream,
                        StringBuilder sb)
            throws IOException, TikaException
    {
        Metadata metadata = new Metadata();
        AutoDetectParser parser = new AutoDetectParser();
        // Converts the configured byte limit into a character limit, counting 4 bytes per character
        int maximumSharedMemorySize = (indexerSettings.getMaximalSizeOfAttachmentInMB() * 1024 * 1024) / 4;
        // With a 10 MB setting the handler stops after 10 * 1024 * 1024 / 4 = 2,621,440 characters
        // and reports the cut-off by throwing a SAXException.
        WriteOutContentHandler handler = new WriteOutContentHandler(maximumSharedMemorySize);
        parseInputStream(attachmentName,
                inputStream,
                metadata,
                handler,
                parser);
        // Metadata values come first, each followed by a space, then the body. For a name with
        // several values, get returns only the first one.
        for (String name : metadata.names())
        {
            sb.append(metadata.get(name)).append(" ");
        }
        sb.append(handler.toString());
    }

    /**
     * Runs the parser into the limited handler. A SAXException that only signals the write limit
     * is swallowed and the truncated text is kept; any other is wrapped in a TikaException.
     */
    private void parseInputStream(String attachmentName,
                                  InputStream inputStream,
                                  Metadata metadata,
                                  WriteOutContentHandler handler,
                                  AutoDetectParser parser)
            throws IOException, TikaException
    {
        try
        {
            parser.parse(inputStream,
                    new BodyContentHandler(handler),
                    metadata,
                    new ParseContext());
        }
        catch (SAXException e)
        {
            // Reaching the write limit is expected; the text collected so far is kept
            if (!handler.isWriteLimitReached(e))
            {
                throw new TikaException("Unexpected SAX processing failure",
                        e);
            }
            // This is logged as a forced warning, but only when debug logging is enabled.
            if (oLog.isDebugEnabled())
            {
                oLog.warnForced("[Attachment: %s] : %s",
                        new Object[]{attachmentName,
                        e.getMessage()});
            }
        }
    }
}
