/*
 * Builds a new application's records as one compound step by asking the transaction's factory for
 * each kind of prepare object and running it through prepareObject, which skips work once
 * preparation has failed. The steps run in a fixed order: rulesets, classes, applications, cases
 * and data, security components, org components, users, workbaskets, then the workgroup. The admin
 * user details and the workgroup manager given to the constructor go to the users and workgroup
 * steps unchanged.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;

/**
 * prepares compound atomic objects, which contain novice prepare<p>
 */
@SuppressWarnings("WeakerAccess")
public class PrepareApplicationObjects extends PrepareObject {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final String workGroupManager;
  private final String testOpsPw;
  private final String adminUserId;
  private final String adminUserName;
  private final String adminUserEmail;

  /**
   * Package-private, so only code in this package, such as PrepareObjectFactory, can construct it.
   */
  PrepareApplicationObjects(INewApplicationTransaction transaction, String workGroupManager,
      String testOpsPw, String adminUserId, String adminUserName, String adminUserEmail) {
    super(transaction);
    this.workGroupManager = workGroupManager;
    this.testOpsPw = testOpsPw;
    this.adminUserId = adminUserId;
    this.adminUserName = adminUserName;
    this.adminUserEmail = adminUserEmail;
  }

  @Override public String getMilestone() {
    return "*** Preparing application objects ***";
  }

  @Override public String getActivityName() {
    return "pxPrepareApplicationObjects";
  }

  @Override public void prepare() {
    PrepareObjectFactory objectFactory = transaction.getFactory();

    objectFactory.getRulesets().prepareObject();

    objectFactory.getClasses().prepareObject();

    objectFactory.getApplications().prepareObject();

    BasicDefaults defaults = transaction.getBasicDefaults();
    String appName = defaults.getApplicationName();
    String appVersion = defaults.getApplicationVersion();

    // The same name and version are passed as both pairs of arguments.
    objectFactory.getCasesAndData(appName, appVersion, appName, appVersion).prepareObject();

    objectFactory.getSecurityComponents(defaults.getBuiltOnApplicationName(),
        defaults.getBuiltOnApplicationVersion()).prepareObject();

    //Now need to set up Org component
    String defaultAccessGroup =
            transaction.getQueues().getAccessgroups().get(1).getString("pyAccessGroup");
    objectFactory.getOrgComponents(defaultAccessGroup).prepareObject();

    //Set up users, then workbaskets and the workgroup
    String orgName = defaults.getOrganizationName();
    // For an organization name "Sales" this gives "default@Sales"; the users, workbaskets and
    // workgroup steps all share this one name.
    String workGroup = "default@" + orgName;
    objectFactory.getUsers(orgName, defaults.getDivisionName(), defaults.getUnitName(),
            testOpsPw, workGroup, adminUserId, adminUserName, adminUserEmail).prepareObject();

    objectFactory.getWorkbaskets(workGroup).prepareObject();

    //Configure the workgroup
    objectFactory.getWorkgroup(workGroup, "My team", workGroupManager,
            workGroup, defaults.getOrgRsName()).prepareObject();
  }

  /**
   * Returns false for any other class, and prepareObject then skips this object entirely.
   */
  @Override
  public boolean shouldPrepareObject() {
    String configPageObjClass = configPage.getString("pxObjClass");
    if ("Data-Application-Configuration".equals(configPageObjClass)) {
      return true;
    }
    // return true if Data-Application-Configuration is parent of configPageObjClass
    return aTools.getDictionary().getClassInfo(configPageObjClass).isChildOf("Data-Application-Configuration");
  }

}
