/*
 * Queues the three standard access roles for the application being created, once an administrator
 * role to clone from is supplied. prepare builds each role name from the application name and runs
 * an access role preparer from the factory for each.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.roles;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareDefaultAccessRoles extends PrepareObject {
  
  private static final String VERSION = ModuleVersion.register("$Id:$");  
  private final String adminCloneFrom;

  public PrepareDefaultAccessRoles(INewApplicationTransaction transaction, String adminCloneFrom) {
    super(transaction);
    this.adminCloneFrom = adminCloneFrom;
  }
  
  @Override
  public String getMilestone() {
    return "*** Preparing default set of access roles ***";
  }

  @Override
  public String getActivityName() {
    return "pxPrepareDefaultAccessRoles";
  }
  
  @Override
  public void prepare() {
    final String appName = defaults.getApplicationName();
    // The implementation rule set is used when building an implementation and the framework one
    // otherwise; all three roles use it with version "01-01-01".
    final String rs = defaults.isBuildingImpl() ? defaults.getImplRsName() : defaults.getFwRsName();

    // Only the Administrator role's last argument comes from the caller; Manager and User pass
    // fixed existing role names.
    transaction.getFactory().getAccessRole(appName + ":Administrator", "", "", rs, "01-01-01", "", adminCloneFrom).prepareObject();
    
    transaction.getFactory().getAccessRole(appName + ":Manager", "", "", rs, "01-01-01", "", "PegaRULES:WorkMgr4").prepareObject();
    
    transaction.getFactory().getAccessRole(appName + ":User", "", "", rs, "01-01-01", "", "PegaRULES:User4").prepareObject();
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = "";
    // A blank adminCloneFrom records one ParamBlank message and stops all three roles.
    if (StringUtils.isBlank(this.adminCloneFrom)) {
      msg = "pyNewAppAPI-ParamBlank\tAdminCloneFrom\tpxPrepareDefaultAccessRoles";
    }
    if (!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    } else {
      return true;
    }      
  }


  
}
