package com.lanritec.platform.executionengine.vtable.key;

/**
 * Proof that the rule a key resolved to is still the one in the virtual table: a candidates
 * group hands out itself.
 */
public interface VirtualRuleKeyStateToken
{
}
