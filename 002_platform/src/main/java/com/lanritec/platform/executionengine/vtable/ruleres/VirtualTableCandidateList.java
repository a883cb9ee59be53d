/*
 * The candidates of one virtual table key, copied from the given collection when the list is made,
 * so later changes to that collection do not reach it.
 */
package com.lanritec.platform.executionengine.vtable.ruleres;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The candidates of one virtual table key.
 */
public class VirtualTableCandidateList extends ArrayList<VirtualTableCandidate>
{
  private static final long serialVersionUID = 1L;

  public VirtualTableCandidateList(Collection<VirtualTableCandidate> aCandidates)
  {
    super(aCandidates);
  }
}
