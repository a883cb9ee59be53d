package com.lanritec.platform.executionengine.vtable.asm;

import java.util.Set;

/**
 * Drops the generated classes of rules that changed, so that their next use assembles them again.
 */
public interface AssemblyHandler
{
  void invalidate(Set<String> aClassNames);
}
