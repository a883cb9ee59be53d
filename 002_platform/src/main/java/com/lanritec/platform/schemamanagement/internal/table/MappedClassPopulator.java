package com.lanritec.platform.schemamanagement.internal.table;

import com.lanritec.platform.schemageneration.dbinfo.DBInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The classes stored in a table and their key properties, from db/class-tables.properties.
 */
public class MappedClassPopulator
{
  private final Properties mClassTables = new Properties();

  public MappedClassPopulator()
  {
    try (InputStream in = MappedClassPopulator.class.getClassLoader().getResourceAsStream("db/class-tables.properties"))
    {
      mClassTables.load(in);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  public Set<String> getClassesMappedToTable(String aTableName, DBInfo aDBInfo)
  {
    Set<String> classes = new TreeSet<>();
    for (String name : mClassTables.stringPropertyNames())
    {
      if (!name.endsWith(".keys") && mClassTables.getProperty(name).equalsIgnoreCase(aTableName))
      {
        classes.add(name);
      }
    }
    return classes;
  }

  /** The table of the class, or null for a class stored in none. */
  public String getTableOfClass(String aClassName)
  {
    return mClassTables.getProperty(aClassName);
  }

  /** The tables that classes are stored in. */
  public Set<String> getTables()
  {
    Set<String> tables = new TreeSet<>();
    for (String name : mClassTables.stringPropertyNames())
    {
      if (!name.endsWith(".keys"))
      {
        tables.add(mClassTables.getProperty(name));
      }
    }
    return tables;
  }

  /** The key properties of the classes, by their names in lower case. */
  public Map<String, String> getKeyProperties(Set<String> aClassNames)
  {
    Map<String, String> properties = new LinkedHashMap<>();
    for (String className : aClassNames)
    {
      for (String key : mClassTables.getProperty(className + ".keys", "").split(","))
      {
        if (!key.isBlank())
        {
          properties.put(key.trim().toLowerCase(), key.trim());
        }
      }
    }
    return properties;
  }
}
