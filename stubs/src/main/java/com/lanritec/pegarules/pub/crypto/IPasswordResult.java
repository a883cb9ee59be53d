// Stand-in for the engine's password check result.
package com.lanritec.pegarules.pub.crypto;

public interface IPasswordResult {
    /** True when the candidate password matches the stored value. */
    boolean isSamePassword();

    /** The stored value hashed again with the current algorithm, or null when no upgrade was made. */
    String getUpgradedPassword();
}
