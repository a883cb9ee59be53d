// Stand-in for the engine's categories of full-text index: the shipped ones, custom and dedicated.
package com.lanritec.pegarules.priv.search.nextgen;

public enum IndexCategory {
    OOTB, CUSTOM, DEDICATED
}
