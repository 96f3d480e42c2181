-- Stand-in for the SQL Anywhere system catalog: the SYS views the producer's metadata loaders read,
-- with the real column names and SYSDOMAIN numbering (7 char, 9 varchar, 10 long varchar, 11 binary,
-- 12 long binary, 28 varbinary ...), as views over H2's INFORMATION_SCHEMA.
-- Run (H2 SQL) by sap.jdbc4.sqlanywhere.IDriver when it creates a database. Owners are H2 schemas,
-- users are H2 users; ids are numbered by name. LONG VARCHAR/BINARY are H2's unbounded
-- VARCHAR/VARBINARY. H2 keeps no procedure parameters by name, so SA_PROCPARM holds them (one row per
-- parameter, result column and return value of each Java function served as a procedure).

CREATE SCHEMA SYS;
GRANT SELECT ON SCHEMA SYS TO PUBLIC;

CREATE TABLE SYS.SA_PROCPARM(proc_owner VARCHAR(128) NOT NULL, proc_name VARCHAR(128) NOT NULL, parm_id INT NOT NULL,
    parm_name VARCHAR(128) NOT NULL, parm_type INT NOT NULL, parm_mode_in CHAR(1) NOT NULL, parm_mode_out CHAR(1) NOT NULL,
    domain_id INT NOT NULL, width INT NOT NULL, scale INT NOT NULL, base_type_str VARCHAR(128) NOT NULL);

CREATE VIEW SYS.SYSUSER AS
SELECT CAST(ROW_NUMBER() OVER (ORDER BY n) AS INT) AS user_id, n AS user_name
FROM (SELECT USER_NAME AS n FROM INFORMATION_SCHEMA.USERS UNION SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA) u;

CREATE VIEW SYS.SYSUSERAUTHORITY AS
SELECT u.user_id, 'DBA' AS auth FROM SYS.SYSUSER u JOIN INFORMATION_SCHEMA.USERS h ON h.USER_NAME = u.user_name
WHERE h.IS_ADMIN;

-- helper: every table and view with its owner and number
CREATE VIEW SYS.SA_TABLES AS
SELECT CAST(ROW_NUMBER() OVER (ORDER BY t.TABLE_SCHEMA, t.TABLE_NAME) AS INT) AS table_id, t.TABLE_SCHEMA AS owner,
    t.TABLE_NAME AS table_name, t.TABLE_TYPE AS table_type
FROM INFORMATION_SCHEMA.TABLES t WHERE t.TABLE_SCHEMA <> 'INFORMATION_SCHEMA';

CREATE VIEW SYS.SYSTAB AS
SELECT t.table_id, t.table_name, u.user_id AS creator,
    CASE t.table_type WHEN 'VIEW' THEN 'VIEW' ELSE 'BASE' END AS table_type_str, CAST(1 AS SMALLINT) AS server_type
FROM SYS.SA_TABLES t JOIN SYS.SYSUSER u ON u.user_name = t.owner;

CREATE VIEW SYS.SYSTABCOL AS
SELECT table_id, column_id, column_name, domain_id, nulls, width, scale, "default",
    CASE domain_id WHEN 1 THEN 'smallint' WHEN 2 THEN 'integer' WHEN 3 THEN 'numeric(' || width || ',' || scale || ')'
        WHEN 4 THEN 'float' WHEN 5 THEN 'double' WHEN 6 THEN 'date' WHEN 7 THEN 'char(' || width || ')'
        WHEN 9 THEN 'varchar(' || width || ')' WHEN 10 THEN 'long varchar' WHEN 11 THEN 'binary(' || width || ')'
        WHEN 12 THEN 'long binary' WHEN 13 THEN 'timestamp' WHEN 14 THEN 'time' WHEN 19 THEN 'tinyint'
        WHEN 20 THEN 'bigint' WHEN 24 THEN 'bit' WHEN 27 THEN 'decimal(' || width || ',' || scale || ')'
        WHEN 28 THEN 'varbinary(' || width || ')' WHEN 29 THEN 'uniqueidentifier'
        WHEN 36 THEN 'timestamp with time zone' END AS base_type_str
