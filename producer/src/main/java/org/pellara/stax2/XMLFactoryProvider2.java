/*
 * Eagerly built singleton; getInstance returns one shared provider, and each newXMLWriterFactory2
 * call makes a new factory.
 */
package org.pellara.stax2;

/**
 * Entry point to the XML writers.
 */
public class XMLFactoryProvider2 {

  private static final XMLFactoryProvider2 INSTANCE = new XMLFactoryProvider2();

  private XMLFactoryProvider2() {
  }

  public static XMLFactoryProvider2 getInstance() {
    return INSTANCE;
  }

  public XMLWriterFactory2 newXMLWriterFactory2() {
    return new XMLWriterFactory2();
  }
}
