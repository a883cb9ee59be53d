// Stand-in for the engine's resolver of a query's content: completes a request before it is executed.
package com.lanritec.pegarules.data.external.query;

import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.runtime.ParameterPage;

public interface ContentResolver<T> {
    void resolve(T aContent, ParameterPage aParameters, PRThread aThread);
}
