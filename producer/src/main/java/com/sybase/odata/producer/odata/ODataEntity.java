/*
 * Wraps a library OEntity together with the producer's EntitySet, and turns request bodies or link
 * hrefs into such entities. The request-body buildODataEntity picks one of three parsers by
 * request type and maps unknown-member errors to create or update codes. It then passes the result
 * through addKeys, which merges the entity key into the properties or checks it against them. The
 * link buildODataEntity makes the href relative to the service root, resolves it to a ResourcePath
 * and uses LinkVisitor to demand exactly one entity. The write routines send the entity, one of
 * its property values or a formatted property, and they dereference the entity field, so they need
 * an instance that holds an OEntity.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.metadata.Property;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.ODataPathSegment;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.pellara.core.CoreException;
import org.pellara.core.OEntities;
import org.pellara.core.OEntity;
import org.pellara.core.OEntityKey;
import org.pellara.core.OLink;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmDataServices;
import org.pellara.edm.EdmEntitySet;
import org.pellara.edm.EdmEntityType;
import org.pellara.edm.EdmNavigationProperty;
import org.pellara.edm.EdmSimpleType;
import org.pellara.edm.EdmType;
import org.pellara.format.Entry;
import org.pellara.format.FormatParser;
import org.pellara.format.FormatWriter;
import org.pellara.format.Settings;
import org.pellara.format.json.JsonEntryFormatParser;
import org.pellara.format.json.JsonPropertyFormatParser;
import org.pellara.format.json.JsonPropertyFormatWriter;
import org.pellara.format.xml.AtomEntryFormatParser;
import org.pellara.format.xml.XmlPropertyFormatParser;
import org.pellara.format.xml.XmlPropertyFormatWriter;
import org.pellara.producer.Responses;

// =================================================================
/**
 * Class that represents an OData Entity. Used internally between the OData Producer and the caller.
 * 
 */
public class ODataEntity
{
    /**
     * Null for instances made with the EntitySet-only constructor; getEntity, the link builder and
     * every write routine read it.
     */
    private OEntity   entity;
    private EntitySet eSet;

    // ---------------------------------------------------------------------------
    public ODataEntity(OEntity entity1, EntitySet eSet1)
    // ---------------------------------------------------------------------------
    {
        entity = entity1;
        eSet = eSet1;
    }

    // ---------------------------------------------------------------------------
    public ODataEntity(EntitySet eSet1)
    // ---------------------------------------------------------------------------
    {
        // Leaves the OEntity unset, so getEntity returns null for such instances.
        eSet = eSet1;
        entity = null;
    }

    // ---------------------------------------------------------------------------
    public static ODataEntity buildODataEntity(EdmDataServices edmDataServices,
            ODataRequest request, ODataEntity orig, RequestWrapper content)
            throws ODataException
    // ---------------------------------------------------------------------------
    {
        // A missing original means a create; this flag only chooses the error code used when the
        // parser reports an unknown member.
        final boolean create = (null == orig);
        OEntity entity = null;
        // For an update the existing entity's key is handed to the parsers, so the body is read
        // against that key; for a create the key is null.
        OEntityKey key = (null == orig) ? null : orig.entity.getEntityKey();
        ODataRequest.RequestType requestType = request.getRequestType();

        EntitySet entitySet = request.getBaseRequestInfo().getEntitySet();
        String entitySetName = entitySet.getName();

        // An empty body is rejected before any parser is built, so the parsers never see a
        // zero-length reader.
        if (content.getContentLength() == 0)
            throw new ODataException(30095);

        try {
            // The input is the raw value of a single property
            if (requestType == ODataRequest.RequestType.UPDATE_VALUE)
            {
                // The body is the bare value of the one property named in the request, not an
                // entry or a property document.
                entity = getOEntityForUpdateValue(edmDataServices,request, entitySetName,key,content);
            }
            else
            // This was an update operation for a single property
            if (requestType == ODataRequest.RequestType.UPDATE_PROPERTY)
            {
                entity = getOEntityForUpdateProperty(edmDataServices,request,entitySetName,key,content);
            }
            // JSON format or Atom Format for a single entity 
            else
            {
                entity = getOEntity(edmDataServices,request,entitySetName,key,content);
            }
        }
        // Remap an exception on a read to the more common Odata entry not found error
        catch (CoreException e)
        {
            // Only UNKNOWN_MEMBER is remapped: a create gets 30127 and an update gets 30062, while
            // any other CoreException is rethrown unchanged.
            final int errCode = e.getErrorCode();
            if (errCode == CoreException.UNKNOWN_MEMBER)
            {
                if (create == true)
                throw new ODataException(30127);
                else
                throw new ODataException(30062);
            }
            else
            throw e;
        }

        // getOEntity returns null when the parser yields no entry or an entry without an entity,
        // and that case gets the same code (30068) as a failed parse.
        if (entity == null)
            throw new ODataException(30068);

        // This adds any keys parsed in assuming they match values found in the properties
        return new ODataEntity(addKeys(entity),entitySet);
    }
    // ---------------------------------------------------------------------------
    
