// Stand-in for the engine's parameter page: named string parameters.
package com.lanritec.pegarules.pub.runtime;

import com.lanritec.pegarules.pub.util.HashStringMap;

public class ParameterPage extends HashStringMap {
    private static final long serialVersionUID = 1L;
}
