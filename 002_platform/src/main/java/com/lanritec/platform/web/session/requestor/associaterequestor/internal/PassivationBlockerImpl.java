package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.util.RequestorIdMasker;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.associaterequestor.PassivationBlocker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The passivation blocker is an object which allows multiple threads to request a block on passivation
 * or release that block to aid when passivating. The passivation blocker looks at an
 * int which is incremented so that each addition of 2 looks similar to a reader/writer lock problem
 * ie, if you add 2, the block counter is seen, if you add 1, there are no more blockers\writers.
 */
public class PassivationBlockerImpl implements PassivationBlocker
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(PassivationBlockerImpl.class);
  private static AtomicLong ID_GEN = new AtomicLong();
  protected static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();
  /**
   * This flag is static, so the one-time switch to DEBUG in addAndGet covers all instances.
   */
  private static boolean logsEnabled = false;
/**
 * The adding of arIncrement locks puts you in shared mode. Other blockers in the shared mode will also pass the check.
 * Passivate daemon in exclusive mode only.
 */
  private static final int arIncrement = 2;
  /**
   * Each blocker adds 2 and the daemon adds 1. An odd count means the daemon holds or is trying
   * for the lock, and count/2 is the number of blockers. Example: 5 is two blockers plus the
   * daemon.
   */
  private static final int daemonIncrement = 1;
  private volatile String owner;
  /**
   * Drawn from a shared counter, so it is unique per instance. It appears only in log lines.
   */
  private volatile long id = ID_GEN.incrementAndGet();
  private volatile AtomicInteger permissions = new AtomicInteger(); 
  private volatile BlockerListener blockerListener = null;
  /**
   * {@inheritDoc}
   */
  @Override
  public void init(String aOwner)
  {

    // A non-blank previous owner means the instance is being reused. The count is not reset here;
    // clearForReuse does that.
    if (!StringUtils.isBlank(owner))
    {
      oLog.debug("Got a stale Instance for %s. permissions: %s. previous owner: %s. ID: %s", 
              mRequestorIdMasker.mask(aOwner), permissions.get(), mRequestorIdMasker.mask(owner),id);
    }
    owner = aOwner;
    // Owners starting with "B" are left out of this debug log.
    if (owner == null || ! owner.startsWith("B"))
    {

      oLog.debug("Passivation Blocker with owner %s, initialised with permissions %s. ID: %s", mRequestorIdMasker.mask(owner),
              permissions.get(),id);
    }
  }

  @Override
  public boolean  attemptToBlockPassivation(){
    return attemptToBlockPassivation("");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean  attemptToBlockPassivation(String requestor){

    // Succeeds only while the low bit is clear, meaning no daemon. Example: a count of 1 (daemon
    // holds) plus 2 gives 3, which is odd, so the 2 is taken back and the attempt fails.
    boolean success = ((addAndGet(arIncrement) & 1) == 0);
    if (!success)
    {
      addAndGet(-arIncrement);
    }
    if (oLog.isDebugEnabled())
    {
       oLog.debug("Passivation blocking attempt is %s. current value: %s. Requestor: %s. Owner: %s. ID: %s",
              success ? "successful" : "unsuccessful", permissions.get(), mRequestorIdMasker.mask(requestor), mRequestorIdMasker.mask(owner),id);
    }
    return success;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean  attemptPassivation(){
    // Succeeds only if the count was 0 before adding, meaning no blockers and no daemon. Example:
    // one blocker holds 2, and adding 1 gives 3 rather than 1, so the add is undone.
    boolean couldPassivate = addAndGet(daemonIncrement) == daemonIncrement;
    if (! couldPassivate)
    {
      permissions.decrementAndGet();
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Passivation attempt is %s. current value: %s", couldPassivate ? "successful" : "unsuccessful", permissions.get());
    }
    return couldPassivate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
   public void releaseForActiavtion(){
    // Undoes the daemon's 1 from a successful attemptPassivation.
    permissions.decrementAndGet();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Release passivation.  current value: %s", permissions.get());
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void releaseForPassivation()
  {
    releaseForPassivation("");
  }




  /**
   * {@inheritDoc}
   */
  @Override
  public void releaseForPassivation(String requestor)
  {
    addAndGet(-arIncrement);
    BlockerListener listener = blockerListener;
    if (listener != null)
    {
      // The 2 is removed before the latch counts down, so a waiting daemon that wakes sees
      // the count without this blocker.
      listener.notifyListener();

    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Released for Passivation. current value: %s. Requestor: %s. Owner %s. ID: %s", permissions.get(), mRequestorIdMasker.mask(requestor),
              mRequestorIdMasker.mask(owner),id);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean waitForPassivation(int aTimeInMillis)
  {
    // The listener is created before the first attempt, so the latch is sized from the blockers
    // present now.
    blockerListener = new BlockerListener(this.permissions);
    if (attemptPassivation())
    {
      // The atomic manipulation and subsequent release can occur very quickly at times with a window where the blockers see it being locked for passivation.
      // In these cases this immediate passivation check will allow the process to succeed before the listener latch needs to kick in.
      return true;
    }

    // Returns when all counted blockers have released or the timeout elapses, whichever comes
    // first. Either way, one more attempt follows.
    blockerListener.waitForPassiavtion(aTimeInMillis);

    // Once out of the wait, since the BlockerListener entered the countdownlatch on instantiation, we should be able to passivate now.
    blockerListener = null; //clear listener out so can be reused if needed
    return this.attemptPassivation();

  }

  int addAndGet(int delta)
  {
    int result = permissions.addAndGet(delta);
    // The first negative count in any instance switches this class's logger to DEBUG for the rest
    // of the run.
    if (result < 0 && ! logsEnabled)
    {
      LogHelper.setLoggerLevel(PassivationBlockerImpl.class.getName(), "DEBUG");
      logsEnabled = true;
    }
    return result;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void clearForReuse(){
    // Resets to 0 regardless of current holders, and the owner is kept.
    permissions.set(0);
    if (owner == null || ! owner.startsWith("B"))
    {
      oLog.debug("Object with owner %s cleared for reuse. ID: %s", mRequestorIdMasker.mask(owner),id);
    }

  }

  /**
   * This is the raw counter: half of it is the blocker count, and the low bit is the daemon.
   */
  public int getPassivationBlockerState() {
    return permissions.get();
  }

  static class BlockerListener
  {
    private final CountDownLatch latch;


    public BlockerListener(AtomicInteger aPermissions)
    {
      // One count per current blocker, with integer division dropping the daemon bit. Example: 6
      // gives 3 and 5 gives 2.
      latch = new CountDownLatch(aPermissions.get() / arIncrement);
    }

    public void notifyListener()
    {
      latch.countDown();
    }

    public void waitForPassiavtion(int aTimeInMillis)
    {
      try
      {
        latch.await(aTimeInMillis, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException ignore){
        //will just eventually retry to passivate
        Thread.currentThread().interrupt();
      }
    }
  }
}