    // ---------------------------------------------------------------------------
    // This gets an OEntity for either POST of an entity or PUT requests.
    // A POST RequestWrapper should not have a key but a PUT should.
    // ---------------------------------------------------------------------------
    private static OEntity getOEntity(EdmDataServices edmDataServices, ODataRequest request, 
            String entitySetName, OEntityKey key, RequestWrapper content)
                throws ODataException, CoreException
    // ---------------------------------------------------------------------------
    {
        // The key is passed into the parser, so a PUT body is bound to the addressed entity while
        // a POST body, with a null key, is not.
        OEntity entity;
        FormatParser<Entry> parser = null;
        // Only an input format of exactly JSON uses the JSON parser; every other format falls
        // through to the Atom parser.
        boolean json = (request.getInputFormat() == Format.JSON);

        if (json == true)
            parser = new JsonEntryFormatParser(new Settings(request.getInputVersion(),
                    edmDataServices, entitySetName, key, null, false));
        else
            parser = new AtomEntryFormatParser(edmDataServices, entitySetName, key, null);
  
        // Parse failures other than CoreException are reported as "not an entry"
        try
        {
            Entry entry = parser.parse(content.getReader());
            if (entry == null)
                return (null);
            
            entity = entry.getEntity();
            if (entity == null)
                return (null);
        } catch (org.pellara.core.CoreException e) {
            // CoreException is rethrown as is so that buildODataEntity can still remap
            // UNKNOWN_MEMBER; the broader catch below would otherwise swallow it as 30068.
            throw e;
        } catch (Exception e) {
            throw new ODataException(30068);
        }

        return (entity);
    }

    // ---------------------------------------------------------------------------
    // This is a PUT of a simple property
    // ---------------------------------------------------------------------------
    private static OEntity getOEntityForUpdateValue(EdmDataServices edmDataServices, 
            ODataRequest request, String entitySetName, OEntityKey key, 
            RequestWrapper content) throws ODataException
    // ---------------------------------------------------------------------------
    {
        // The result is a carrier for the update: one parsed property, no links and the caller's
        // key, not a full copy of the entity.
        OProperty prop = null;
        List<OLink> links = Collections.emptyList();
        List<OProperty<?>> props = new LinkedList<OProperty<?>>();
        
        EdmEntitySet eSet = edmDataServices.getEdmEntitySet(entitySetName);
        Property propx = request.getProperty();

        // The raw body is converted according to the request property's EDM type, given by its
        // string form, so the same bytes give a different property for an Int32 than for a String
        // property.
        prop = ValueParser.getInstance().parseSimple(propx.getName(),
                propx.getEdmType().toString(),content);
        props.add(prop);

        return OEntities.create(null, eSet, key, props, links);
    }

    // ---------------------------------------------------------------------------
    // This is a PUT of a property
    // ---------------------------------------------------------------------------
    private static OEntity getOEntityForUpdateProperty(EdmDataServices edmDataServices, 
            ODataRequest request, String entitySetName, OEntityKey key, 
            RequestWrapper content) throws ODataException, CoreException
    // ---------------------------------------------------------------------------
    {
        OProperty<?> prop = null;
        List<OLink> links = Collections.emptyList();
        List<OProperty<?>> props = new LinkedList<OProperty<?>>();

        EdmEntitySet eSet = edmDataServices.getEdmEntitySet(entitySetName);

        // Raw FormatParser type, because the JSON and XML property parsers are assigned to one
        // variable and the result is cast to OProperty below.
        FormatParser parser = null;
        if (request.getInputFormat() == Format.JSON)
            parser = new JsonPropertyFormatParser(new Settings(request.getInputVersion(),
                    edmDataServices, entitySetName, key, null, false));
        else
            parser = new XmlPropertyFormatParser(edmDataServices,entitySetName);

        // Parse the content in the request's input format
        try
        {
            // NullPointerException is listed before Exception on purpose: being a RuntimeException
            // it would otherwise be caught by the last clause and reported as 30068; CoreException
            // is passed through for the same remapping as in getOEntity.
            prop = (OProperty<?>) parser.parse(content.getReader());
        } catch (NullPointerException e) {
            throw e;
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            throw new ODataException(30068);
        }
        // The entity built holds just this one property and no links, under the key of the
        // addressed entity.
        props.add(prop);

        return OEntities.create(null, eSet, key, props, links);
    }

