package com.lanritec.platform.schemamanagement.mt;

/**
 * Whether new tables hold the rows of several tenants (then they get a tenant id column).
 */
public enum MultiTenantPolicy
{
  NONE(false),
  SHARED(true);

  private final boolean mMultiTenant;

  MultiTenantPolicy(boolean aMultiTenant)
  {
    mMultiTenant = aMultiTenant;
  }

  public boolean isMultiTenant()
  {
    return mMultiTenant;
  }
}
