package com.lanritec.pegarules.session.external.associaterequestor;

/**
 * Lets threads block the passivation of a requestor while they use it, and lets the passivation
 * daemon passivate it only while no thread blocks.
 */
public interface PassivationBlocker
{
  /** Names the owner (requestor) of the blocker. */
  void init(String aOwner);

  /** Blocks passivation unless the daemon holds it; false when it does. */
  boolean attemptToBlockPassivation();

  boolean attemptToBlockPassivation(String requestor);

  /** Takes the daemon's hold when no thread blocks; false otherwise. */
  boolean attemptPassivation();

  /** Gives back the daemon's hold. */
  void releaseForActiavtion();

  /** Gives back a block. */
  void releaseForPassivation();

  void releaseForPassivation(String requestor);

  /** Waits up to the time for the blocks to be released, then attempts passivation. */
  boolean waitForPassivation(int aTimeInMillis);

  /** Drops every block and hold. */
  void clearForReuse();
}
