/*
 * Writes a response made of a single link, in JSON when the request's output format is JSON and
 * XML otherwise. The constructor binds the streamed writer to the request's URIInfo and the given
 * Writer. Calls are expected in the order start, writeLink, end. Each link is built from the
 * unencoded service URL and the entity held by the ODataEntity.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.URIInfo;

import java.io.Writer;

import org.pellara.format.SingleLinks;
import org.pellara.format.StreamedLinkFormatWriter;
import org.pellara.format.json.JsonStreamedLinkFormatWriter;
import org.pellara.format.xml.XmlStreamedLinkFormatWriter;

// =================================================================
/**
 * OData stream writer
 * 
 */
public class ODataLinkWriter
// =================================================================
{
    private StreamedLinkFormatWriter writer;
    /**
     * The unencoded service URL is the base of every written link, while the link parsers
     * elsewhere strip the encoded form.
     */
    private String serviceURL;
    
    //---------------------------------------------------------------------------
    public ODataLinkWriter(ODataRequest request, Writer writer1)
    //---------------------------------------------------------------------------
    {
        URIInfo uriInfo = request.getURIInfo();
        serviceURL = uriInfo.getServiceURLUnencoded();
        if (request.getOutputFormat() == Format.JSON)
            writer = new JsonStreamedLinkFormatWriter(null,uriInfo,writer1);
        else
            writer = new XmlStreamedLinkFormatWriter(uriInfo, writer1);
    }
    
    //---------------------------------------------------------------------------
    public void start()
    //---------------------------------------------------------------------------
    {
        writer.start();
    }
   
    //---------------------------------------------------------------------------
    public void end()
    //---------------------------------------------------------------------------
    {
        writer.end();
    }

    //---------------------------------------------------------------------------
    public void writeLink(ODataEntity oEntity)
    //---------------------------------------------------------------------------
    {
        writer.writeLink(SingleLinks.create(serviceURL,oEntity.getEntity()));
    }
}