FROM (SELECT table_id, column_id, column_name, domain_id, nulls, "default", scale,
        CAST(CASE WHEN domain_id IN (10, 12) THEN 32767 WHEN domain_id IN (3, 27) THEN prec
            WHEN domain_id IN (7, 9, 11, 28) THEN len WHEN domain_id = 1 THEN 2 WHEN domain_id IN (2, 4, 6) THEN 4
            WHEN domain_id IN (19, 24) THEN 1 WHEN domain_id = 29 THEN 16 WHEN domain_id = 36 THEN 10 ELSE 8 END AS INT) AS width
    FROM (SELECT t.table_id, CAST(c.ORDINAL_POSITION AS INT) AS column_id, c.COLUMN_NAME AS column_name,
            CASE WHEN c.CHARACTER_MAXIMUM_LENGTH >= 1000000000 AND c.DATA_TYPE = 'CHARACTER VARYING' THEN 10
                WHEN c.CHARACTER_MAXIMUM_LENGTH >= 1000000000 AND c.DATA_TYPE = 'BINARY VARYING' THEN 12
                ELSE CASE c.DATA_TYPE WHEN 'SMALLINT' THEN 1 WHEN 'INTEGER' THEN 2 WHEN 'NUMERIC' THEN
                    CASE c.DECLARED_DATA_TYPE WHEN 'DECIMAL' THEN 27 ELSE 3 END WHEN 'DECFLOAT' THEN 3
                WHEN 'REAL' THEN 4 WHEN 'DOUBLE PRECISION' THEN 5 WHEN 'DATE' THEN 6 WHEN 'CHARACTER' THEN 7
                WHEN 'CHARACTER VARYING' THEN 9 WHEN 'VARCHAR_IGNORECASE' THEN 9 WHEN 'CHARACTER LARGE OBJECT' THEN 10
                WHEN 'BINARY' THEN 11 WHEN 'BINARY VARYING' THEN 28 WHEN 'BINARY LARGE OBJECT' THEN 12
                WHEN 'TIMESTAMP' THEN 13 WHEN 'TIME' THEN 14 WHEN 'TINYINT' THEN 19 WHEN 'BIGINT' THEN 20
                WHEN 'BOOLEAN' THEN 24 WHEN 'UUID' THEN 29 WHEN 'TIMESTAMP WITH TIME ZONE' THEN 36 END END AS domain_id,
            CASE c.IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END AS nulls,
            CASE WHEN c.IS_IDENTITY = 'YES' THEN 'autoincrement' ELSE c.COLUMN_DEFAULT END AS "default",
            CAST(COALESCE(c.NUMERIC_SCALE, 0) AS INT) AS scale, c.NUMERIC_PRECISION AS prec,
            LEAST(c.CHARACTER_MAXIMUM_LENGTH, 32767) AS len
        FROM INFORMATION_SCHEMA.COLUMNS c JOIN SYS.SA_TABLES t ON t.owner = c.TABLE_SCHEMA AND t.table_name = c.TABLE_NAME) c) c;

-- helper: keys, foreign keys and indexes; index_id 0 is the primary key
CREATE VIEW SYS.SA_INDEXES AS
SELECT t.table_id, t.owner, t.table_name, CAST(ROW_NUMBER() OVER (PARTITION BY t.table_id ORDER BY x.cat, x.n) - 1 AS INT) AS index_id,
    x.cat AS index_category, x.uniq AS "unique", x.n AS index_name
FROM (SELECT TABLE_SCHEMA AS s, TABLE_NAME AS tn, CONSTRAINT_NAME AS n,
        CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 1 WHEN 'FOREIGN KEY' THEN 2 ELSE 3 END AS cat,
        CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 1 WHEN 'UNIQUE' THEN 2 ELSE 4 END AS uniq
    FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_TYPE IN ('PRIMARY KEY', 'FOREIGN KEY', 'UNIQUE')
    UNION ALL
    SELECT TABLE_SCHEMA, TABLE_NAME, INDEX_NAME, 3, CASE INDEX_TYPE_NAME WHEN 'UNIQUE INDEX' THEN 1 ELSE 4 END
    FROM INFORMATION_SCHEMA.INDEXES WHERE NOT IS_GENERATED) x
JOIN SYS.SA_TABLES t ON t.owner = x.s AND t.table_name = x.tn;

CREATE VIEW SYS.SYSIDX AS
SELECT table_id, index_id, index_category, "unique", index_name FROM SYS.SA_INDEXES;

CREATE VIEW SYS.SYSIDXCOL AS
SELECT i.table_id, i.index_id, CAST(k.pos - 1 AS INT) AS sequence, CAST(c.ORDINAL_POSITION AS INT) AS column_id,
    CAST(pc.ORDINAL_POSITION AS INT) AS primary_column_id
