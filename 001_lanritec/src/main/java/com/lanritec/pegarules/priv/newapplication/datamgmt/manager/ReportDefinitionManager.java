package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * Interface for report definition manager
 */
public interface ReportDefinitionManager {
  /**
   * Builds a default report definition for appliesToClass from a list of fields and the configuration.
   */
  ClipboardPage createDefaultReportDefinition(String appliesToClass,String label,List<String> fields,RecordAPIConfiguration configuration);
}
