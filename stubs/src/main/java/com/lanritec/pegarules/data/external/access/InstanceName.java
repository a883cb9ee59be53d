// Stand-in for the engine's naming of instances: the handle (pzInsKey) is the class and its key
// values; the instance name (pxInsName) the key values alone.
package com.lanritec.pegarules.data.external.access;

import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.DatabaseException;

public class InstanceName {
    public String getHandle(ClipboardPage aPage, EngineClassDefinition.I aClass, EngineDatabase aDatabase) throws DatabaseException {
        return aDatabase.getHandle(aPage);
    }

    public String getInstanceName(ClipboardPage aPage, EngineClassDefinition.I aClass) throws DatabaseException {
        StringBuilder name = new StringBuilder();
        for (String key : aClass.getKeyPropertyList()) {
            name.append(name.length() == 0 ? "" : "!").append(aPage.getString(key));
        }
        return name.toString();
    }
}
