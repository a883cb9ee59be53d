/*
 * Maps deployment stages to the 1-based pyProductionLevel list indices, from SANDBOX at 1 to
 * PRODUCTION at 5.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.appsetting;

public enum ProductionLevel {
  SANDBOX(1),
  DEV(2),
  QA(3),
  STAGING(4),
  PRODUCTION(5);

  ProductionLevel(int level) {
    this.level = level;
  }

  private final int level;

  public int getLevel(){
    return this.level;
  }
}
