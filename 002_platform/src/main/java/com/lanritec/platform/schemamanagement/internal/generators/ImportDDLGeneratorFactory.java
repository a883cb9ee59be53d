/*
 * Creates one ImportDDLGenerator per import, combining the caller's database map, remapping, model
 * tables and projection with the injected TableFactory and the default multi-tenant policy. The
 * generator's constructor is package-private, so outside this package generators come from here.
 */
package com.lanritec.platform.schemamanagement.internal.generators;

import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableFactory;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicyFactory;

import java.util.Map;

import javax.inject.Inject;

/**
 * Makes the DDL generator of an import.
 */
public class ImportDDLGeneratorFactory
{
  private final TableFactory mTableFactory;
  private final MultiTenantPolicyFactory mPolicyFactory;

  @Inject
  public ImportDDLGeneratorFactory(TableFactory aTableFactory, MultiTenantPolicyFactory aPolicyFactory)
  {
    mTableFactory = aTableFactory;
    mPolicyFactory = aPolicyFactory;
  }

  public ImportDDLGenerator create(DBInfoMap aInfoMap, Map<String, String> aRemappedTables, Map<String, Table> aTableMap,
      Map<String, TargetDatabaseTable> aProjection)
  {
    // The default policy is requested on each create call; it decides whether new tables get the
    // tenant column.
    return new ImportDDLGenerator(aInfoMap, aRemappedTables, aTableMap, aProjection, mTableFactory, mPolicyFactory.getDefaultMTPolicy());
  }
}
