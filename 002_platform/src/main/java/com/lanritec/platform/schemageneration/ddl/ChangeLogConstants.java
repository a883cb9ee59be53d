package com.lanritec.platform.schemageneration.ddl;

/**
 * Constants of the schema change log.
 */
public final class ChangeLogConstants
{
  private ChangeLogConstants()
  {
  }

  /** Where a schema change came from, as the change log records it. */
  public enum changeSource
  {
    IMPORT("Import"),
    CLONE_TABLE("CloneTable");

    private final String mValue;

    changeSource(String aValue)
    {
      mValue = aValue;
    }

    public String getValue()
    {
      return mValue;
    }
  }
}
