// Stand-in for the engine's authorization of a thread: the access group to run work of a class under.
package com.lanritec.pegarules.session.external.authorization;

import com.lanritec.pegarules.pub.runtime.PublicAPI;

public interface IAuthorization {
    /** The access group for work of the class, "" when none applies. */
    String determineAccessGroupToUse(PublicAPI aTools, String aClassName);
}
