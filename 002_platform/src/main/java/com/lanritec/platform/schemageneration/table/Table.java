package com.lanritec.platform.schemageneration.table;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A table as the database holds it: its name, schema, columns (in order) and primary key.
 */
public class Table
{
  /** A column: its name, its type as the database writes it (varchar(40), numeric(10,2), text) and whether it takes nulls. */
  public static final class Column
  {
    private final String mName;
    private final String mType;
    private final boolean mNullable;

    public Column(String aName, String aType, boolean aNullable)
    {
      mName = aName;
      mType = aType;
      mNullable = aNullable;
    }

    public String getName()
    {
      return mName;
    }

    public String getType()
    {
      return mType;
    }

    public boolean isNullable()
    {
      return mNullable;
    }
  }

  private final String mName;
  private final String mSchema;
  private final List<Column> mColumns;
  private final List<String> mPrimaryKey;

  public Table(String aName, String aSchema, List<Column> aColumns, List<String> aPrimaryKey)
  {
    mName = aName;
    mSchema = aSchema;
    mColumns = Collections.unmodifiableList(new ArrayList<>(aColumns));
    mPrimaryKey = Collections.unmodifiableList(new ArrayList<>(aPrimaryKey));
  }

  public String getName()
  {
    return mName;
  }

  public String getSchema()
  {
    return mSchema;
  }

  public List<Column> getColumns()
  {
    return mColumns;
  }

  public List<String> getPrimaryKey()
  {
    return mPrimaryKey;
  }

  /** The column of the name, ignoring case, or null. */
  public Column getColumn(String aName)
  {
    for (Column column : mColumns)
    {
      if (column.getName().equalsIgnoreCase(aName))
      {
        return column;
      }
    }
    return null;
  }

  /** The same table under another name. */
  public Table rename(String aName)
  {
    return new Table(aName, mSchema, mColumns, mPrimaryKey);
  }

  /** A table read from the database refers to no views: the table itself. */
  public Table replaceViewReferences(DBInfoMap aInfoMap)
  {
    return this;
  }

  /** The DDL that makes a table of this one's columns and key, named aNewTableName, in the database. */
  public TableDelta clone(String aNewTableName, String aClassName, boolean aIncludeDescendantColumns, DBInfo aDBInfo)
      throws SchemaGenerationException
  {
    if (aNewTableName == null || aNewTableName.isEmpty())
    {
      throw new SchemaGenerationException("A clone of " + mName + " needs a table name");
    }
    return TableDelta.create(new Table(aNewTableName, aDBInfo.getDefaultSchema(), mColumns, mPrimaryKey), aDBInfo);
  }

  public String toXML() throws SchemaGenerationException
  {
    StringWriter text = new StringWriter();
    try
    {
      XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
      xml.writeStartElement("table");
      xml.writeAttribute("name", mName);
      if (mSchema != null)
      {
        xml.writeAttribute("schema", mSchema);
      }
      for (Column column : mColumns)
      {
        xml.writeEmptyElement("column");
        xml.writeAttribute("name", column.getName());
        xml.writeAttribute("type", column.getType());
        xml.writeAttribute("nullable", Boolean.toString(column.isNullable()));
      }
      xml.writeStartElement("primaryKey");
      for (String key : mPrimaryKey)
      {
        xml.writeEmptyElement("column");
        xml.writeAttribute("name", key);
      }
      xml.writeEndElement();
      xml.writeEndElement();
      xml.close();
    }
    catch (XMLStreamException e)
    {
      throw new SchemaGenerationException("Cannot write table " + mName + " as XML", e);
    }
    return text.toString();
  }
}
