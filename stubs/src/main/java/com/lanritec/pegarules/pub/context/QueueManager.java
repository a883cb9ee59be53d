// Stand-in for the engine's queue manager: a queue's items are the stored instances of its queue
// class, handed out in the order of their keys; with the option Remove=true each item is deleted as
// it is handed out (committed at once). The agent is recorded only.
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.Iterator;
import java.util.List;

public class QueueManager implements com.lanritec.pegarules.session.external.async.agent.IQueueManager {
    private final Database database;

    public QueueManager(Database aDatabase) {
        database = aDatabase;
    }

    public PRQueueIterator lightWeightIterator(String aQueueClass, String aAgent, StringMap aOptions) throws DatabaseException {
        boolean remove = aOptions != null && "true".equalsIgnoreCase(aOptions.getString("Remove"));
        List<ClipboardPage> items = ((EngineDatabase) database).list(aQueueClass);
        Iterator<ClipboardPage> iterator = items.iterator();
        return new PRQueueIterator() {
            @Override
            public ClipboardPage first() {
                try {
                    return next();
                } catch (DatabaseException e) {
                    throw new PRRuntimeException(e);
                }
            }

            @Override
            public ClipboardPage next() throws DatabaseException {
                if (!iterator.hasNext()) {
                    return null;
                }
                ClipboardPage item = iterator.next();
                if (remove) {
                    database.delete(database.getHandle(item), false, true, true, null);
                    database.commit();
                }
                return item;
            }
        };
    }

    /** Queues the item at once: it is stored (committed) as an instance of its queue class under a new key. */
    public void enqueueLightWeight(ClipboardPage aItem) throws DatabaseException {
        enqueueLightWeight(aItem, false, false);
    }

    @Override
    public void enqueueLightWeight(ClipboardPage aItem, boolean aDeferred, boolean aLock) throws DatabaseException {
        if (aItem.getStringIfPresent("pzInsKey") == null || aItem.getString("pzInsKey").isEmpty()) {
            aItem.putString("pzInsKey", aItem.getString("pxObjClass") + " " + java.util.UUID.randomUUID());
        }
        if (aDeferred) {
            database.saveDeferred(aItem, false, true);
        } else {
            database.save(aItem, false, true);
            database.commit();
        }
    }
}
