/*
 * Holds the SQL type code of a null value; toString prints it as null(code), e.g. null(4).
 */
package com.elnenia.flow.xlingest.db;

/**
 * This class holds a sql type value for a null.
 */
public class NullValue
{
  public int  sqlType;

  public NullValue(int stype)
  {
    sqlType = stype;
  }

  public int getSqlType()
  {
    return sqlType;
  }

  @Override
  public String toString()
  {
    return "null(" + sqlType + ")";
  }
}
