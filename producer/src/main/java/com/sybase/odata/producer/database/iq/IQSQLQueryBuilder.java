/*
 * Builds IQ queries entirely through the SQL Anywhere builder and passes the helper on unchanged,
 * so row limits and filter methods are identical.
 */
package com.sybase.odata.producer.database.iq;

import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.sqlanywhere.SASQLQueryBuilder;

/**
 * Sybase IQ specific query builder<br>
 * IQ shares the SQL Anywhere dialect (TOP n START AT m, the same functions).
 */
public class IQSQLQueryBuilder extends SASQLQueryBuilder
{
	public IQSQLQueryBuilder( DBUtil dbUtil )
	{
		super( dbUtil );
	}
}
