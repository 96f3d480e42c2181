/*
 * Base class that forwards entity and link events to a StreamedFormatWriter, unwrapping the
 * producer's ODataEntity and ODataLink into library objects. Nothing here assigns the protected
 * writer, so a subclass must set it before any call. startEntity and endEntity, like startLink and
 * endLink, are meant to be used in nested pairs, while writeDeferredLink writes a whole link in
 * one call. ODataEntity.writeInsertEntityResponse uses it to wrap deferred links in one entity.
 */
package com.sybase.odata.producer.odata;

import org.pellara.core.OEntity;
import org.pellara.core.OLink;
import org.pellara.format.StreamedFormatWriter;

// =================================================================
/**
 * OData stream writer
 * 
 */
public abstract class ODataWriter
// =================================================================
{
    protected StreamedFormatWriter writer;
    
    //---------------------------------------------------------------------------
    public void startEntity(ODataEntity oEntity, boolean singleton)
    //---------------------------------------------------------------------------
    {
        OEntity entity = oEntity.getEntity();
        // The singleton flag is passed on to the library writer; the insert response passes false.
        writer.startOEntity(entity, singleton);
    }
    
    //---------------------------------------------------------------------------
    public void endEntity()
    //---------------------------------------------------------------------------
    {
        writer.endOEntity();
    }
    
    //---------------------------------------------------------------------------
    public void startLink(ODataLink oLink)
    //---------------------------------------------------------------------------
    {
        OLink link = oLink.getLink();
        writer.startLink(link);
    }
    
    //---------------------------------------------------------------------------
    public void endLink()
    //---------------------------------------------------------------------------
    {
        writer.endLink();
    }

    //---------------------------------------------------------------------------
    public void writeDeferredLink(ODataLink oLink)
    //---------------------------------------------------------------------------
    {
        OLink link = oLink.getLink();
        // A deferred link is written complete, so unlike startLink it needs no matching endLink.
        writer.writeDeferredLink(link);
    }
}