    /*
     *			========= ENTITY Route ============
     */

    // ---------------------------------------------------------------------------
    // This builds an entity constructed from a Link path
    // ---------------------------------------------------------------------------
    public static ODataEntity buildODataEntity(EdmDataServices edmDataServices,
            ODataMetadata oDataMetadata, ODataRequest request, ODataEntity origEntity, OLink link)
                    throws ODataException
    // ---------------------------------------------------------------------------
    {
        LinkVisitor lv;
        // The link title is used as the navigation property name and must be declared on the
        // original entity's type, else 30015 names it.
        String linkName = link.getTitle();
        String href = link.getHref();
        String serviceRoot = request.getServiceURLEncoded();

        EdmEntityType eType = origEntity.entity.getEntityType();
        EdmNavigationProperty nProperty = eType.findDeclaredNavigationProperty(linkName);
        if (nProperty == null)
            throw new ODataException(30015, linkName);
        
        String relativePath = null;
        ResourcePath rPath = null;
        try {
            // URI.relativize removes the service root prefix, so with a root ending in "/svc/" the
            // href "<root>Orders(1)" gives the path "Orders(1)"; if the href is not under the root
            // it comes back unchanged and its whole path is parsed.
            URI base = new URI(serviceRoot);
            URI abs = new URI(href);
            relativePath = (base.relativize(abs)).getPath();
        } catch (URISyntaxException e) {
            throw new ODataException(30053, href);
        }
        
        try {
            // Path syntax errors become 30053 with the href, while a resolution ODataException is
            // rewrapped as 30067 that keeps both the href and the original message.
            List<ODataPathSegment> pathSegments = ODataPathSegment.buildPathSegmentList(relativePath);        
            rPath = ResourcePath.buildResourcePath(edmDataServices, oDataMetadata,pathSegments.iterator());
        } catch (com.sybase.odata.producer.util.UnresolvedException e) {
            throw new ODataException(30053,href);
        } catch(ODataException e) {
            throw new ODataException(30067, href, e.getMessage());
        }

        // An entity is the link
        lv = new LinkVisitor(href);
        Iterator<ResourcePathSegment> itor = rPath.iterator();
        while (itor.hasNext())
        {
            ResourcePathSegment p = itor.next();
            p.accept(lv);
        }

        // The path was resolved but did not address a single entity
        if (lv.oe == null)
            throw new ODataException(30053,href);

        return (lv.oe);
    }

    // ---------------------------------------------------------------------------
    // Accessor functions
    // ---------------------------------------------------------------------------
    public OEntity getEntity()
    // ---------------------------------------------------------------------------
    {
        return (entity);
    }
    // ---------------------------------------------------------------------------
    public EntitySet getEntitySet()
    // ---------------------------------------------------------------------------
    {
        return (eSet);
    }

    /*
     *  ---------------------------------------------------
     *  Write routines for ODataEntity (actually just Entry)
     *  ---------------------------------------------------
     */
    
    // ---------------------------------------------------------------------------
    public void writeInsertEntityResponse(ODataRequest request, Writer writer)
            throws com.sybase.odata.producer.odata.ODataException
    // ---------------------------------------------------------------------------
    {
        // Writes a newly inserted entity: start and startEntity open the document and the entry,
        // and endEntity and end must close them in reverse order after the links.
        ODataEntityWriter ow = new ODataEntityWriter(request, writer);
        ow.start();
        ow.startEntity(this,false);

        // One deferred link is written for each navigation property declared on the entity's type;
        // no related entity is inlined.
        Iterator<EdmNavigationProperty> itor = entity.getEntityType().getDeclaredNavigationProperties().iterator();
        while (itor.hasNext())
        {
            ODataLink deferred = ODataLink.buildODataLink(this, itor.next().getName(),true);
            ow.writeDeferredLink(deferred);
        }

        ow.endEntity();
        ow.end();
    }
    