FROM (SELECT CONSTRAINT_SCHEMA AS cs, CONSTRAINT_NAME AS n, TABLE_SCHEMA AS s, TABLE_NAME AS tn, COLUMN_NAME AS cn,
        ORDINAL_POSITION AS pos, POSITION_IN_UNIQUE_CONSTRAINT AS upos FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE
    UNION ALL
    SELECT INDEX_SCHEMA, INDEX_NAME, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, NULL FROM INFORMATION_SCHEMA.INDEX_COLUMNS) k
JOIN SYS.SA_INDEXES i ON i.owner = k.s AND i.table_name = k.tn AND i.index_name = k.n
JOIN INFORMATION_SCHEMA.COLUMNS c ON c.TABLE_SCHEMA = k.s AND c.TABLE_NAME = k.tn AND c.COLUMN_NAME = k.cn
LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r ON k.upos IS NOT NULL AND r.CONSTRAINT_SCHEMA = k.cs AND r.CONSTRAINT_NAME = k.n
LEFT JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE p ON p.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA
    AND p.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME AND p.ORDINAL_POSITION = k.upos
LEFT JOIN INFORMATION_SCHEMA.COLUMNS pc ON pc.TABLE_SCHEMA = p.TABLE_SCHEMA AND pc.TABLE_NAME = p.TABLE_NAME
    AND pc.COLUMN_NAME = p.COLUMN_NAME;

CREATE VIEW SYS.SYSFKEY AS
SELECT f.table_id AS foreign_table_id, f.index_id AS foreign_index_id, p.table_id AS primary_table_id, p.index_id AS primary_index_id
FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r
JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS fc ON fc.CONSTRAINT_SCHEMA = r.CONSTRAINT_SCHEMA AND fc.CONSTRAINT_NAME = r.CONSTRAINT_NAME
JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS pc ON pc.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA
    AND pc.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME
JOIN SYS.SA_INDEXES f ON f.owner = fc.TABLE_SCHEMA AND f.table_name = fc.TABLE_NAME AND f.index_name = fc.CONSTRAINT_NAME
JOIN SYS.SA_INDEXES p ON p.owner = pc.TABLE_SCHEMA AND p.table_name = pc.TABLE_NAME AND p.index_name = pc.CONSTRAINT_NAME;

CREATE VIEW SYS.SYSPROCEDURE AS
SELECT CAST(ROW_NUMBER() OVER (ORDER BY r.s, r.n) AS INT) AS proc_id, u.user_id AS creator, r.n AS proc_name
FROM (SELECT DISTINCT ROUTINE_SCHEMA AS s, ROUTINE_NAME AS n FROM INFORMATION_SCHEMA.ROUTINES) r
JOIN SYS.SYSUSER u ON u.user_name = r.s;

CREATE VIEW SYS.SYSPROCPARM AS
SELECT p.proc_id, a.parm_id, a.parm_name, a.parm_type, a.parm_mode_in, a.parm_mode_out, a.domain_id, a.width, a.scale,
    a.base_type_str
FROM SYS.SA_PROCPARM a JOIN SYS.SYSUSER u ON UPPER(u.user_name) = UPPER(a.proc_owner)
JOIN SYS.SYSPROCEDURE p ON p.creator = u.user_id AND UPPER(p.proc_name) = UPPER(a.proc_name);

-- scheduled events are accepted and not kept
CREATE VIEW SYS.SYSEVENT AS
SELECT CAST(NULL AS VARCHAR(128)) AS event_name, CAST(NULL AS INT) AS creator FROM DUAL WHERE FALSE;

-- sp_objectpermission(): the table rights granted to the current user or PUBLIC
CREATE VIEW SYS.SP_OBJECTPERMISSION AS
SELECT p.GRANTEE AS grantee, p.TABLE_SCHEMA AS grantor, p.TABLE_SCHEMA AS owner, p.TABLE_NAME AS object_name,
    CAST(NULL AS VARCHAR(128)) AS column_name, CASE t.TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS object_type,
    p.PRIVILEGE_TYPE AS permission, CASE p.IS_GRANTABLE WHEN 'YES' THEN 'Y' ELSE 'N' END AS grantable
FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES p
JOIN INFORMATION_SCHEMA.TABLES t ON t.TABLE_SCHEMA = p.TABLE_SCHEMA AND t.TABLE_NAME = p.TABLE_NAME
WHERE p.GRANTEE IN (CURRENT_USER, 'PUBLIC');
