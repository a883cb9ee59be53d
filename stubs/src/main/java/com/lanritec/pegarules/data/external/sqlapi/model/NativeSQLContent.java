// Stand-in for the engine's built native SQL: whether the security policy applies, and its sub-reports.
package com.lanritec.pegarules.data.external.sqlapi.model;

import com.lanritec.pegarules.data.external.rd.model.SubReport;

import java.util.List;

public interface NativeSQLContent {
    void setSecurityEnabled(Boolean aEnabled);

    List<SubReport> getSubreports();
}
