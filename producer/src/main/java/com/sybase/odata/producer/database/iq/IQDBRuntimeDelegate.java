/*
 * Supplies the Sybase IQ versions of the runtime collaborators (database utility, metadata loader,
 * exception interpreter, query builder) and reuses the SQL Anywhere JDBC helper, all from one
 * lazily created singleton. It also picks a writable directory for exception dumps. It tries
 * SADIAGDIR first, then a per-platform SQL Anywhere 17 "diagnostics" folder, which it creates if
 * absent. After that come the current directory and the first writable temp directory. The
 * platform choice reads isWindows, which getInstance sets before publishing the only instance the
 * private constructor allows.
 */
package com.sybase.odata.producer.database.iq;

import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IDBRuntimeDelegate;
import com.sybase.odata.producer.database.IJDBCHelper;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.ISQLExceptionInterpreter;
import com.sybase.odata.producer.database.SQLQueryBuilder;
import com.sybase.odata.producer.database.sqlanywhere.JDBCHelper;

import java.io.File;
import java.util.Map;

/**
 * Factory class for Sybase IQ runtime components
 */
public class IQDBRuntimeDelegate implements IDBRuntimeDelegate
{
	// Exception dump directory resolution utilities:
	private static final String ALLUSERSPROFILE_ENVVAR = "ALLUSERSPROFILE";
	private static final String HOME_ENVVAR = "HOME";
	private static final String TEMP_DIR_1_ENVVAR = "TMP";
	private static final String TEMP_DIR_2_ENVVAR = "TMPDIR";
	private static final String TEMP_DIR_3_ENVVAR = "TEMP";
	private static final String WSQLDIAG_ENVVAR = "SADIAGDIR";
	private static final String WSQLTMP_ENVVAR = "SATMP";
	/**
	 * Search order for getTempDirectory: SATMP first, then TMP, TMPDIR and TEMP; the first one
	 * naming a writable directory wins.
	 */
	private static final String[] TEMP_DIRS = { WSQLTMP_ENVVAR, TEMP_DIR_1_ENVVAR, TEMP_DIR_2_ENVVAR, TEMP_DIR_3_ENVVAR };

	private static final String DIAG_DIR = "diagnostics";

	/**
	 * Feeds both product directory names, giving "SQL Anywhere 17" on Windows and ".sqlanywhere17"
	 * elsewhere.
	 */
	private static final int SA_MAJOR_VER = 17;

	private static final String SQLANY_PRODUCT_DIR_NAME_WINDOWS = "SQL Anywhere " + SA_MAJOR_VER;
	private static final String SQLANY_PRODUCT_DIR_NAME_UNIX = ".sqlanywhere" + SA_MAJOR_VER;

	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a partly
	 * constructed instance.
	 */
	private static volatile IQDBRuntimeDelegate iqDelegate = null;
	/**
	 * Written once inside the lock before the volatile write of iqDelegate, so a thread that has
	 * read the instance also sees this value.
	 */
	private static boolean isWindows;

	private IQDBRuntimeDelegate() 
	{
	}
	
	public static IQDBRuntimeDelegate getInstance()
	{
		if (iqDelegate == null)
		{
			synchronized (IQDBRuntimeDelegate.class) 
			{
				if (iqDelegate == null)
				{
					// Case-insensitive substring test: any os.name containing "win" selects the
					// Windows path layout. It is set before the instance is published.
					isWindows = System.getProperty( "os.name" ).toLowerCase().indexOf( "win" ) >= 0;
					iqDelegate = new IQDBRuntimeDelegate();
				}
			}
		}
		
		return iqDelegate;
	}

	@Override
	public DBUtil getDBUtilInstance() 
	{
		return IQDBUtil.getInstance();
	}

	@Override
	public IMetadataLoader getMetadataLoaderInstance() 
	{
		return MetadataLoader.getInstance();
	}

	@Override
	public ISQLExceptionInterpreter getSQLExceptionInterpreterInstance()
	{
        return IQSQLExceptionInterpreter.getInstance();
	}

