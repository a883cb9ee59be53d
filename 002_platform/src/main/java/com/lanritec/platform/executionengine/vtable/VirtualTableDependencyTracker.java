package com.lanritec.platform.executionengine.vtable;

import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The virtual table keys whose use is tracked, and the rules each resolved to.
 */
public class VirtualTableDependencyTracker
{
  private final Map<VirtualRuleKey, Set<String>> mUsage = new ConcurrentHashMap<>();

  public void track(VirtualRuleKey aKey)
  {
    mUsage.putIfAbsent(aKey, ConcurrentHashMap.newKeySet());
  }

  public boolean isTrackedDependency(VirtualRuleKey aKey)
  {
    return mUsage.containsKey(aKey);
  }

  public void recordUsage(VirtualRuleKey aKey, String aHandle)
  {
    Set<String> handles = mUsage.get(aKey);
    if (handles != null)
    {
      handles.add(aHandle);
    }
  }

  /** The handles a tracked key resolved to, or null for a key that is not tracked. */
  public Set<String> getUsedHandles(VirtualRuleKey aKey)
  {
    return mUsage.get(aKey);
  }
}
