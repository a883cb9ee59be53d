package com.lanritec.platform.pegasearch.internal.util;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.priv.search.nextgen.QueueProvider;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

/**
 * The indexing notices to the search administrators: the mail goes from the settings' email account to
 * their addresses. This node has no outbound mail of its own, so each notice is written to the log.
 */
public final class NotificationsMail
{
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.NotificationsMail");

    private NotificationsMail()
    {
    }

    public static void send(String subject, String message, FTSSettings ftsSettings, PRThread thread, QueueProvider queueProvider)
    {
        oLog.infoForced("Search notification from account '%s' to '%s': %s - %s",
                ftsSettings.getEmailAccount(), ftsSettings.getEmailAddresses(), subject, message);
    }

    /** The notice of a node's re-initialization as an index host node (or its removal as one). */
    public static void sendMail(boolean isIndexNodeDeletion, boolean success, FTSNode node, FTSSettings ftsSettings,
            PRSessionProviderForModules sessionProvider, PRThread thread)
    {
        String change = isIndexNodeDeletion ? "removed as a search index host node" : "configured as a search index host node";
        String subject = "Search index host node " + node.getSysNodeID() + (success ? " re-initialized" : " failed to re-initialize");
        String message = "Node " + node.getSysNodeID() + " was " + change + (success ? "." : ", but its re-initialization failed.");
        send(subject, message, ftsSettings, thread, QueueProvider.getInstance());
    }
}
