/*
 * Defines the primitive EDM types as a closed set of singletons, each pairing an Edm.* name with
 * the Java class its values must have. Because the constructor is private and only these constants
 * exist, code can compare them by identity, as OProperties.coerce does. byName resolves a name to
 * its constant for EdmType.getSimple.
 */
package org.pellara.edm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * The OData V2 primitive types, one singleton each, with the Java class of their values.
 */
public class EdmSimpleType<V> extends EdmType {

  public static final EdmSimpleType<byte[]> BINARY = new EdmSimpleType<byte[]>("Edm.Binary", byte[].class);
  public static final EdmSimpleType<Boolean> BOOLEAN = new EdmSimpleType<Boolean>("Edm.Boolean", Boolean.class);
  /** Unsigned 0-255, held in a Short. */
  public static final EdmSimpleType<Short> BYTE = new EdmSimpleType<Short>("Edm.Byte", Short.class);
  public static final EdmSimpleType<LocalDateTime> DATETIME = new EdmSimpleType<LocalDateTime>("Edm.DateTime", LocalDateTime.class);
  public static final EdmSimpleType<DateTime> DATETIMEOFFSET = new EdmSimpleType<DateTime>("Edm.DateTimeOffset", DateTime.class);
  public static final EdmSimpleType<BigDecimal> DECIMAL = new EdmSimpleType<BigDecimal>("Edm.Decimal", BigDecimal.class);
  public static final EdmSimpleType<Double> DOUBLE = new EdmSimpleType<Double>("Edm.Double", Double.class);
  public static final EdmSimpleType<UUID> GUID = new EdmSimpleType<UUID>("Edm.Guid", UUID.class);
  public static final EdmSimpleType<Short> INT16 = new EdmSimpleType<Short>("Edm.Int16", Short.class);
  public static final EdmSimpleType<Integer> INT32 = new EdmSimpleType<Integer>("Edm.Int32", Integer.class);
  public static final EdmSimpleType<Long> INT64 = new EdmSimpleType<Long>("Edm.Int64", Long.class);
  public static final EdmSimpleType<Byte> SBYTE = new EdmSimpleType<Byte>("Edm.SByte", Byte.class);
  public static final EdmSimpleType<Float> SINGLE = new EdmSimpleType<Float>("Edm.Single", Float.class);
  public static final EdmSimpleType<String> STRING = new EdmSimpleType<String>("Edm.String", String.class);
  /** A time of day. */
  public static final EdmSimpleType<LocalTime> TIME = new EdmSimpleType<LocalTime>("Edm.Time", LocalTime.class);

  /**
   * Declared after the constants because static fields initialize in textual order; placed
   * earlier, it would hold nulls. Every constant must appear here, or byName will not find it.
   */
  private static final List<EdmSimpleType<?>> ALL = Arrays.<EdmSimpleType<?>>asList(BINARY, BOOLEAN,
      DATETIME, DATETIMEOFFSET, DECIMAL, DOUBLE, GUID, INT16, BYTE, INT32, INT64, SBYTE, SINGLE, STRING,
      TIME);

  private final Class<V> javaType;

  private EdmSimpleType(String name, Class<V> javaType) {
    super(name);
    this.javaType = javaType;
  }

  /**
   * Linear, case-sensitive scan over ALL, e.g. Edm.Int32 gives INT32 while edm.int32 gives null.
   */
  static EdmSimpleType<?> byName(String name) {
    for (EdmSimpleType<?> t : ALL)
      if (t.getFullyQualifiedTypeName().equals(name))
        return t;
    return null;
  }

  /** @return the Java class of this type's values */
  public Class<V> getJavaType() {
    return javaType;
  }

  /**
   * Overrides EdmType's false; no other class shown does so.
   */
  @Override
  public boolean isSimple() {
    return true;
  }
}
