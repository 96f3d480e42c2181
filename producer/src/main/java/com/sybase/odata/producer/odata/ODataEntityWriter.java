/*
 * Picks a streaming single-entity writer from the request's output format and stores it in the
 * inherited writer field. The start and end methods cast that field back to
 * StreamedEntityFormatWriter, so both reach the same underlying stream that the constructor
 * wrapped around writer1.
 */
package com.sybase.odata.producer.odata;

import java.io.Writer;

import org.pellara.format.StreamedEntityFormatWriter;
import org.pellara.format.json.JsonStreamedEntityFormatWriter;
import org.pellara.format.xml.AtomStreamedEntityFormatWriter;

// =================================================================
/**
 * OData stream writer for a single entity, in JSON or Atom by the output format
 * 
 */
public class ODataEntityWriter extends ODataWriter
// =================================================================
{
    //---------------------------------------------------------------------------
    public ODataEntityWriter(ODataRequest request, Writer writer1)
    //---------------------------------------------------------------------------
    {
        // Only Format.JSON selects the JSON writer. ATOM, XML, NONE or any other format yields
        // Atom output.
        if (request.getOutputFormat() == Format.JSON)
            writer = new JsonStreamedEntityFormatWriter(null, request.getURIInfo(), writer1);
        else
            writer = new AtomStreamedEntityFormatWriter(request.getURIInfo(), writer1);
    }

    //---------------------------------------------------------------------------
    public void start()
    //---------------------------------------------------------------------------
    {
        // start comes before startEntity, and end after the matching endEntity.
        ((StreamedEntityFormatWriter) writer).start();
    }

    //---------------------------------------------------------------------------
    public void end()
    //---------------------------------------------------------------------------
    {
        ((StreamedEntityFormatWriter) writer).end();
    }
}
