/*
 * Base for configuration sets, each deriving the values that one prepared object needs. The
 * constructor reads the prepared page and transaction from the given prepare object, then takes
 * the API tools, basic defaults, advanced settings and both utility objects from that transaction,
 * keeping them in protected final fields that subclasses use when implementing
 * setValuesForConfiguration.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.INewApplicationUtils;
import com.lanritec.platform.newappapi.internal.config.AdvancedSettings;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

/**
 * @hidden
 * Parent class for defining configuration sets.  These represent the individual sets of values used to 
 * derive values used by some object that is being prepared.
 * 
 */
public abstract class ConfigurationSet
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  protected final INewApplicationTransaction transaction;
  protected final PrepareObject object;
  protected final PegaAPI aTools;
  protected final BasicDefaults defaults;
  protected final AdvancedSettings advancedSettings;
  protected final INewApplicationUtils utils;
  protected final IRecordManagementUtils recordMgmtUtils;
  protected final ClipboardPage objectPage;

  /**
   * Constructor
   */
  public ConfigurationSet(final PrepareObject object)
  {
    this.object = object;
    this.objectPage = object.getPreparedPage();
    // Must run before the lines below, which all read from this transaction; a null transaction
    // fails at the next line with a NullPointerException.
    this.transaction = object.getTransaction();
    this.aTools = transaction.getPegaAPI();
    this.defaults = transaction.getBasicDefaults();
    this.advancedSettings = transaction.getAdvancedSettings();
    this.utils = transaction.getUtils();
    this.recordMgmtUtils = transaction.getRecordMgmtUtils();
  }

  public abstract void setValuesForConfiguration();

}