    // ---------------------------------------------------------------------------
    public void writePropertyValueResponse(ODataRequest request,
            String propName, OutputStream outStream, String charSet)
                    throws ODataException, IOException
    // ---------------------------------------------------------------------------
    {
        // The value of the named property is written as the raw response body, with no OData
        // envelope.
        OProperty<?> prop = entity.getProperty(propName);
        EdmType type = prop.getType();
        Object rawVal = prop.getValue();

        // A null value is rejected with 30019 before anything is written to the stream.
        if (rawVal == null)
            throw new ODataException(30019);
        // Do this as a byte stream
        else if (type == EdmSimpleType.BINARY)
        {
            // Binary values are written as their bytes, so charSet plays no part for them.
            outStream.write((byte[]) rawVal);
        }
        else
        {
            try {
                // Other values use their toString text encoded in charSet; for example an Int32
                // value of 42 under UTF-8 writes the two bytes of "42", and an unknown charset
                // name gives 30139 naming it.
                outStream.write(rawVal.toString().getBytes(charSet));
            } catch (UnsupportedEncodingException e) {
                throw new ODataException(30139, charSet);
            }
        }
    }
    
    // ---------------------------------------------------------------------------
    public void writePropertyResponse(ODataRequest request,
            String propName, Writer writer)
                    throws IOException
    // ---------------------------------------------------------------------------
    {
        FormatWriter fw = null;
        // JSON output only when the request asks for JSON, XML otherwise; the property is wrapped
        // as a property response together with the request URI info.
        if (request.getOutputFormat() == Format.JSON)
            fw = new JsonPropertyFormatWriter(null);
        else
            fw = new XmlPropertyFormatWriter();

        OProperty<?> prop = entity.getProperty(propName);
        fw.write(request.getURIInfo(), writer, Responses.property(prop));
    }

    /*
     * ------------------------------------------
     * 				PRIVATE ROUTINES
     *************************************************
     * Inner classes
     *************************************************
     */

    // =================================================================
    private static class LinkVisitor implements ResourcePathSegment.IVisitor
    // =================================================================
    {
        private String href;
        /**
         * Public so that buildODataEntity can read the result once the walk ends; it stays null
         * unless an entity segment was visited.
         */
        public ODataEntity oe = null;

        // ---------------------------------------------------------------------------
        public LinkVisitor(String link)
        // ---------------------------------------------------------------------------
        {
            href = link;
        }

        // ---------------------------------------------------------------------------
        @Override
        public void visit(SimplePathSegment p) throws ODataException
        // ---------------------------------------------------------------------------
        {
            // Simple, function import and property segments can never be a link target, so each
            // visit throws 30066 with the href.
            throw new ODataException(30066,href);
        }

        // ---------------------------------------------------------------------------
        @Override
        public void visit(FunctionImportPathSegment p) throws ODataException
        // ---------------------------------------------------------------------------
        {
            throw new ODataException(30066,href);
        }

        // ---------------------------------------------------------------------------
        @Override
        public void visit(EntityPathSegment p) throws ODataException
        // ---------------------------------------------------------------------------
        {
            // The first entity segment is accepted only if it is not a whole entity set, and any
            // later entity segment throws. The path must therefore hold exactly one entity
            // segment, and that segment must address a single entity.
            PathSegmentType t = p.getType();
            // Only a single entity is accepted as the end point
            if (oe == null)
            {
                if (t == PathSegmentType.ENTITY_SET)
                    throw new ODataException(30066,href);
                oe = p.getEntity();
            }
            else
                throw new ODataException(30066,href);
        }

        // ---------------------------------------------------------------------------
        @Override
        public void visit(PropertyPathSegment p) throws ODataException
        // ---------------------------------------------------------------------------
        {
            throw new ODataException(30066,href);
        }
    }

    /*
     *		========= Utility routines ============
     */

