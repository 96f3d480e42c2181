/*
 * Breaks a request into the parts the OData layer needs: the service URL (as unencoded text and
 * encoded), the full request URI with its query, the resource path segments below the service
 * root, and the query parameters. Everything is computed once in the constructor.
 */
package com.sybase.odata.producer.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.pellara.internal.URLUtil;
import org.pellara.util.IURIInfo;

/**
 * The parts of a request URI: the service URL, the resource path below it and the query.
 */
public class URIInfo implements IURIInfo {
    private final URI baseUri;
    private final URI requestUri;
    private final String serviceURLUnencoded;
    private final List<ODataPathSegment> resourcePath;
    private final MultivaluedMap<String, String> queryParameters = new MultivaluedMap<String, String>();

    /**
     * @param request     the request
     * @param serviceRoot the decoded service root, such as "/odata" or "/"
     * @throws IOException         not thrown here; callers handle it with the others
     * @throws UnresolvedException 30195 when the path is not below the service root or has a bad segment
     * @throws URISyntaxException  when the request URL is malformed
     */
    public URIInfo(RequestWrapper request, String serviceRoot)
            throws IOException, UnresolvedException, URISyntaxException {
        URI url = new URI(request.getRequestURL());
        // Adding the trailing '/' makes "/odata" and "/odata/" the same root and gives both
        // service URLs their closing slash.
        String root = serviceRoot.endsWith("/") ? serviceRoot : serviceRoot + "/";
        String origin = url.getScheme() + "://" + url.getRawAuthority();
        serviceURLUnencoded = origin + root;
        baseUri = new URI(origin + URLUtil.encodeRel(root));
        String query = request.getQueryString();
        requestUri = new URI(url.toString() + (query == null ? "" : "?" + query));

        // The service root has as many segments as it has '/' before its final one; the raw
        // path below them is the resource path.
        String path = url.getPath() == null ? "" : url.getPath();
        // Compares the decoded path with the root. A request for exactly "/odata" passes through
        // the second test when the root is "/odata/".
        if (!path.startsWith(root) && !(path + "/").equals(root)) {
            throw new UnresolvedException(30195, path);
        }
        String raw = url.getRawPath();
        int i = 0;
        // n is the number of '/' in root minus one. For "/odata/" n is 1, so in "/odata/Orders(1)"
        // the loop finds i = 6 and the resource path is "/Orders(1)". For root "/" n is 0, so the
        // whole raw path is used. For a bare "/odata", indexOf returns -1 and the path is empty.
        for (int n = root.length() - root.replace("/", "").length() - 1; n > 0 && i >= 0; n--) {
            i = raw.indexOf('/', i + 1);
        }
        resourcePath = ODataPathSegment.buildPathSegmentList(i < 0 ? "" : raw.substring(i));
        // Only the outer map is new; its value lists are the same objects as in the map the
        // request returned.
        queryParameters.putAll(request.getParameterMap());
    }

    /** @return the encoded service URL, ending in "/" */
    @Override
    public URI getBaseUri() {
        return baseUri;
    }

    /** @return the encoded request URI with its query */
    @Override
    public URI getRequestUri() {
        return requestUri;
    }

    /** @return the service URL as given in the configuration, not encoded, ending in "/" */
    public String getServiceURLUnencoded() {
        return serviceURLUnencoded;
    }

    /** @return the segments of the path below the service root */
    public List<ODataPathSegment> getResourcePath() {
        return resourcePath;
    }

    /** @return the decoded query parameters; the map may be changed */
    public MultivaluedMap<String, String> getQueryParameters() {
        return queryParameters;
    }
}
