// Stand-in for the engine's page encoding parameters.
package com.lanritec.pegarules.data.external.clipboard;

public class PageEncodeParameters {
    public boolean mIsPassivation;

    public boolean isPassivation() {
        return mIsPassivation;
    }
}
