/*
 * Supplies the single shared helper for Sybase IQ, which reuses every SQL Anywhere behaviour
 * unchanged; the private constructor makes getInstance the only way to obtain it.
 */
package com.sybase.odata.producer.database.iq;

import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.sqlanywhere.SADBUtil;

/**
 * Sybase IQ specific database helper<br>
 * IQ shares the SQL Anywhere dialect and driver, so this is the SQL Anywhere helper.
 */
public class IQDBUtil extends SADBUtil
{
	private static final IQDBUtil instance = new IQDBUtil();

	private IQDBUtil()
	{
	}

	public static DBUtil getInstance()
	{
		return instance;
	}
}
