/*
 * Creates four demo operators (administrator, author, manager and user), but only when the
 * advanced settings ask for demo operators. The constructor gets an operator-ID suffix by applying
 * a model to the parameter page. From that suffix it derives defaults for the admin ID, name and
 * email. prepare then asks the factory for four users that share organization, division, unit,
 * work group, password and ruleset, and differ in ID, email and type. An implementation build uses
 * the implementation ruleset and plain types. Any other build uses the framework ruleset and types
 * ending in FW.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareUsers extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * The base names are joined with opSuffix for IDs and used before the @ for emails. In an
   * implementation build they also serve as user types.
   */
  private static final String ADMIN = "Admin";
  private static final String AUTHOR = "Author";
  private static final String MANAGER = "Manager";
  private static final String USER = "User";

  private final String org;
  private final String div;
  private final String unit;
  private final String pw;
  private final String workGroup;
  
  private final String adminUserId;
  private final String adminUserName;
  private final String adminUserEmail;
  
  /**
   * Set once in the constructor, from the OperatorSuffix parameter left by the pyNewOperatorSuffix
   * model.
   */
  private final String opSuffix;
  /**
   * The part of opSuffix after its first dot, used after the @ in every generated email.
   */
  private final String whatComesAfterDot;

  public PrepareUsers(final INewApplicationTransaction transaction, 
          final String org, 
          final String div, 
          final String unit, 
          final String pw, 
          final String workGroup, 
          final String adminUserId,
          final String adminUserName,
          final String adminUserEmail)
  {
    super(transaction);
    this.org = org;
    this.div = div;
    this.unit = unit;
    this.pw = pw;
    this.workGroup = workGroup;
    
    // Must run before the admin defaults below, since they read both opSuffix and
    // whatComesAfterDot.
    opSuffix = buildSuffixForNewOp();
    whatComesAfterDot = utils.whatComesAfterFirst(opSuffix, '.');
    
    // Each admin field falls back independently. A caller can give only an email and still get a
    // generated ID and name of Admin plus the suffix.
    this.adminUserId = StringUtils.isBlank(adminUserId) ? ADMIN + opSuffix : adminUserId;
    this.adminUserName = StringUtils.isBlank(adminUserName) ? ADMIN + opSuffix : adminUserName;
    this.adminUserEmail = StringUtils.isBlank(adminUserEmail) ? ADMIN + "@" + whatComesAfterDot : adminUserEmail;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
   */
  @Override
  public String getMilestone()
  {
    return "*** Preparing users ***";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
   */
  @Override
  public String getActivityName()
  {
    return "pxPrepareUsers";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
   */
  @Override
  public void prepare()
  {
    final boolean isImpl = defaults.isBuildingImpl();
    final String rs = isImpl ? defaults.getImplRsName() : defaults.getFwRsName();
    String type = isImpl ? ADMIN : "AdminFW";
    // The empty firstAG and secondAG make each user resolve its primary access group from its
    // type, such as Admin or AdminFW.
    transaction.getFactory().getUser(adminUserId, adminUserName, adminUserEmail, pw, type, "", "", org, div, unit, workGroup, rs).prepareObject();
    
    // Author, manager and user reuse one generated string as both ID and display name.
    final String author = AUTHOR + opSuffix;
    type = isImpl ? AUTHOR : "AuthorFW";
    transaction.getFactory().getUser(author, author, AUTHOR + "@" + whatComesAfterDot, pw, type, "", "", org, div, unit, workGroup, rs).prepareObject();
    
    final String manager = MANAGER + opSuffix;
    type = isImpl ? MANAGER : "ManagerFW";
    transaction.getFactory().getUser(manager, manager, MANAGER + "@" + whatComesAfterDot, pw, type, "", "", org, div, unit, workGroup, rs).prepareObject();
    
    final String user = USER + opSuffix;
    type = isImpl ? USER : "UserFW";
    transaction.getFactory().getUser(user, user, USER + "@" + whatComesAfterDot, pw, type, "", "", org, div, unit, workGroup, rs).prepareObject();
  }

  /**
   * Applies the model against the configuration page into the current parameter page, then reads
   * OperatorSuffix back. The constructor calls it after super(transaction), so aTools and
   * configPage must already be available.
   */
  private String buildSuffixForNewOp()
  {
    final ParameterPage params = aTools.getParameterPage();
    aTools.applyModel(configPage, params, "pyNewOperatorSuffix");
    return params.getString("OperatorSuffix");
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#shouldPrepareObject()
   */
  @Override
  public boolean shouldPrepareObject()
  {
    // No parameter validation happens here. The demo-operators setting is the only gate for all
    // four users.
    return advancedSettings.isCreatingDemoOperators();
  }

}
