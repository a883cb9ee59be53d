/*
 * Finds the access role objects belonging to the role named cloneFrom and asks the factory for a
 * single-object preparer for each one. Each preparer gets the object's instance key, the new role
 * name and rs. getRoleObjects runs the query that constructSQL builds into a results page, and
 * prepare walks that page's pxResults list.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.roles;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;
import com.lanritec.platform.recordmgmt.internal.utils.RecordManagementUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrepareAccessRoleObjects extends PrepareObject {
  
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger slf4jLog = LoggerFactory.getLogger(RecordManagementUtils.class);
  private final String cloneFrom;
  private final String newRoleName;
  private final String rs;

  public PrepareAccessRoleObjects(INewApplicationTransaction transaction, String cloneFrom, String newRoleName, String rs) {
    super(transaction);
    this.cloneFrom = cloneFrom;
    this.newRoleName = newRoleName;
    this.rs = rs;
  }
  
  @Override
  public String getMilestone() {
    return "Cloning access role objects for " + cloneFrom;
  }
  
  @Override
  public void prepare() {
    ClipboardProperty roleObjects = getRoleObjects().getProperty("pxResults");
    // Result rows are read with indexes 1 through size; the pzInsKey column names the record each
    // preparer copies.
    for (int i = 1; i <= roleObjects.size(); i++) {
      String roleObjInsKey = roleObjects.getPageValue(i).getString("pzInsKey");
      transaction.getFactory().getAccessRoleObj(roleObjInsKey, newRoleName, rs).prepareObject();
    }
  }
  
  ClipboardPage getRoleObjects() {
    ClipboardPage browsePage = aTools.createPage("Rule-Access-Role-Obj", "");
    // With a blank cloneFrom no query runs and the page is returned as created.
    if (StringUtils.isNotBlank(cloneFrom)) {
      String sql = constructSQL();
      try {
        aTools.getDatabase().executeRDB(sql, browsePage);
      } catch (Exception ex) {
        slf4jLog.error(String.format("Exception while attempting to run query [%s]", sql), ex);
        // A failed query is logged and rethrown as IllegalStateException, so prepare stops before
        // any role object is handed to the factory.
        throw new IllegalStateException(String.format("Unable to read access role objects of %s", cloneFrom), ex);
      }
    }
    return browsePage;
  }

  String constructSQL() {
    // escape single quotes so the role name stays a string literal
    final String safeCloneFrom = cloneFrom == null ? null : cloneFrom.replace("'", "''");
    // Each column is aliased in double quotes so the result pages get properties with these exact
    // names; pzInsKey is returned twice, the second time as pxInsHandle.
    final String columns = "pyAccessRole as \"pyAccessRole\",pzInsKey as \"pzInsKey\",pzInsKey as \"pxInsHandle\",pyAccessToClass as \"pyAccessToClass\"";
    final String from = "{class:Rule-Access-Role-Obj}";
    // For cloneFrom "App:Mgr" the condition reads pyAccessRole = 'App:Mgr' and pxObjClass =
    // 'Rule-Access-Role-Obj'.
    final String where = String.format("pyAccessRole = '%s' and pxObjClass = '%s'", safeCloneFrom, "Rule-Access-Role-Obj");
    return String.format("select %s from %s where %s", columns, from, where);
  }

}
