package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

/**
 * Hands associated-requestor events to their listener on background threads.
 */
public interface AssociateRequestorAsyncEventManager
{
  void initialize();

  void destroy();

  void triggerEvent(AssociateRequestorEvent aEvent);
}
