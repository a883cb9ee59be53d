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
 * The classes stored in a table and their key properties, from db/class-tables.properties: the
 * classes it names (with a table or with keys) whose table, or whose nearest named parent's, it is.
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
      String className = name.endsWith(".keys") ? name.substring(0, name.length() - ".keys".length()) : name;
      if (aTableName.equalsIgnoreCase(getTableOfClass(className)))
      {
        classes.add(className);
      }
    }
    return classes;
  }

  private String entry(String aClassName)
  {
    for (String name : mClassTables.stringPropertyNames())
    {
      if (name.equalsIgnoreCase(aClassName))
      {
        return mClassTables.getProperty(name);
      }
    }
    return null;
  }

  /** The table of the class, else of its nearest named parent (Rule-Obj-, then Rule-), or null. */
  public String getTableOfClass(String aClassName)
  {
    String table = entry(aClassName);
    for (String parent = aClassName; table == null && parent.lastIndexOf('-', parent.length() - 2) > 0; )
    {
      parent = parent.substring(0, parent.lastIndexOf('-', parent.length() - 2) + 1);
      table = entry(parent);
    }
    return table;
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
