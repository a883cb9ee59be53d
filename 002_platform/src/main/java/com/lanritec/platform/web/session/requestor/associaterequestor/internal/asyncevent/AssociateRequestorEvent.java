package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

/**
 * An event about an associated requestor: the requestor to destroy.
 */
public class AssociateRequestorEvent
{
  private final String mRequestorId;

  public AssociateRequestorEvent(String aRequestorId)
  {
    mRequestorId = aRequestorId;
  }

  public String getRequestorId()
  {
    return mRequestorId;
  }

  @Override
  public String toString()
  {
    return "AssociateRequestorEvent[" + mRequestorId + "]";
  }
}
