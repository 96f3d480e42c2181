/*
 * Writes a collection of links, choosing a JSON streamed writer when the request's output format
 * is JSON and XML otherwise. start takes the count to report with the collection, and end takes
 * the next-page link; both are passed straight to the library writer. Calls are expected as start,
 * then any number of writeLink, then end. Each link is built from the unencoded service URL and
 * the entity the ODataEntity wraps.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.URIInfo;

import java.io.Writer;

import org.pellara.format.SingleLinks;
import org.pellara.format.StreamedLinksFormatWriter;
import org.pellara.format.json.JsonStreamedLinksFormatWriter;
import org.pellara.format.xml.XmlStreamedLinksFormatWriter;

// =================================================================
/**
 * OData stream writer for links
 * 
 */
public class ODataLinksWriter
// =================================================================
{
    private StreamedLinksFormatWriter writer;
    private String serviceURL;
    
    //---------------------------------------------------------------------------
    public ODataLinksWriter(ODataRequest request, Writer writer1)
    //---------------------------------------------------------------------------
    {
        URIInfo uriInfo = request.getURIInfo();
        serviceURL = uriInfo.getServiceURLUnencoded();
        if (request.getOutputFormat() == Format.JSON)
            writer = new JsonStreamedLinksFormatWriter(null,uriInfo,writer1);
        else
            writer = new XmlStreamedLinksFormatWriter(uriInfo, writer1);
    }
    
    //---------------------------------------------------------------------------
    public void start(Integer count)
    //---------------------------------------------------------------------------
    {
        writer.start(count);
    }
   
    //---------------------------------------------------------------------------
    public void end(String nextLink)
    //---------------------------------------------------------------------------
    {
        writer.end(nextLink);
    }

    //---------------------------------------------------------------------------
    public void writeLink(ODataEntity oEntity)
    //---------------------------------------------------------------------------
    {
        // Each call adds one link for the wrapped entity, so an ODataEntity without an OEntity
        // cannot be written here.
        writer.writeLink(SingleLinks.create(serviceURL,oEntity.getEntity()));
    }
}
