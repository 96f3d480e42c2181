/*
 * Holds the database description of one column or parameter: its name and type, whether it is
 * nullable or auto-incremented, and its length, precision, scale and fixed-length flag. Every
 * field is final and set once by the constructor, so an instance never changes after it is built.
 */
package com.sybase.odata.producer.metadata;

/**
 * A column of a table or view, or a parameter or result column of a procedure.
 */
public class Column {
    private final String name;
    private final DBType dbType;
    private final boolean nullable;
    private final boolean autoIncrement;
    /**
     * Boxed so that null can mean the type has no length, as distinct from a length of zero; Long
     * also allows lengths beyond the int range.
     */
    private final Long maxLength;
    private final Integer precision;
    private final Integer scale;
    private final boolean fixedLength;
    private final String baseTypeStr;

    /**
     * @param maxLength null for types without a length
     * @param precision null unless the type is DECIMAL or NUMERIC
     * @param baseTypeStr the SQL type text, used to declare variables of this type; may be null
     */
    public Column(String name, DBType dbType, boolean nullable, boolean autoIncrement, Long maxLength,
            Integer precision, Integer scale, boolean fixedLength, String baseTypeStr) {
        this.name = name;
        this.dbType = dbType;
        this.nullable = nullable;
        this.autoIncrement = autoIncrement;
        this.maxLength = maxLength;
        this.precision = precision;
        this.scale = scale;
        this.fixedLength = fixedLength;
        this.baseTypeStr = baseTypeStr;
    }

    public String getName() {
        return name;
    }

    public DBType getDBType() {
        return dbType;
    }

    public boolean getIsNullable() {
        return nullable;
    }

    /** True for AUTOINCREMENT and GLOBAL AUTOINCREMENT defaults. */
    public boolean getIsAutoIncrement() {
        return autoIncrement;
    }

    public Long getMaxLength() {
        return maxLength;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Integer getScale() {
        return scale;
    }

    public boolean getIsFixedLength() {
        return fixedLength;
    }

    public String getBaseTypeStr() {
        return baseTypeStr;
    }
}
