/*
 * Maps IQ SQL errors to UnresolvedException codes through one shared instance. Error code -193
 * becomes 40018, and every other code goes to the SQL Anywhere interpreter, so IQ and SQL Anywhere
 * differ only in that one case.
 */
package com.sybase.odata.producer.database.iq;

import com.sybase.odata.producer.database.ISQLExceptionInterpreter;
import com.sybase.odata.producer.database.sqlanywhere.SASQLExceptionInterpreter;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.SQLException;

/**
 * Sybase IQ specific interpretation of SQLExceptions<br>
 * The codes are those of SQL Anywhere, except that a duplicate primary key
 * is reported as a uniqueness violation (40018), as PostHandler expects on IQ.
 */
public class IQSQLExceptionInterpreter implements ISQLExceptionInterpreter
{
	private static final IQSQLExceptionInterpreter interpreter = new IQSQLExceptionInterpreter();

	private IQSQLExceptionInterpreter()
	{
	}

	public static IQSQLExceptionInterpreter getInstance()
	{
		return interpreter;
	}

	@Override
	public UnresolvedException interpret( SQLException sqlEx )
	{
		// -193: primary key not unique
		if ( sqlEx.getErrorCode() == -193 )
		{
			return new UnresolvedException( 40018 );
		}
		// Any code not handled above gets exactly the SQL Anywhere result.
		return SASQLExceptionInterpreter.getInstance().interpret( sqlEx );
	}
}
