// Stand-in for the engine's executable (an activity run) with backward chaining.
package com.lanritec.pegarules.session.external.mgmt;

import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

public interface IExecutable {
    String getStringValueForChaining(ClipboardProperty aProperty);
}
