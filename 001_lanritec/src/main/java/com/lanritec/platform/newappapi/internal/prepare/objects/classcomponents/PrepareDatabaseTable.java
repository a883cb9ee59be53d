/*
 * Queues a Data-Admin-DB-Table record that maps a new class to a database table. prepare appends a
 * page to the transaction's table queue. It fills the page from the table record of
 * baseDerivesFrom, or, when that record is absent, from the table, database and schema names of
 * baseDerivesFrom's class definition. It then sets the label, description, ruleset and new class
 * name. shouldPrepareObject only checks that the three required parameters are not blank.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.PegaClassDefinition;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.DatabaseTable;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrepareDatabaseTable extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private static final Logger slf4jLog = LoggerFactory.getLogger(PrepareDatabaseTable.class);
  
  private final String baseDerivesFrom;
  private final String className;
  private final String label;
  private final String description;
  private final String rs;

  public PrepareDatabaseTable(INewApplicationTransaction transaction, String baseDerivesFrom, String className, String label, String description,
      String rs) {
    super(transaction);
    this.baseDerivesFrom = baseDerivesFrom;
    this.className = className;
    this.label = label;
    this.description = description;
    this.rs = rs;
  }

  @Override
  public String getMilestone() {
    return String.format("Preparing database table for: %s", className);
  }

  @Override
  public String getActivityName() {
    return "pxPrepareDADBTable";
  }

  @Override
  public String getKey() {
    return className;
  }

  @Override
  public String getType() {
    return "Data-Admin-DB-Table";
  }

  @Override
  public void prepare() {
    preparedPage = transaction.getQueues().getDatabaseTables().append(aTools);
      
    // The table record is keyed by the parent class, so the new class starts from its parent's
    // table mapping.
    ClipboardPage existingTablePg = recordMgmtUtils.attemptOpenRecord(getType(), new String[]{ baseDerivesFrom });
    if(existingTablePg == null) {
      try {
        PegaClassDefinition classDef = recordMgmtUtils.getClassDef(baseDerivesFrom);
        if (classDef == null) {
          // Reported as LinkDataType does, so the preparation fails instead of saving an empty record.
          configPage.addMessage("pyRecordAPI-ClassDNE" + "\t" + baseDerivesFrom);
          return;
        }
        // Without a table record, the names come from the parent class definition's resolved
        // table. This gives the new class the same table, database and schema as baseDerivesFrom.
        DatabaseTable dt = classDef.getTable();
        preparedPage.putString(".pyTableName", dt.getTableName());
        preparedPage.putString(".pyDatabaseName", dt.getDBName());
        preparedPage.putString(".pySchemaName", dt.getSchemaNameForTable());
      } catch (DatabaseException de) {
        // The step status's worst message is copied to the config page, so the failure shows there
        // as well as in the log.
        configPage.addMessage(aTools.getStepStatus().getWorstMessage());
        slf4jLog.error("Couldn't determine the name of the Data-Admin-DB-Name entry.", de);
        // Don't even bother trying to save this rule.
        return;
      }
    } else {
      // A found record is copied whole and then passed through the save-as cleanup before the
      // fields below overwrite it.
      preparedPage.replace(existingTablePg);
      utils.removePropertiesForSaveAs(preparedPage);
    }
    
    // These fields are reached only when one of the branches above completed, because the early
    // returns skip them.
    preparedPage.putString("pyLabel", label);
    preparedPage.putString("pyDescription", description);
    preparedPage.putString("pyRuleSet", rs);
    preparedPage.putString("pyRuleSetName", rs);
    preparedPage.putString("pyClassName", className);
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = "";
    // Parameters are checked in order, and only the first blank one is reported.
    if (StringUtils.isBlank(baseDerivesFrom)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "BaseDerivesFrom" + "\t" + "pxPrepareDADBTable";
    } else if (StringUtils.isBlank(className)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "ClassName" + "\t" + "pxPrepareDADBTable";
    } else if (StringUtils.isBlank(rs)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "RuleSetName" + "\t" + "pxPrepareDADBTable";
    }
    
    if (!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    } 
    //No check for an already prepared table is done here
    return true;
  }

}
