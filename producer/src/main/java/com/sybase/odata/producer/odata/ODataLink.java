/*
 * Wraps a library OLink for a navigation property, and reads a single-link request body into a
 * ResourcePath. buildODataLink builds the link's relative target from the entity set name, the key
 * string and the navigation property name. It uses the multiplicity of the far end to choose a
 * single-entity or collection link, and makes it deferred or inline, inline ones being given null
 * content. getLinkAsResourcePath rejects an empty body, parses it as JSON or Atom, strips the
 * encoded service URL and resolves the rest against the metadata.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.metadata.EntityType;
import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.NavigationProperty;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.util.ODataPathSegment;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.Reader;
import java.util.List;

import org.pellara.core.OEntity;
import org.pellara.core.OLink;
import org.pellara.core.OLinks;
import org.pellara.edm.EdmDataServices;
import org.pellara.format.FormatParser;
import org.pellara.format.Settings;
import org.pellara.format.SingleLink;
import org.pellara.format.json.JsonSingleLinkFormatParser;
import org.pellara.format.xml.AtomSingleLinkFormatParser;

// =================================================================
/**
 * Class that represents a deferred or expanded link between OData Entities.
 * 
 */
public class ODataLink
// =================================================================
{
    /**
     * Set once by the private constructor, so instances come only from buildODataLink.
     */
    private OLink	link;

    //---------------------------------------------------------------------------
    private ODataLink(OLink link1)
    //---------------------------------------------------------------------------
    {
        link = link1;
    }
    
    //---------------------------------------------------------------------------
    public static ODataLink buildODataLink(ODataEntity oe, String linkName, boolean deferred)
    //---------------------------------------------------------------------------
    {
        OLink rc = null;
        
        //
        // This is the entity set and the keys of this entity as a URL component
        //
        OEntity entity = oe.getEntity();
        EntityType eType = oe.getEntitySet().getEntityType();
        NavigationProperty nProperty = eType.getNavigationProperty(linkName);
        // The key string goes straight after the set name, so set "Orders", key "(1)" and link
        // "Items" give the target "Orders(1)/Items".
        String key = entity.getEntityKey().toKeyString();
        String entitySetName = oe.getEntitySet().getName();
        
        //
        // Build the URL component for this particular link:
        //		entity set name, key, "/" and navigation property name.
        // The multiplicity of the far end decides between a single entity and a collection.
        //
        Multiplicity m = null;
        // When the navigation starts at the dependent role the far end is the principal, otherwise
        // it is the dependent; MANY or ONE_TO_MANY there gives a collection link, and any other
        // value gives a single-entity link.
        if (nProperty.getFromRoleIsDependent())
            m = nProperty.getAssociation().getPrincipalMultiplicity();
        else
            m = nProperty.getAssociation().getDependentMultiplicity();
        if ((Multiplicity.MANY == m) || (Multiplicity.ONE_TO_MANY == m))
        {
            // Deferred links only point at the target; the inline forms are given null content
            // here.
            if (deferred)
                rc = OLinks.relatedEntities("http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + linkName, linkName,
                        entitySetName + key + "/" + linkName);
            else
                rc = OLinks.relatedEntitiesInline("http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + linkName, linkName,
                        entitySetName + key + "/" + linkName,null);
        }
        else
        {
            if (deferred)
                rc = OLinks.relatedEntity("http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + linkName, linkName,
                        entitySetName + key + "/" + linkName);
            else
                rc = OLinks.relatedEntityInline("http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + linkName, linkName,
                        entitySetName + key + "/" + linkName,null);
        }
        
        return new ODataLink(rc);
    }
    
    //---------------------------------------------------------------------------
    // Builds the relative link from the service URL. Caller handles most errors
    //---------------------------------------------------------------------------
    public static ResourcePath getLinkAsResourcePath(EdmDataServices edm,
            ODataMetadata md, ODataRequest request, 
            int contentLength, Reader cr) throws ODataException
    //---------------------------------------------------------------------------
    {
        // An empty body is rejected with 30059 before a parser is built.
        if (contentLength == 0)
            throw new ODataException(30059);
        
        FormatParser<SingleLink> fp = null;
        if (request.getInputFormat() == Format.JSON)
            fp = new JsonSingleLinkFormatParser(new Settings(request.getInputVersion(), null, null, null, null, false));
        else
            fp = new AtomSingleLinkFormatParser();
        
        SingleLink sl = fp.parse(cr);
        // Every occurrence of the encoded service URL is removed, not only a leading one; a URI
        // under another root is left as it is and parsed as a path.
        String base = sl.getUri().replace(request.getServiceURLEncoded(),"");
        //
        //  The link this refers to must be syntactically correct and is just a single URN
        //
        List<ODataPathSegment> pathSegments = null;
        try {
            pathSegments = ODataPathSegment.buildPathSegmentList(base);        
        } catch (UnresolvedException e) {
            // Only path syntax errors are mapped here; ODataExceptions from resolving the path
            // reach the caller unchanged.
            throw new ODataException(30053,base);
        }
        ResourcePath linkPath = ResourcePath.buildResourcePath(edm,md,pathSegments.iterator());
        return (linkPath);
    }
    
    //---------------------------------------------------------------------------
    public OLink getLink()
    //---------------------------------------------------------------------------
    {
        return (link);
    }
}
