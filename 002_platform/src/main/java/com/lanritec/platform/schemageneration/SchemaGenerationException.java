package com.lanritec.platform.schemageneration;

/**
 * A table or its DDL could not be read or made.
 */
public class SchemaGenerationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SchemaGenerationException(String aMessage)
  {
    super(aMessage);
  }

  public SchemaGenerationException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }
}
