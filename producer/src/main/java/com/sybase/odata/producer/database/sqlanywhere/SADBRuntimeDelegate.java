/*
 * Gives the producer its SQL Anywhere collaborators (DBUtil, metadata loader, exception
 * interpreter, JDBC helper and query builder) through one shared delegate, and finds a writable
 * directory for exception dumps. getExceptionDumpDirectory tries candidates in a fixed order and
 * returns the absolute path of the first usable one. The order is the directory named by
 * SADIAGDIR, then a diagnostics folder under the platform's SQL Anywhere 17 data directory, then
 * the current directory, then the first writable temp directory. It returns null when none of them
 * qualifies.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IDBRuntimeDelegate;
import com.sybase.odata.producer.database.IJDBCHelper;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.ISQLExceptionInterpreter;
import com.sybase.odata.producer.database.SQLQueryBuilder;

import java.io.File;
import java.util.Map;

/**
 * SQL Anywhere specific implementation of IDBRuntimeDelegate.
 *
 */
public class SADBRuntimeDelegate implements IDBRuntimeDelegate {

    private static final String ALLUSERSPROFILE_ENVVAR = "ALLUSERSPROFILE";
    private static final String HOME_ENVVAR = "HOME";
    private static final String TEMP_DIR_1_ENVVAR = "TMP";
    private static final String TEMP_DIR_2_ENVVAR = "TMPDIR";
    private static final String TEMP_DIR_3_ENVVAR = "TEMP";
    private static final String WSQLDIAG_ENVVAR = "SADIAGDIR";
    private static final String WSQLTMP_ENVVAR  = "SATMP";

    private static final String[] TEMP_DIRS = {
        WSQLTMP_ENVVAR,
        TEMP_DIR_1_ENVVAR,
        TEMP_DIR_2_ENVVAR,
        TEMP_DIR_3_ENVVAR };

    private static final String DIAG_DIR = "diagnostics";

    private static final int SA_MAJOR_VER = 17;

    /**
     * The major version 17 goes into both product folder names, giving "SQL Anywhere 17" on
     * Windows and ".sqlanywhere17" elsewhere.
     */
    private static final String SQLANY_PRODUCT_DIR_NAME_WINDOWS = "SQL Anywhere " + SA_MAJOR_VER;
    private static final String SQLANY_PRODUCT_DIR_NAME_UNIX = ".sqlanywhere" + SA_MAJOR_VER;

    private static volatile SADBRuntimeDelegate saDelegate = null;
    private static boolean isWindows;

    private SADBRuntimeDelegate() {}

    public static SADBRuntimeDelegate getInstance() {
        if (saDelegate == null) {
            synchronized (SADBRuntimeDelegate.class) {
                if (saDelegate == null) {
                    // isWindows is set only when the first instance is created, before it is
                    // published. getExceptionDumpDirectory reads it, so the instance must come from
                    // here. The match is a case-insensitive "win" anywhere in os.name.
                    isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
                    saDelegate = new SADBRuntimeDelegate();
                }
            }
        }

        return saDelegate;
    }


    @Override
    public DBUtil getDBUtilInstance() {
        return SADBUtil.getInstance();
    }

    @Override
    public IMetadataLoader getMetadataLoaderInstance() {
        return MetadataLoader.getInstance();
    }

    @Override
    public ISQLExceptionInterpreter getSQLExceptionInterpreterInstance() {
        return SASQLExceptionInterpreter.getInstance();
    }

    @Override
    public IJDBCHelper getJDBCHelper() {
        return JDBCHelper.getInstance();
    }

    @Override
    public SQLQueryBuilder getSQLQueryBuilder() {
        // Each call builds a new SASQLQueryBuilder around the DBUtil that getDBUtilInstance
        // returns.
        return new SASQLQueryBuilder(this.getDBUtilInstance());
    }

    @Override
    public String getExceptionDumpDirectory() {
        Map<String, String> env = System.getenv();
        File exDumpDir = null;
        File sqlAnywhereAppDataDir = null;
        String diagDir = env.get(WSQLDIAG_ENVVAR);

        // SADIAGDIR wins only when it names an existing writable directory. Otherwise the search
        // moves on instead of failing.
        if (diagDir != null) {
            File diagFile = new File(diagDir);
            if (diagFile.isDirectory() && diagFile.canWrite()) {
                exDumpDir = diagFile;
                return exDumpDir.getAbsolutePath();
            }
        }

        // The base is ALLUSERSPROFILE plus "SQL Anywhere 17" on Windows and HOME plus
        // ".sqlanywhere17" elsewhere. Either is null when its variable is unset, which skips this
        // step.
        if (isWindows) {
            sqlAnywhereAppDataDir = getSqlAnyCommonAppDataPath();
        } else {
            sqlAnywhereAppDataDir = getSqlAnyUserAppDataPath();
        }

        if (sqlAnywhereAppDataDir != null) {
            exDumpDir = new File(sqlAnywhereAppDataDir, DIAG_DIR);

            // A missing diagnostics folder is created with any missing parents and returned once
            // mkdirs succeeds, with no separate write check. An existing one must be a writable
            // directory. A plain file of that name, or a failed mkdirs, falls through to the next
            // candidate.
            if (!exDumpDir.exists()) {
                if (exDumpDir.mkdirs()) {
                    return exDumpDir.getAbsolutePath();
                }
            } else if (exDumpDir.isDirectory() && exDumpDir.canWrite()) {
                return exDumpDir.getAbsolutePath();
            }
        }

        // The working directory, made absolute by getAbsolutePath, is the next choice when it is
        // writable.
        exDumpDir = new File(".");
        if (exDumpDir.canWrite()) {
            return exDumpDir.getAbsolutePath();
        }

        //try system temp dir
        exDumpDir = getTempDirectory();
        if (null != exDumpDir) {
            return exDumpDir.getAbsolutePath();
        } else {
            return null;
        }
    }

    @Override
    public DatabaseProduct getDatabaseProduct() {
        return DatabaseProduct.SQLA;
    }

    private File getSqlAnyCommonAppDataPath() {
        Map<String, String> env = System.getenv();
        String path = env.get(ALLUSERSPROFILE_ENVVAR);

        // Only joins the path and the folder name; nothing is checked on disk here.
        return (path == null ? null : new File(path, SQLANY_PRODUCT_DIR_NAME_WINDOWS));
    }

    private File getSqlAnyUserAppDataPath() {
        Map<String, String> env = System.getenv();
        String path = env.get(HOME_ENVVAR);

        File sqlAnywhereAppDataDir = null;
        if (path != null) {
            sqlAnywhereAppDataDir = new File(path, SQLANY_PRODUCT_DIR_NAME_UNIX);
        }
        return sqlAnywhereAppDataDir;
    }

    private File getTempDirectory() {
        Map<String, String> env = System.getenv();
        File tempDir = null;

        // SATMP, TMP, TMPDIR and TEMP are checked in that order. The first that names a writable
        // directory wins, and null is returned when none does.
        for (String envVar : TEMP_DIRS) {
            String dir = env.get(envVar);

            if (dir != null) {
                File tmpDir = new File(dir);

                if (tmpDir.isDirectory() && tmpDir.canWrite()) {
                    tempDir = tmpDir;
                    break;
                }
            }
        }

        return tempDir;
    }
}
