// Stand-in for the engine's database as the data layer sees it: the public database plus listing by a specification.
package com.lanritec.pegarules.data.external.access;

import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;

import java.util.List;

public interface EngineDatabase extends Database {
    /** Lists the instances that the specification selects into the packager. */
    void list(BasicListSpecification aSpec, ResultIteratorResultPackager aPackager) throws DatabaseException;

    /** The stored instances of the class (exactly that class), in the order of their keys. */
    List<ClipboardPage> list(String aClassName);
}
