// Stand-in for the engine's internal view of a requestor.
package com.lanritec.pegarules.session.external.mgmt;

import com.lanritec.pegarules.pub.context.PRRequestor;

public interface IPRRequestor extends PRRequestor {
}