	@Override
	public IJDBCHelper getJDBCHelper()
	{
		return JDBCHelper.getInstance();
	}

	@Override
	public SQLQueryBuilder getSQLQueryBuilder()
	{
		// Unlike the other getters, this one builds a new query builder on each call, bound to the
		// IQ database utility singleton.
		return new IQSQLQueryBuilder( getDBUtilInstance() );
	}
	
    /* (non-Javadoc)
     * @see com.sybase.odata.producer.database.IDBRuntimeDelegate#getExceptionDumpDirectory()
     */
    @Override
	public String getExceptionDumpDirectory() 
    {
        Map<String,String> envMap = System.getenv();
        File dir = null;

        // Look for the diagnostics directory setting:
        String wsqlDiagDir = envMap.get( WSQLDIAG_ENVVAR );
        // An unset SADIAGDIR, or one that is not a writable directory, falls through to the
        // platform directory below.
        if ( null != wsqlDiagDir )
        {
            dir = new File( wsqlDiagDir );
            if ( dir.isDirectory() && dir.canWrite() )
            {
                return dir.getAbsolutePath();
            }
        }

        // Potentially use Common App Data directory:
        if ( isWindows )
        {
            dir = getSqlAnyCommonAppDataPath();
        }
        else
        {
            // Use a directory below the user's home directory
            dir = getSqlAnyUserAppDataPath();
        }
        // Null when ALLUSERSPROFILE (Windows) or HOME (elsewhere) is unset, which skips the
        // diagnostics step.
        if ( null != dir )
        {
            File diagDir = new File( dir, DIAG_DIR );
            if ( ! diagDir.exists() )
            {
                // A newly created directory is returned without a canWrite check; if mkdirs fails,
                // the search moves on to the current directory.
                if ( diagDir.mkdirs() )
                {
                	return diagDir.getAbsolutePath();
                }
            }
            else if ( diagDir.isDirectory() && diagDir.canWrite() )
            {
                return diagDir.getAbsolutePath();
            }
        }

        // Consider the current directory:
        dir = new File( "." );
        // The current directory is used as is, without a diagnostics subdirectory.
        if ( dir.canWrite() )
        {
            return dir.getAbsolutePath();
        }

        // Search for a temp directory:
        dir = getTempDirectory();
        if ( null != dir )
        {
            return dir.getAbsolutePath();
        }
        
        // Cannot find a suitable directory
        return null;
    }

	@Override
	public DatabaseProduct getDatabaseProduct() 
	{
		return DatabaseProduct.IQ;
	}
	
    private File getSqlAnyCommonAppDataPath()
    {
        Map<String,String> envMap = System.getenv();
        String appDataPath = envMap.get( ALLUSERSPROFILE_ENVVAR );

        if ( null == appDataPath )
        {
            return null;
        }

        // For example, ALLUSERSPROFILE=C:\ProgramData yields C:\ProgramData\SQL Anywhere 17;
        // existence is checked by the caller.
        return new File( appDataPath, SQLANY_PRODUCT_DIR_NAME_WINDOWS );
    }

    private File getSqlAnyUserAppDataPath()
    {
        Map<String,String> envMap = System.getenv();
        String homePath = envMap.get( HOME_ENVVAR );
        File appDataPath = null;
        if ( null != homePath )
        {
            // For example, HOME=/home/u yields /home/u/.sqlanywhere17.
            appDataPath = new File( homePath, SQLANY_PRODUCT_DIR_NAME_UNIX );
        }

        return appDataPath;
    }
    
    private File getTempDirectory()
    {
        Map<String,String> envMap = System.getenv();
        File tempDir = null;

        for ( String envName : TEMP_DIRS )
        {
            String path = envMap.get( envName );

            if ( null != path )
            {
                File f = new File( path );
                // Set variables that do not name a writable directory are skipped, and the loop
                // tries the next name.
                if ( f.isDirectory() && f.canWrite() )
                {
                    tempDir = f;
                    break;
                }
            }
        }

        return tempDir;
    }
}
