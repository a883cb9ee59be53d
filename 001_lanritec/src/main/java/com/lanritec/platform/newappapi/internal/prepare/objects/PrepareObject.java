package com.lanritec.platform.newappapi.internal.prepare.objects;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.INewApplicationUtils;
import com.lanritec.platform.newappapi.internal.config.AdvancedSettings;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.prepare.objects.IPrepareObject;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

/**
 * abstract base class for all prepare objects<p>
 * Subclasses should generally override <code>prepare</code> to perform prepare work specific to the
 * subclass type<p>
 * In general, clients should call <code>prepareObject</code> to invoke the prepare instead of
 * calling <code>prepare</code> in order to unify logging<p>
 */
public abstract class PrepareObject implements IPrepareObject {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  protected final INewApplicationTransaction transaction;
  protected final INewApplicationUtils utils;
  protected final IRecordManagementUtils recordMgmtUtils;
  protected final PegaAPI aTools;
  protected final BasicDefaults defaults;
  protected final AdvancedSettings advancedSettings;
  protected final ClipboardPage configPage;
  protected ClipboardPage preparedPage;

  protected final Queues queues;

  /**
   * All collaborators are taken once from the transaction. preparedPage stays null until a
   * preparation sets it.
   */
  protected PrepareObject(INewApplicationTransaction transaction) {
    this.transaction = transaction;
    aTools = transaction.getPegaAPI();
    defaults = transaction.getBasicDefaults();
    advancedSettings = transaction.getAdvancedSettings();
    configPage = transaction.getConfigurationPage();
    utils = transaction.getUtils();
    recordMgmtUtils = transaction.getRecordMgmtUtils();
    queues = transaction.getQueues();
    preparedPage = null;

  }

  /**
   * returns newly created prepared object
   */
  public ClipboardPage getPreparedPage() {
    // Returns null if this object has not been prepared.
    return preparedPage;
  }

  public INewApplicationTransaction getTransaction() {
    return transaction;
  }

  /**
   * Prepares this object only if the preparation has succeeded so far, the object should be
   * prepared and its length and unicode check has no errors. Tracks the milestone before preparing.
   */
  @Override public final void prepareObject() {
    // The checks short-circuit in this order. Once an earlier step has failed, later objects are
    // skipped without running the length and unicode check.
    if (!(transaction.didPreparationSucceed() && transaction.shouldPrepareObject(this)
        && transaction.lengthAndUnicodeCheck(this))) {
      return;
    }
    // The milestone is recorded only for objects that passed every check, and before the
    // preparation runs.
    transaction.trackMilestone(this);
    transaction.prepareObject(this);
  }
}