    // ---------------------------------------------------------------------------
    // Adds the values from the entity key as properties when they are missing
    // from the entity, or checks that they match the values already present.
    // ---------------------------------------------------------------------------
    private static OEntity addKeys(OEntity origEntity) throws ODataException
    // ---------------------------------------------------------------------------
    {
        // Returned unchanged when there is no key, or when every key property is already in the
        // body with a matching value.
        OEntity rc = origEntity;
        OEntityKey key = origEntity.getEntityKey();
        List<OProperty<?>> props = null;

        EdmEntityType eType = origEntity.getEntityType();
        List<String> keys = eType.getKeys();

        // With no key (a create whose body gives none) nothing is added or checked.
        if (key != null)
        {
            URLTypeParser parser = URLTypeParser.getInstance();
            try {

                // The ODataPathSegment routine handles any possible embeded key(s)
                Map<String, String> keyMap = ODataPathSegment.buildKeyPredicateMap(key.toKeyStringWithoutParentheses());

                // Each key property declared on the entity type is looked up by name in the parsed
                // key map; findProperty is expected to find every key name.
                Iterator<String> itor = keys.iterator();
                while (itor.hasNext())
                {
                    String keyName = itor.next();
                    EdmType type = eType.findProperty(keyName).getType();
                    String value = keyMap.get(keyName);
                    // Dig out unnamed key
                    if (value == null)
                    {
                        // An unnamed key is only accepted when the key has exactly one part, as
                        // with (5); a compound key with a missing name throws 30017.
                        if (keyMap.size() == 1)
                        {
                            value = keyMap.get(Constants.UNNAMED_KEY);
                        }
                        if (value == null)
                            throw new ODataException(30017,keyName);
                    }

                    OProperty<?> prop2 = null;
                    try {
                        // The key text is converted to the key property's own type so that it can
                        // be compared with the body value, and any conversion error becomes 30070.
                        prop2 = parser.parseSimple(keyName,type.getFullyQualifiedTypeName(),value);
                    } catch (ODataException e) {
                        throw new ODataException(30070,e.getMessage());
                    }
                    
                    OProperty<?> prop = null;
                    try {
                        // Only a RuntimeException with that exact message is taken to mean the
                        // property is absent; any other one propagates.
                        prop = origEntity.getProperty(keyName);                        
                    } catch (RuntimeException e) {
                        // A missing property is reported by this exception; treat it as absent
                        if (!e.getMessage().equals("No elements match the predicate"))
                            throw e;
                    }
                    
                    if (prop == null)
                    {
                        // The key is not in the body, so add the parsed key value
                        if (props == null)
                            props	= new LinkedList<OProperty<?>>(origEntity.getProperties());
                        props.add(prop2);
                    }
                    else
                    {
                        // A key value in the body that differs from the key in the address is
                        // rejected with 30004.
                        if (valueEquals(prop,prop2) == false)
                        throw new ODataException(30004);
                    }
                }

                // The rebuilt entity keeps the original entity set, type, key and links, and
                // differs only by the added key properties.
                if (props != null)
                    rc = OEntities.create(null, origEntity.getEntitySet(), eType, key,
                            props, origEntity.getLinks());
            } catch (UnresolvedException e) {
                // Errors from splitting the key string into the map are reported as 30070, the
                // same code as a key value that fails to convert.
                throw new ODataException(30070,e.getMessage());
            }
        }

        return (rc);
    }

    // ---------------------------------------------------------------------------
    // Compares two property values of the same type. Binary values are compared
    // by content and decimals by numeric value.
    // ---------------------------------------------------------------------------
    private static boolean valueEquals(OProperty<?> keyProp, OProperty<?> linkProp)
    // ---------------------------------------------------------------------------
    {
        // False when the two EDM types differ; two nulls are equal, and exactly one null is
        // unequal.
        boolean rc = false;

        // The type names must match or comparing them is an error
        if (keyProp.getType().equals(linkProp.getType()) == true)
        {
            Object k = keyProp.getValue();
            Object v = linkProp.getValue();

            if (k == null)
            rc = (v == null);
            else if (v != null)
            {
                // Binary keys are compared by content, since byte arrays use identity for equals.
                if (EdmSimpleType.BINARY.equals(EdmType.getSimple(keyProp.getType().getFullyQualifiedTypeName())))
                    rc = Arrays.equals((byte[]) k, (byte[]) v);
                else if (EdmSimpleType.DECIMAL.equals(EdmType.getSimple(keyProp.getType().getFullyQualifiedTypeName())))
                    rc = (((BigDecimal) k).compareTo((BigDecimal) v) == 0);
                else
                    rc = k.equals(v);
            }
        }

        return (rc);
    }
}
