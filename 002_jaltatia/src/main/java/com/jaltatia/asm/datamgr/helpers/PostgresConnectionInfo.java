package com.jaltatia.asm.datamgr.helpers;

import javax.sql.DataSource;

/**
 * How to reach the PostgreSQL database: a DataSource, or a JDBC URL with user and password.
 */
public class PostgresConnectionInfo
{
	private final String url;
	private final String user;
	private final String password;
	private final DataSource dataSource;

	public PostgresConnectionInfo(String url, String user, String password)
	{
		this.url = url;
		this.user = user;
		this.password = password;
		this.dataSource = null;
	}

	public PostgresConnectionInfo(DataSource dataSource)
	{
		this.url = null;
		this.user = null;
		this.password = null;
		this.dataSource = dataSource;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}
}
