/*
 * Value of a resolved rule: two containers are equal when both handle and aspect are equal, and
 * the hash code is built from the same two fields, so it can serve as a set or map key.
 */
package com.lanritec.platform.executionengine.vtable.containers;

import java.util.Objects;

/**
 * A resolved rule: the handle of the rule instance and the aspect it was resolved for.
 */
public final class VirtualRuleContainer
{
  private final String mHandle;
  private final String mAspect;

  public VirtualRuleContainer(String aHandle, String aAspect)
  {
    mHandle = aHandle;
    mAspect = aAspect;
  }

  public String getHandle()
  {
    return mHandle;
  }

  public String getAspect()
  {
    return mAspect;
  }

  @Override
  public boolean equals(Object aOther)
  {
    // The handle is compared with case, so "A" and "a" are different containers; the aspect may be
    // null on either side.
    return aOther instanceof VirtualRuleContainer && mHandle.equals(((VirtualRuleContainer) aOther).mHandle)
        && Objects.equals(mAspect, ((VirtualRuleContainer) aOther).mAspect);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mHandle, mAspect);
  }

  @Override
  public String toString()
  {
    return mHandle + " (" + mAspect + ")";
  }
}
