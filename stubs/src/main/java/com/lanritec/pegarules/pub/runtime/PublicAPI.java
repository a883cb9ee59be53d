// Stand-in for the engine's public API of a thread.
package com.lanritec.pegarules.pub.runtime;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.Authorization;
import com.lanritec.pegarules.pub.dictionary.Dictionary;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.util.ServiceUtils;
import com.lanritec.pegarules.pub.util.StringMap;

public interface PublicAPI {
    ClipboardPage createPage(String aClassName, String aName);

    ClipboardPage findPage(String aName);

    /** The field value text of the field for the class of the current frame's page, or the text itself. */
    String getLocalizedTextForString(String aFieldName, String aText);

    Authorization getAuthorizationHandle();

    /** The data page of the name for the parameters. */
    ClipboardPage findPage(String aName, ParameterPage aParameters);

    Dictionary getDictionary();
    Database getDatabase();

    ServiceUtils getServiceUtils();

    /** Runs the activity the keys name (pyActivityName) on the primary page. */
    void doActivity(StringMap aKeys, ClipboardPage aPrimary, ParameterPage aParameters);

    com.lanritec.pegarules.pub.context.PRRequestor getRequestor();

    /** The date and time utilities. */
    com.lanritec.pegarules.exec.external.util.PRDateTimeUtils getDateTimeUtils();

    /** The text of the rule message of the key (a Rule-Message record), else the key itself. */
    String getRuleMessage(String aMessageKey);
}
