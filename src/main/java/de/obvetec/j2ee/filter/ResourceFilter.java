/*
 * Serves classpath files through a filter URL, and collects per-request lists of CSS and
 * JavaScript includes that are later written as HTML. handleFilterRequest splits the optional
 * params value, and sendResource loads a ResourceData, cached only for relative names. Without
 * params it answers with Expires, 304, Last-Modified and optional gzip; with params it substitutes
 * the escaped values into the text instead. The static build and add helpers work on the default
 * instance found through classData. Includes stay in a request attribute until
 * getAllRequestIncludes or writeAllRequestIncludes emits each one once.
 */
package de.obvetec.j2ee.filter;

import de.obvetec.j2ee.RequestHelper;
import de.obvetec.j2ee.ResponseHelper;
import de.obvetec.util.ErrorLogger;
import de.obvetec.util.ResourceLoader;
import de.obvetec.util.Strings;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.io.Compression;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * Filter for loading files from the classpath. 
 * <p>
 * Text resources larger than 2000 bytes are sent gzipped if the client accepts gzip encoding.<br/>
 * <br/>
 * Also supported is {@link #replaceParameters(byte[], String, String...)}
 * for inserting the values of the comma separated request parameter <code>params</code>
 * into the loaded resource ({0}..{x}).<br/>
 * <br/>
 * <code><pre>
 * url-pattern can be any name, here we use the default from this filter.
 * 
 * &lt;filter&gt;
 *   &lt;filter-name&gt;ResourceFilter&lt;/filter-name&gt;
 *   &lt;filter-class&gt;de.obvetec.j2ee.filter.ResourceFilter&lt;/filter-class&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;default-resource-paths&lt;/param-name&gt;
 *     &lt;param-value&gt;/de/obvetec/j2ee/html/&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 * &lt;/filter&gt;
 * &lt;filter-mapping&gt;
 *   &lt;filter-name&gt;ResourceFilter&lt;/filter-name&gt;
 *   &lt;url-pattern&gt;/IMX_RESOURCE*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;</pre></code>
 * </p>
 */
@SuppressWarnings("unused")
public class ResourceFilter extends UrlPathFilter {

	private static final ErrorLogger logger = ErrorLogger.getLogger(ResourceFilter.class);

	/** initparam for configuring default resource path */
	public static final String PARAM_DEFAULT_RESOURCE_PATHS= "default-resource-paths";
	/** initparam for configuring allowed resource paths */
	public static final String PARAM_ALLOWED_RESOURCE_PATHS = "allowed-resource-paths";
	public static final String PARAM_DEFAULT_FILTER = "default-filter";
	
	/** parameter value which is replaced by the context path of the request */
	public static final String REPLACE_PARAMETER_CONTEXT_PATH = "${j2ee.context-path}";
	/**
	 * Marks a params value as a placeholder. Only REPLACE_PARAMETER_CONTEXT_PATH is resolved; any
	 * other value starting with "${" passes through unchanged before escaping.
	 */
	private static final String REPLACE_PARAMETER_PREFIX = "${";
	
	public static final String RESOURCE_PROTOTYPE = "util/prototype.js";
	public static final String RESOURCE_TAB_JS = "util/tab.js";
	public static final String RESOURCE_TAB_CSS = "util/tab.css";
	
	public static final String DEFAULT_URL_SUFFIX= "/IMX_RESOURCE";
	
	private static final String REQ_PARAM_RESOUCE_NAME = "resource";
	private static final String REQ_PARAM_PARAMS = "params";
	private static final String REQ_ATTR_INCLUDES = "de.obvetec.ResourceFilter.ReqIncludes";
	
	/**
	 * Returned by getTypeSpecificData and handed to getDefaultFilter by every static helper that
	 * takes no filter name, so those helpers act on that one instance.
	 */
	private static final TypeSpecificData<ResourceFilter> classData= new TypeSpecificData<ResourceFilter>(ResourceFilter.class);
	
	/**
	 * A single loader is shared by all instances, while each instance keeps its own cache.
	 */
	private final static ResourceLoader loader= new ResourceLoader();
	/**
	 * Keyed by the requested name, not the full classpath path, and holds only relative names.
	 * Hashtable locks each get and put separately, so two concurrent misses may both load, and the
	 * later put replaces the earlier entry.
	 */
	private final Map<String, ResourceData> cache = new Hashtable<String, ResourceData>();
	
	/**
	 * Prefix for names without a leading slash; init replaces it when the default-resource-paths
	 * parameter is not blank.
	 */
	private String defaultResourcePath = "/de/obvetec/j2ee_resources/";
	/**
	 * Prefixes that an absolute name must start with. After init this holds the default path in
	 * force plus each normalised allowed-resource-paths entry.
	 */
	private Set<String> allowedResourcePaths= new HashSet<String>(2);

	public ResourceFilter() {
		this(DEFAULT_URL_SUFFIX);
	}
	
	protected ResourceFilter(String defaultUrlSuffix) {
		super(defaultUrlSuffix);
		
		setPathContainsAllowed(true);
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		String configuredDefaultPath= filterConfig.getInitParameter(PARAM_DEFAULT_RESOURCE_PATHS);
		// Blank or missing values keep the built-in default. The default is added to the allowed
		// set afterwards, so whichever default applies is also allowed for absolute names.
		if (!Strings.isWhite(configuredDefaultPath)) {
			configuredDefaultPath= toValidPath(configuredDefaultPath);
			defaultResourcePath= configuredDefaultPath;
		}
		allowedResourcePaths.add(defaultResourcePath);
		List<String> pathList = getInitParameterAsList(filterConfig.getInitParameter(PARAM_ALLOWED_RESOURCE_PATHS));
		for (String path : pathList)
			allowedResourcePaths.add(toValidPath(path));
	}

	@Override
	protected TypeSpecificData getTypeSpecificData() {
		return classData;
	}
	
	/**
	 * Dots become slashes before "/" is assured at both ends; for example "de.obvetec.html"
	 * becomes "de/obvetec/html" first. The trailing slash keeps an allowed prefix "/de/a/" from
	 * matching "/de/ab/x.js".
	 */
	private static String toValidPath(String path) {
		return Strings.assurePrefixAndSuffix("/", path.replace('.', '/'), "/");
	}
	
	@Override
	protected String getParameterName() {
		return REQ_PARAM_RESOUCE_NAME;
	}
	
	@Override
	protected final void handleFilterRequest(String resourceName, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Without a params value the array is empty, which sends sendResource down the caching and
		// gzip branch.
		final String paramStr = request.getParameter(REQ_PARAM_PARAMS);
		final String[] params;
		if (paramStr != null)
			params = Strings.splitToArray(paramStr, ',');
		else
			params = new String[0];
		
		// A SendErrorException carries both the HTTP status and the message. It becomes an error
		// response plus a log line with the referer, while other IOExceptions propagate.
		try {
			sendResource(resourceName, request, response, params);
		}
		catch (SendErrorException e) {
			response.sendError (e.getResponseCode(), e.getMessage());
			logger.error("error accessing resource '" + resourceName + "' refered from " + RequestHelper.getReferer(request) + " (code " + e.getResponseCode() + ")");
		}
	}
	
	/**
	 * 
	 * @param resourceName
	 * @param request
	 * @param response
	 * @param params the parameters to replace in the resource denoted by {0}...{x}
	 * @throws IOException
	 * @throws SendErrorException
	 */
	private void sendResource(String resourceName, HttpServletRequest request, HttpServletResponse response, final String... params) throws IOException, SendErrorException {
		
		// resourceName must be non-empty here, because charAt(0) is read unconditionally.
		final boolean isAbsolute = resourceName.charAt(0) == '/'; // absolute path starts with '/'
		
		// Absolute names are never stored, so assertAllowedPath and the loader run on every
		// request for them. A failed load throws before put, so errors are not cached.
		ResourceData data = cache.get(resourceName);
		if (data == null) {
			data = getResourceData(resourceName, isAbsolute);
			if (!isAbsolute)
				cache.put(resourceName, data);
		}
		
		// The type depends only on the name's extension. A null result later selects the download
		// branch.
		final String contentType = guessContentTypeFromFilename(resourceName, response);
		
		byte[] result;
		String encoding= null;
		// The plain branch supports conditional GET and gzip. The params branch skips Expires,
		// Last-Modified and gzip, because its body differs per request.
		if ((params == null) || (params.length <= 0)) {
		
			setExpiresHeader(data, response);
		
			// getDateHeader returns -1 when the header is absent. For example, a resource stamped
			// 12:00:00.750 is stored as 12:00:00.000, so a browser sending 12:00:00 gets a 304.
			long ifModifiedSince = request.getDateHeader("If-Modified-Since");
			// ignore If-Modified-Since values lying in the future
			if (ifModifiedSince > System.currentTimeMillis())
				ifModifiedSince = -1;
			
			if (data.getLastModified() <= ifModifiedSince) {
				if (logger.isDebugEnabled())
					logger.debug("Sending response code 304 NOT_MODIFIED for " + resourceName);
				
				// Returns at once without writing a body or setting a content type.
				response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
		
				return;
			}
			
			// A non-positive timestamp is treated as unknown, and no Last-Modified header is sent.
			if (data.getLastModified() > 0)
				response.setDateHeader("Last-Modified", data.getLastModified());
			
			// All three conditions must hold. A 5000-byte .css requested with Accept-Encoding gzip
			// goes out compressed, while a 5000-byte .png or a 1500-byte .js goes out raw.
			final boolean gzip = Strings.startsWith(contentType, "text/") && (data.getDataSize() > 2000) && RequestHelper.acceptsGZipEncoding(request);
			if (gzip) {
				ResponseHelper.setContentEncodingGZip(response);
				result= data.getGZipData();
			} else {
				result= data.getData();
			}
		} else {
			// Rewrites the params array in place, resolving placeholders and escaping, before
			// substitution.
			prepareParameters(request, params, contentType);
			// getData returns the cached array. replaceParameters builds a new array, so the
			// cached bytes stay unchanged for later requests.
			result= data.getData();
			encoding= "UTF-8";
			try {
				result= replaceParameters(result, encoding, params);
			
			}
			catch (Exception ex) {						// fall back to ISO-8859-1
				logger.warn(ex.getMessage(), ex);
				result= replaceParameters(result, "ISO-8859-1", params);
				encoding = "ISO-8859-1";
			}
		}
		
		if (contentType != null) {
			response.setContentType(contentType);
		}
		// For an unknown extension, the loader's MIME type is used if it has one, and the browser
		// is told to save the file under the name's final path part.
		if (contentType == null) {
			final String magicMime= data.getMimeType();
			if (magicMime != null)
				response.setContentType(magicMime);
			response.setHeader("Content-Disposition", "attachment; filename=\"" + Strings.splitAndGetPart(resourceName, '/', -1) + "\"");
		}
		
		// Set only in the params branch, where the bytes were re-encoded with a known charset.
		if (encoding != null) {
			response.setCharacterEncoding(encoding);
		}
		// The length is that of the bytes actually written, whether raw, gzipped or substituted.
		response.setContentLength(result.length);
		response.getOutputStream().write(result);
	}
	

	private void prepareParameters(HttpServletRequest request, final String[] params, String contentType) {
		for (int i= 0; i < params.length; i++) {
			String param= params[i];
			// The context path also goes through escaping below; "/shop" is unaffected because '/'
			// is kept.
			if (param.startsWith(REPLACE_PARAMETER_PREFIX)) {
				if (param.equals(REPLACE_PARAMETER_CONTEXT_PATH))
				    param= request.getContextPath();
				params[i]= param;
			}
			params[i]= escapeParameter(params[i], contentType);
		}
	}

	/**
	 * A value from the request is inserted into HTML as character references, into JavaScript as
	 * escapes for a string literal; letters, digits and " ,.-_/:" stay as they are.
	 */
	private static String escapeParameter(String param, String contentType) {
		if (!"text/html".equals(contentType) && !"text/javascript".equals(contentType))
			return param;
		final StringBuilder result = new StringBuilder(param.length());
		for (char c : param.toCharArray()) {
			// Character.isLetterOrDigit also accepts non-ASCII letters, so 'ä' is kept as it is.
			if (Character.isLetterOrDigit(c) || " ,.-_/:".indexOf(c) != -1)
				result.append(c);
			else if ("text/html".equals(contentType))
				result.append("&#").append((int) c).append(';');
			else
				result.append(String.format("\\u%04x", (int) c));
		}
		return result.toString();
	}

	private void setExpiresHeader(ResourceData data, HttpServletResponse response) {
		// With no explicit value, Expires is the current time plus the duration, one day by
		// default. An explicit value of "none" suppresses the header.
		if (data.getExpiresValue() == null)
			response.setDateHeader("Expires", System.currentTimeMillis() + data.getExpiresDuration());
		else {
			if (!"none".equals(data.getExpiresValue()))
				response.setHeader("Expires", data.getExpiresValue());
		}
		
	}

	private ResourceData getResourceData(String resourceName, boolean isAbsolute) throws IOException, SendErrorException {
		
		// Absolute names are checked against the allowed prefixes before anything is loaded;
		// relative names are placed under the default path instead.
		if (isAbsolute) {
			assertAllowedPath(resourceName);
		} else {
			resourceName = defaultResourcePath + resourceName;
		}
		// A ".." segment would lead out of the allowed or default path.
		if (Strings.splitContains(resourceName, '/', ".."))
			throw new SendErrorException(HttpServletResponse.SC_FORBIDDEN, "request not allowed " + resourceName);
		
		final ResourceLoader.Resource resource = loader.getResource(resourceName);
		// A null from the loader becomes a 404 through handleFilterRequest.
		if (resource == null) {
			throw new SendErrorException(HttpServletResponse.SC_NOT_FOUND, "could not load resource " + resourceName);
		}
		
		return new ResourceData(resource);
	}
	
	private String guessContentTypeFromFilename(String resourceName, HttpServletResponse response) {

		// Suffix matching is case-sensitive, so "logo.GIF" gets null and is served as a download.
		if (resourceName.endsWith(".gif")) {
			return "image/gif";
		}
		
		if (resourceName.endsWith(".png")) {
			return "image/png";
		}
		
		if (resourceName.endsWith(".css")) {
			return "text/css";
		}
		
		if (resourceName.endsWith(".js")) {
			return "text/javascript";
		}

		if (resourceName.endsWith(".html") || resourceName.endsWith(".htm")) {
			return "text/html";
		}
		
		return null;
	}
	
	/**
	 * Decodes the bytes with enc, replaces every literal "{i}" with params[i] in index order, then
	 * re-encodes with the same charset. For example, "Hi {0}, {1}" with ["Ann","x"] gives "Hi Ann,
	 * x". Placeholders with no matching value stay as they are.
	 */
	private static byte[] replaceParameters(byte[] result, String enc, final String... params) throws UnsupportedEncodingException {
		String text = new String(result, enc);
		for (int i= 0; i <params.length; i++) {
			final String param = params[i];
			
			text = text.replace("{" + i + "}", param);
		}
		return text.getBytes(enc);
	}
	
	/**
	 * checks whether the given resource path is allowed for filter access. deny all others.
	 * 
	 * @param resourceName
	 * @throws SendErrorException
	 */
	private void assertAllowedPath(final String resourceName) throws SendErrorException {
	
		// A plain prefix test against each allowed path; one match is enough.
		for (String allowedPath : allowedResourcePaths) {
			if (resourceName.startsWith(allowedPath))
				return;
		}
		
		throw new SendErrorException(HttpServletResponse.SC_FORBIDDEN, "request not allowed " + resourceName);
	}
	
	private static String buildQueryString(final String... params) {
		// Returns null for no params, so the built path then has no query string.
		if (params == null || params.length <= 0)
			return null;
		
		// The values are joined with ',' as the separator, which matches the comma split in
		// handleFilterRequest.
		return REQ_PARAM_PARAMS + "=" + Strings.toString(',', params);
	}
	
	/**
	 * build path to the resource with path the resource as query parameter.
	 * 
	 * @param resource
	 * @return the complete path to resource and the appropriate usage of this filter as string
	 */
	public static String buildPath(String resource) {
		return getDefaultFilter(classData).buildFilterRequestPath(resource, null);
	}
	
	/**
	 * build path to the resource with params as queryString for resolving parameters in resource.
	 * 
	 * @param resource
	 * @param params
	 * @return the build uri containing resource and query-params
	 */
	public static String buildPathWithParameters(String resource, final String... params) {
		return getDefaultFilter(classData).buildFilterRequestPath(resource, buildQueryString(params));
	}
	
	public static String buildPath(String resource, final HttpServletRequest request) {
		return getDefaultFilter(classData).buildFilterRequestPath(resource, request, null);
	}

	public static String buildPath(String resource, final HttpServletRequest request, boolean pathContainsPreferred) {
		return getDefaultFilter(classData).buildFilterRequestPath(resource, request, null, pathContainsPreferred);
	}
	
	/**
	 * add the resource to the request's includes
	 * @param resource
	 * @param request
	 * @param includeId
	 * @param browser
	 */
	private void addResourceToRequest(final String resource, final HttpServletRequest request, final String includeId, final BrowserIncludes browser, final Boolean pathContainsPreferred) {
		
		final String resourceURL;
		
		// A null flag uses the buildFilterRequestPath overload without it; a non-null flag is
		// passed on explicitly.
		if (pathContainsPreferred == null)
			resourceURL = buildFilterRequestPath(resource, request, null);
		else
			resourceURL = buildFilterRequestPath(resource, request, null, pathContainsPreferred.booleanValue());
	
		addResourceUrlToRequest(resource, resourceURL, request, includeId, browser);
	}
	
	private static void addResourceUrlToRequest(final String resource, final String resourceURL, final HttpServletRequest request, final String includeId, final BrowserIncludes browser) {
		final RequestIncludes reqIncludes = getOrCreateRequestIncludes(request);
		final Include include = new Include(resource, includeId, resourceURL);
		
		include.setBrowser(browser);
		
		// A ";jsessionid=" suffix is cut off only for the type check, so "tab.js;jsessionid=AB12"
		// still counts as JavaScript. The Include keeps the full resource text.
		int sessionIdIndex = resource.indexOf(";jsessionid=");
		
		String tmpResource = resource;
		if (sessionIdIndex != -1)
			tmpResource = resource.substring(0, sessionIdIndex);
		
		// The type is chosen by suffix alone. Anything that is neither .css nor .js is logged and
		// not added.
		if (tmpResource.endsWith(".css"))
			reqIncludes.cssIncludes.add(include);
		else if (tmpResource.endsWith(".js"))
			reqIncludes.jsIncludes.add(include);
		else
			logger.error ("invalid resource type for include (" + resource + ")");
	}
	
	
	/**
	 * Add the the resource to this requests includes.
	 * 
	 * @param resource
	 * @param request
	 */
	public static void addResourceToRequestIncludes(final String resource, final HttpServletRequest request) {
		getDefaultFilter(classData).addResourceToRequest(resource, request, null, null, null);
	}
	
	/**
	 * @param resource
	 * @param request
	 * @param pathContainsPreferred
	 */
	public static void addResourceToRequestIncludes(final String resource, final HttpServletRequest request, boolean pathContainsPreferred) {
		getDefaultFilter(classData).addResourceToRequest(resource, request, null, null, pathContainsPreferred);
	}
	
	public static void addResourceToRequestIncludes(final String resource, final HttpServletRequest request, final BrowserIncludes browser) {
		getDefaultFilter(classData).addResourceToRequest(resource, request, null, browser, null);
	}
	
	/**
	 * @param resource
	 * @param request
	 * @param pathContainsPreferred
	 * @param browser specifies include for specific ie browser specifed in BrowserIncludes
	 */
	public static void addResourceToRequestIncludes(final String resource, final HttpServletRequest request, boolean pathContainsPreferred, final BrowserIncludes browser) {
		getDefaultFilter(classData).addResourceToRequest(resource, request, null, browser, pathContainsPreferred);
	}
	
	public static void addResourceToRequestIncludes(final String resource, final HttpServletRequest request, final String includeId) {
		getDefaultFilter(classData).addResourceToRequest(resource, request, includeId, null, null);
	}
	
	public static void addUrlToRequestIncludes (final String resourceUrl, final HttpServletRequest request, final BrowserIncludes browser) {
		String url = resourceUrl;
		// A root-relative URL without a scheme is put under the context path. The URL then serves
		// as both key and link, so equality depends on it.
		if (url.startsWith("/") && !url.contains("://"))
			url = Strings.assurePrefix(request.getContextPath(), url);
			
		addResourceUrlToRequest(url, url, request, null, browser);
	}
	
	public static void addUrlToRequestIncludes (final String resourceUrl, final HttpServletRequest request) {
		addUrlToRequestIncludes(resourceUrl, request, null);
	}
	
	/**
	 * The named filter must be a ResourceFilter, otherwise the cast throws ClassCastException.
	 */
	public static void addResourceToRequestIncludes(final String filterName, final String resource, final HttpServletRequest request) {
		((ResourceFilter)getFilterByName(filterName)).addResourceToRequest(resource, request, null, null, null);
	}
	
	public static void addResourceToRequestIncludes(final String filterName, final String resource, final HttpServletRequest request, final BrowserIncludes browser) {
		((ResourceFilter)getFilterByName(filterName)).addResourceToRequest(resource, request, null, browser, null);
	}
	
	/**
	 * get all includes registered for this request.
	 * @param request
	 * @return html-code as string containing all includes.
	 */
	public static String getAllRequestIncludes(HttpServletRequest request) {
		// Returns "" when nothing was registered. The StringBuilder starts with an estimate of 128
		// characters per include.
		final RequestIncludes includes = (RequestIncludes) request.getAttribute(REQ_ATTR_INCLUDES);
		
		if (includes != null) {
			final StringBuilder result = new StringBuilder(128 * includes.size());
			for (Include include : includes.cssIncludes) {
				
				// The written flag is shared with writeAllRequestIncludes, so an include is
				// emitted at most once per request across both methods.
				if (getAndSetWritten(include))
					continue;
				
				appendLinkInclude(result, include, true);
			}
			
			// The script defining IMX_CONTEXT_PATH goes before the first new JS include. It is
			// skipped once any already-written JS include is met, because an earlier call is taken
			// to have emitted it.
			boolean writeContextPathVariable = true;
			for (Include include : includes.jsIncludes) {
				
				if (getAndSetWritten(include)) {
					writeContextPathVariable = false;
					continue;
				}
				
				if (writeContextPathVariable) {
					writeContextPathVariable = false;
					result.append ("<script type=\"text/javascript\">\n");
					result.append ("var IMX_CONTEXT_PATH = '")
						.append (request.getContextPath()).append ("';\n");
					result.append ("</script>\n");
				}
				
				appendScriptInclude(result, include, true);
			}
			
			return result.toString();
		}
		
		return "";
	}
	
	/**
	 * Does the same as getAllRequestIncludes through an XHTMLWriter. Browser-specific includes
	 * become comments holding the conditional text; others become real link or script elements.
	 */
	public static void writeAllRequestIncludes (final HttpServletRequest request, final XHTMLWriter out)  throws XMLStreamException {
		final RequestIncludes includes = (RequestIncludes) request.getAttribute(REQ_ATTR_INCLUDES);

		if (includes == null)
			return;
		
		for (Include include : includes.cssIncludes) {
			if (getAndSetWritten(include)) {
				continue;
			}
			
			if (include.browser != null) {
				final StringBuilder result = new StringBuilder(128);
				appendLinkInclude(result, include, false);
				
				out.writeComment(result.toString());
				out.writeCharacters("\n");
			} else {
				out.writeEmptyElement ("link");
				out.writeAttribute("rel", "stylesheet");
				out.writeAttribute("type", "text/css");
				out.writeAttribute("href", include.toString());
			}
		}
		
		{
			boolean writeContextPathVariable = true;
			for (Include include : includes.jsIncludes) {
				
				if (getAndSetWritten(include)) {
					writeContextPathVariable = false;
					continue;
				}
				
				if (writeContextPathVariable) {
					writeContextPathVariable = false;
					out.writeScriptElement (null, null, "var IMX_CONTEXT_PATH = '" + request.getContextPath() + "';\n");
				}
				
				if (include.browser != null) {
					final StringBuilder result = new StringBuilder(128);
					appendScriptInclude(result, include, false);
					
					out.writeComment(result.toString());
					out.writeCharacters("\n");
				} else {
					// The include's id is passed along as the element id, and an empty body is
					// written.
					out.writeScriptElement (include.id, include.toString(), "");
				}
			}
		}

	}
	
	/**
	 * An id attribute is added only when an include id was given.
	 */
	private static void appendScriptInclude(StringBuilder result, Include include, boolean withCommentTag) {
		String start = "<script type=\"text/javascript\" src=\"";
		if (include.id != null)
			start = "<script id=\"" + include.id + "\" type=\"text/javascript\" src=\"";
		
		appendResourceTag(result, start, include, "\"></script>\n", withCommentTag);
	}
	
	private static void appendLinkInclude(StringBuilder result, Include include, boolean withCommentTag) {
		appendResourceTag(result, "<link rel=\"stylesheet\" type=\"text/css\" href=\"", include, "\" />\n", withCommentTag);
	}
	
	/**
	 * With a browser, the tag is wrapped as "[if IE 7]>" ... "<![endif]". withCommentTag adds
	 * "<!--" and "-->"; it is false where the text goes to writeComment.
	 */
	private static void appendResourceTag(StringBuilder result, Object start, Include include, Object end, boolean withCommentTag) {
		if (include.browser != null) {
			if (withCommentTag)
				result.append("<!--");
			
			result.append("[if ").append(include.browser.getDirective()).append("]>\n");
		}
		
		result.append(start);
		result.append(include);
		result.append(end);
		
		if (include.browser != null) {
			result.append("<![endif]");
			if (withCommentTag)
				result.append("-->\n");
		}
	}
	
	
	/**
	 * Test-and-set: the first call for an include returns false and marks it, and later calls
	 * return true.
	 */
	private static boolean getAndSetWritten(Include include) {
		if (include.written)
			return true;
		
		include.written = true;
		return false;
	}
	
	
	/**
	 * The request attribute is created lazily on the first add, and later adds in the same request
	 * reuse it.
	 */
	private static RequestIncludes getOrCreateRequestIncludes(HttpServletRequest request) {
		RequestIncludes includes = (RequestIncludes)request.getAttribute(REQ_ATTR_INCLUDES);
		if (includes == null) {
			includes = new RequestIncludes();
			request.setAttribute(REQ_ATTR_INCLUDES, includes);
		}
		return includes;
	}
	
	/**
	 * The directive text is inserted into the "[if ...]" condition that appendResourceTag writes.
	 */
	public static enum BrowserIncludes {
		
		/**
		 * internet explorer
		 */
		IE ("IE"),
		
		IE6 ("IE 6"),
		
		IE7 ("IE 7");
		
		private String browserDirective;
		
		private BrowserIncludes(String browserDirective) {
			this.browserDirective = browserDirective;
		}
		
		public String getDirective() {
			return browserDirective;
		}
		
	}
	
	private static class RequestIncludes {
		private List<Include> cssIncludes = new UniqueArrayList(2);
		private List<Include> jsIncludes = new UniqueArrayList(2);
		
		/**
		 * Used only for the buffer size estimate in getAllRequestIncludes.
		 */
		public int size() {
			return cssIncludes.size() + jsIncludes.size();
		}
	}
	
	private static class Include {
		private final String resource;
		private final String url;
		private final String id;
		private BrowserIncludes browser;
		/**
		 * Per-request state, since Include objects live in the request attribute.
		 */
		private boolean written = false;
		
		public Include (final String resource, final String id, String url) {
			this.resource = resource;
			this.id = id;
			this.url = url;
		}
		
		public void setBrowser(final BrowserIncludes browser) {
			this.browser = browser;
		}
		
		@Override
		public String toString() {
			return url;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Include) {
				Include other = (Include)obj;
				
				// Equality ignores url and id. The same resource added for IE6 and for IE7 gives
				// two unequal includes, and hashCode uses resource alone, so equal objects hash
				// equally.
				return (other.resource.equals(this.resource) && other.browser == this.browser);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return resource.hashCode();
		}
	}
	
	private static class ResourceData {
		
		/**
		 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
		 */
		private final static long DEFAULT_EXPIRES_DURATION = 1000 * 60 * 60 * 24;
		
		private final ResourceLoader.Resource resource;
		
		private byte[] data;
		private byte[] gzip;
		
		private final long lastModified;
		private long expiresDuration = DEFAULT_EXPIRES_DURATION;
		private String expiresString= null;
		
		/**
		 * For example, a timestamp of 1234567 ms is stored as 1234000.
		 */
		public ResourceData (ResourceLoader.Resource resource) {
			
			this.resource = resource;
			lastModified = resource.getTimestamp() / 1000 * 1000; // HTTP dates have second precision. truncate milliseconds here to support comparing header value
		}
		
		/**
		 * Loads the data if it has not been loaded yet.
		 */
		public int getDataSize() throws IOException {
			return getData().length;
		}
		
		public byte[] getData() throws IOException {
			// Loaded lazily on first use, then reused for every later request served from this
			// cached entry.
			if (data == null)
				data = resource.getData();

			return data;
		}
		
		public byte[] getGZipData() throws IOException {
			
			// Compressed once from getData and kept, so later gzip responses reuse the same bytes.
			if (gzip == null)
				gzip = Compression.gzip(getData());
			
			return gzip;
		}

		public long getLastModified() {
			return lastModified;
		}

		public long getExpiresDuration() {
			return expiresDuration;
		}
		
		public String getExpiresValue() {
			return expiresString;
		}
		
		public String getMimeType() {
			return resource.getMimeType();
		}
	}
}
