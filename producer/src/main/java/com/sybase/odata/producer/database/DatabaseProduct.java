package com.sybase.odata.producer.database;

/**
 * The currently supported RDBMS 'flavours'.
 */
public enum DatabaseProduct
{
    /**
     * Reordering these constants changes their ordinal() values.
     */
    SQLA,
    ASE,
    IQ
}
