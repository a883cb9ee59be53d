package com.lanritec.platform.schemamanagement;

/**
 * A schema change was refused or failed.
 */
public class SchemaManagementException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SchemaManagementException(String aMessage)
  {
    super(aMessage);
  }

  public SchemaManagementException(Throwable aCause)
  {
    super(aCause);
  }
}
