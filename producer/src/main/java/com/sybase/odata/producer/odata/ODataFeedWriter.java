/*
 * Streams a feed of entities in JSON or Atom, chosen from the request's output format. The entity
 * set name is captured once at construction and handed to startFeed. A feed is written as
 * start(count), then the entries, then end(skipToken), all on the same inherited writer.
 */
package com.sybase.odata.producer.odata;

import java.io.Writer;

import org.pellara.format.StreamedFeedFormatWriter;
import org.pellara.format.json.JsonStreamedFeedFormatWriter;
import org.pellara.format.xml.AtomStreamedFeedFormatWriter;

// =================================================================
/**
 * OData stream writer for a feed of entities, in JSON or Atom by the output format
 * 
 */
public class ODataFeedWriter extends ODataWriter
// =================================================================
{
    /**
     * Name of the set the feed lists, taken from the base request info. It stays fixed for the
     * life of the writer.
     */
    private String entitySetName;

    //---------------------------------------------------------------------------
    public ODataFeedWriter(ODataRequest request, Writer writer1)
    //---------------------------------------------------------------------------
    {
        // Requires an entity set on the base request info, which RequestInfo leaves null for a
        // function import.
        entitySetName = request.getBaseRequestInfo().getEntitySet().getName();
        // Any format other than JSON, including ATOM and NONE, produces Atom.
        if (request.getOutputFormat() == Format.JSON)
            writer = new JsonStreamedFeedFormatWriter(null, request.getURIInfo(), writer1);
        else
            writer = new AtomStreamedFeedFormatWriter(request.getURIInfo(), writer1);
    }

    //---------------------------------------------------------------------------
    public void start(Integer count)
    //---------------------------------------------------------------------------
    {
        // The count ($inlinecount=allpages) may be null. The entities follow, each one written
        // with startEntity, its links and endEntity.
        ((StreamedFeedFormatWriter) writer).startFeed(count, entitySetName);
    }

    //---------------------------------------------------------------------------
    public void end(String skipToken)
    //---------------------------------------------------------------------------
    {
        // A non-null skip token adds the next link: the request URL with this $skiptoken.
        ((StreamedFeedFormatWriter) writer).endFeed(skipToken);
    }
}
