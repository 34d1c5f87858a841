package com.jaltatia.asm.datamgr.dao.jdbc;

import com.jaltatia.asm.core.exceptions.DMException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A class that implements mapResults() can be used to transform JDBCBasedDAO query
 * results into a more useful format.
 * 
 */
public interface ResultSetMapper {
  
  /**
   * Translate the  JDBC textual results into a meaningful format
   * 
   * @param rs The unprocessed JDBC results
   * @return A processed result object
   * @throws SQLException
   * @throws DMException 
   */
  public Object mapResults(ResultSet rs) throws SQLException, DMException;
}
