/*
 * A servlet filter that turns URLs carrying a configured start flag back into plain requests, and
 * can rewrite URLs in responses. When the request URI contains the flag, the request is wrapped so
 * that a decoder maps the path to a servlet path, query string and parameter map. When configured,
 * the response is also wrapped so that redirects, Location headers on 302 responses and href
 * values of anchor elements in written text pass through the encoder. init builds one
 * RewriteConfig and shares it with one encoder and one decoder, so init must run before doFilter
 * or the static rewrite helpers use an instance.
 */
package de.obvetec.j2ee.filter;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter für die Rewriterule.
 * 
 */
public class UrlRewriteFilter extends NamedHttpFilter {

  private static final ErrorLogger logger = ErrorLogger.getLogger(UrlRewriteFilter.class);

  /**
   * Delimits path parts; start and end flags are wrapped in it and getPathFileAndQuery splits on
   * its last occurrence.
   */
  static final char PARAM_SEPARATOR = '/';

  /**
   * Returned by getTypeSpecificData and passed to hasDefaultFilter and getDefaultFilter by the
   * static rewrite helpers that take no filter name.
   */
  private static final TypeSpecificData<UrlRewriteFilter> classData = new TypeSpecificData<UrlRewriteFilter>(UrlRewriteFilter.class);

  /**
   * All three are set only in init; the encoder and decoder read the same config object.
   */
  private RewriteConfig config;
  private UrlRewriteEncoder encoder;
  private UrlRewriteDecoder decoder;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    super.init(filterConfig);
    // The config must exist before the encoder and decoder are built, because both take it in
    // their constructors.
    config = new RewriteConfig(filterConfig);
    encoder = new UrlRewriteEncoder(config);
    decoder = new UrlRewriteDecoder(config);
  }

  @Override
  protected TypeSpecificData getTypeSpecificData() {
    return classData;
  }

  public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
    throws IOException, ServletException {
    // A RewriteRequest was already decoded by this filter type, so it is passed on untouched and
    // not decoded a second time.
    if (request instanceof RewriteRequest) {
      filterChain.doFilter(request, response);
      return;
    }

    ServletRequest wrappedRequest = request;
    ServletResponse wrappedResponse = response;

    String requestUri = request.getRequestURI();
    // A plain substring test over the whole URI, context path included; with the default flag
    // "/-/", a URI such as "/app/-/x" is wrapped.
    if (requestUri.contains(config.rewriteFlag)) {
      wrappedRequest = new RewriteRequest(request);
    }

    // The base URL comes from wrappedRequest, so for a decoded request it is the decoded URL. A
    // malformed URL surfaces as MalformedURLException, an IOException thrown from doFilter.
    if (config.rewriteInResponse) {
      wrappedResponse = new RewriteResponse(response, request.getContextPath(),
                                            new URL(((HttpServletRequest) wrappedRequest).getRequestURL().toString()),
                                            this);
    }

    filterChain.doFilter(wrappedRequest, wrappedResponse);
  }

  UrlRewriteEncoder getEncoder() {
    return encoder;
  }

  UrlRewriteDecoder getDecoder() {
    return decoder;
  }

  /**
   * The named filter must be a UrlRewriteFilter, or the cast throws ClassCastException; a null
   * request gives an empty context path.
   */
  public static String rewrite(String filterName, String url, HttpServletRequest currentRequest) {
    UrlRewriteFilter filter = (UrlRewriteFilter) getFilterByName(filterName);
    return filter.encoder.encodeFullPath(url, getContextPathSafe(currentRequest));
  }

  /**
   * Without a default filter of this type the URL is returned unchanged.
   */
  public static String rewrite(String url, HttpServletRequest currentRequest) {
    if (hasDefaultFilter(classData)) {
      UrlRewriteFilter filter = getDefaultFilter(classData);
      return filter.encoder.encodeFullPath(url, getContextPathSafe(currentRequest));
    }
    return url;
  }

  private static String getContextPathSafe(final HttpServletRequest request) {
    if (request == null) {
      return "";
    }
    return request.getContextPath();
  }

  /**
   * params are name/value pairs handed to the encoder, which builds the rewritten URL.
   */
  public static String rewrite(String filterName, String url, HttpServletRequest currentRequest, String... params) {
    UrlRewriteFilter filter = (UrlRewriteFilter) getFilterByName(filterName);
    return filter.encoder.encodeWithParams(url, getContextPathSafe(currentRequest), params);
  }

  /**
   * Without a default filter, the params become an ordinary query string. For url "/p.jsp" and
   * params ("a", "1 2", "b"), the result is "/p.jsp?a=1+2&b=". Names are not encoded, and a
   * trailing name without a value gets an empty value.
   */
  public static String rewrite(String url, HttpServletRequest currentRequest, String... params) {
    if (hasDefaultFilter(classData)) {
      UrlRewriteFilter filter = getDefaultFilter(classData);
      return filter.encoder.encodeWithParams(url, getContextPathSafe(currentRequest), params);
    }

    StringBuilder newQuery = new StringBuilder();
    for (int i = 0; i < params.length; i++) {
      String paramName = params[i];
      String paramValue;
      if (i + 1 < params.length) {
        // The pre-increment consumes the value, so the loop's own increment moves on to the next
        // name.
        paramValue = params[++i];
        try {
          paramValue = URLEncoder.encode(paramValue, Strings.ENCODING_SYSTEM_DEFAULT);
        }
        catch (UnsupportedEncodingException e) {
          // If the encoding is unsupported, the error is logged and the raw value is appended.
          logger.error(e.getMessage(), e);
        }
      }
      else {
        paramValue = "";
      }
      if (newQuery.length() == 0) {
        // Only the first pair checks for an existing '?', so it is joined with "&" onto an
        // existing query.
        boolean hasParams = url.indexOf('?') != -1;
        newQuery.append(hasParams ? "&" : "?");
      }
      else {
        newQuery.append("&");
      }
      newQuery.append(paramName).append('=').append(paramValue);
    }

    return url + newQuery.toString();
  }

  private static String getPathPart(FilterConfig filterConfig, String initParamName, String defaultValue) {
    // A missing init parameter falls back to defaultValue before the separator is assured at both
    // ends.
    String value = Strings.toString(filterConfig.getInitParameter(initParamName), defaultValue);
    value = Strings.assureSuffix(Strings.assurePrefix(PARAM_SEPARATOR + "", value), PARAM_SEPARATOR + "");
    return value;
  }

  private static String getFileExtension(FilterConfig filterConfig, String defaultValue) {
    String value = Strings.toString(filterConfig.getInitParameter("file-extension"), defaultValue);
    return Strings.assurePrefix(".", value);
  }

  private static void initParamList(FilterConfig filterConfig, String initParamName, List<String> paramList) {
    String paramsParam = filterConfig.getInitParameter(initParamName);
    // Entries are appended, so repeated calls for one list accumulate.
    paramList.addAll(getInitParameterAsList(paramsParam));
  }

  /**
   * Splits at the first '?' and then at the last '/'. "/a/b.jsp?x=1" gives ["/a", "b.jsp", "x=1"].
   * "/a/" keeps path "/a/" with a null file, and a URL without '?' has a null query.
   */
  static String[] getPathFileAndQuery(final String url) {
    String query = null;
    String file;
    String path;

    int qIndex = url.indexOf('?');
    if (qIndex != -1) {
      query = url.substring(qIndex + 1);
      path = url.substring(0, qIndex);
    }
    else {
      path = url;
    }
    int slashIndex = path.lastIndexOf(PARAM_SEPARATOR);
    if (slashIndex == -1 || slashIndex >= path.length() - 1) {
      file = null;
    }
    else {
      file = path.substring(slashIndex + 1);
      path = path.substring(0, slashIndex);
    }

    return new String[] { path, file, query };
  }

  /**
   * Settings shared by encoder and decoder, filled either from filter init parameters or directly
   * through the package constructor.
   */
  static class RewriteConfig {
    enum InsertionMode {BEGIN, END}

    private final String rewriteFlag;
    private final String rewriteFlagEnd;
    private final String rewriteFileExtension;
    private final String paramValueSeparator;
    private final InsertionMode insertionMode;
    /**
     * Not final and set only by the init-parameter constructor; the other constructor leaves it
     * false.
     */
    private boolean rewriteInResponse;
    private final List<String> paramsToEncode = new ArrayList<String>();
    private final List<String> paramsToIgnore = new ArrayList<String>();
    /**
     * Entries ending in "*" are moved from pagesToExclude into pathesToExclude as path prefixes.
     */
    private final List<String> pagesToExclude = new ArrayList<String>(4);
    private final List<String> pathesToExclude = new ArrayList<String>(2);
    private final boolean replaceInIncludes;

    private RewriteConfig(FilterConfig filterConfig) {
      initParamList(filterConfig, "include-parameters", paramsToEncode);
      initParamList(filterConfig, "exclude-parameters", paramsToIgnore);

      this.rewriteFlag = getPathPart(filterConfig, "start-flag", PARAM_SEPARATOR + "-" + PARAM_SEPARATOR);
      this.rewriteFlagEnd = getPathPart(filterConfig, "end-flag", PARAM_SEPARATOR + "-" + PARAM_SEPARATOR);
      this.rewriteFileExtension = getFileExtension(filterConfig, ".rw");
      this.paramValueSeparator = Strings.toString(filterConfig.getInitParameter("param-value-separator"), "|");
      String modeStr = filterConfig.getInitParameter("insertion-mode");
      // An unknown mode name makes valueOf throw IllegalArgumentException, which fails init. A
      // missing one means BEGIN here, unlike the other constructor.
      this.insertionMode = modeStr == null ? InsertionMode.BEGIN : InsertionMode.valueOf(modeStr.toUpperCase());

      rewriteInResponse = "true".equalsIgnoreCase(filterConfig.getInitParameter("rewrite-in-response"));

      initParamList(filterConfig, "exclude-pages", pagesToExclude);

      for (String page : pagesToExclude) {
        if (page.startsWith(PARAM_SEPARATOR + "") && page.endsWith("*")) {
          pathesToExclude.add(page.substring(0, page.length() - 1));
        }
      }

      for (String path : pathesToExclude) {
        pagesToExclude.remove(path + "*");
      }

      String riiStr = Strings.toString(filterConfig.getInitParameter("replace-in-includes"));
      replaceInIncludes = "true".equalsIgnoreCase(riiStr);
    }

    /**
     * A null mode falls back to END. The parameter lists start empty, and replaceInIncludes and
     * rewriteInResponse stay false.
     */
    RewriteConfig(String rewriteFlag, String rewriteFlagEnd, String rewriteFileExtension, String paramValueSeparator, final InsertionMode insertionMode) {
      this.rewriteFlag = Strings.assureSuffix(Strings.assurePrefix(PARAM_SEPARATOR + "", rewriteFlag), PARAM_SEPARATOR + "");
      this.rewriteFlagEnd = Strings.assureSuffix(Strings.assurePrefix(PARAM_SEPARATOR + "", rewriteFlagEnd), PARAM_SEPARATOR + "");
      this.rewriteFileExtension = Strings.assurePrefix(".", rewriteFileExtension);
      this.paramValueSeparator = Strings.toString(paramValueSeparator, "|");
      String insertionModeStr = Strings.toString(insertionMode, "END").toUpperCase();
      this.insertionMode = InsertionMode.valueOf(insertionModeStr);
      replaceInIncludes = false;
    }

    public final String getRewriteFlag() {
      return rewriteFlag;
    }

    public final String getRewriteFlagEnd() {
      return rewriteFlagEnd;
    }

    public final String getRewriteFileExtension() {
      return rewriteFileExtension;
    }

    public String getParamValueSeparator() {
      return paramValueSeparator;
    }

    public InsertionMode getInsertionMode() {
      return insertionMode;
    }

    void addParamToEncode(String paramName) {
      paramsToEncode.add(paramName);
    }

    void addParamToIgnore(String paramName) {
      paramsToIgnore.add(paramName);
    }

    RewriteConfig addPageToExclude(String pagePath) {
      pagesToExclude.add(pagePath);
      return this;
    }

    boolean isEncodeParam(String paramName) {
      // The ignore list wins, and an empty include list means every name is encoded. With include
      // [] and ignore ["sid"], "sid" gives false and "page" gives true.
      return !paramsToIgnore.contains(paramName) && (paramsToEncode.size() == 0 || paramsToEncode.contains(paramName));
    }

    /**
     * In BEGIN mode every "/servlet/" path is excluded. Entries starting with '/' must equal the
     * path, others match as suffixes (".css" matches "/x/a.css"), and wildcard prefixes match by
     * startsWith.
     */
    boolean isExcludedPage(String servletPath) {
      if (insertionMode == InsertionMode.BEGIN && servletPath.startsWith("/servlet/")) {
        return true;
      }
      for (String exclude : pagesToExclude) {
        if (exclude.charAt(0) == '/') {
          if (exclude.equals(servletPath)) {
            return true;
          }
        }
        else {
          if (servletPath.endsWith(exclude)) {
            return true;
          }
        }
      }

      for (String excludePath : pathesToExclude) {
        if (servletPath.startsWith(excludePath)) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * An inner class because it reads the enclosing filter's decoder and config.
   */
  private class RewriteRequest extends HttpServletRequestWrapper {

    private final Map<String, String[]> paramMap;
    private final String requestUri;
    private final String queryString;
    private final String servletPath;

    private final HttpServletRequest sourceRequest;

    private RewriteRequest(HttpServletRequest request) {
      super(request);
      sourceRequest = request;
      // A mutable copy lets the decoder add parameters taken from the path; it is frozen right
      // after decoding.
      Map<String, String[]> paramMap = new HashMap<String, String[]>(request.getParameterMap());

      String oriServletPath = request.getServletPath();
      String oriQueryString = request.getQueryString();

      if (logger.isDebugEnabled()) {
        logger.debug("ori url: " + oriServletPath + " ? " + oriQueryString);
      }

      // The decoder gets the servlet path with "?" and the query appended only when a query
      // exists.
      String decodedUrl = decoder.decode(oriServletPath + (oriQueryString != null ? "?" + oriQueryString : ""), paramMap);
      this.paramMap = Collections.unmodifiableMap(paramMap);

      if (logger.isDebugEnabled()) {
        logger.debug("decoded url: " + decodedUrl);
      }

      String contextPath = request.getContextPath();
      int qIndex = decodedUrl.indexOf('?');
      if (qIndex != -1) {
        servletPath = decodedUrl.substring(0, qIndex);
        queryString = decodedUrl.substring(qIndex + 1);
      }
      else {
        servletPath = decodedUrl;
        queryString = null;
      }
      // The decoded servlet path replaces the original one behind the unchanged context path.
      requestUri = contextPath + servletPath;

      if (logger.isDebugEnabled()) {
        logger.debug("request uri: " + requestUri);
        logger.debug("query string: " + queryString);
        logger.debug("servlet path: " + servletPath);
      }
    }

    public String getRequestURI() {
      // After the wrapped request has been swapped through setRequest, as containers may do during
      // dispatch, the inner request answers unless replace-in-includes is true.
      if (config.replaceInIncludes || getRequest() == sourceRequest) {
        return requestUri;
      }
      return ((HttpServletRequest) getRequest()).getRequestURI();
    }

    public StringBuffer getRequestURL() {
      if (config.replaceInIncludes || getRequest() == sourceRequest) {

        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        int port = getServerPort();
        if (port < 0) {
          port = 80;
        }
        url.append(scheme);
        url.append("://");
        url.append(getServerName());
        if ((scheme.equals("http") && (port != 80)) || (scheme.equals("https") && (port != 443))) {
          url.append(':');
          url.append(port);
        }
        url.append(getRequestURI());

        return url;
      }
      return ((HttpServletRequest) getRequest()).getRequestURL();
    }

    /**
     * The decoded query is returned even after the wrapped request has been swapped.
     */
    public String getQueryString() {
      return queryString;
    }

    public Map getParameterMap() {
      return paramMap;
    }

    public Enumeration getParameterNames() {
      return Collections.enumeration(getParameterMap().keySet());
    }

    public String getParameter(String name) {
      String[] values = getParameterValues(name);
      if (values != null) {
        if (values.length == 0) {
          // A present but empty value array reads as an empty string, not null.
          return "";
        }
        return values[0];
      }
      return null;
    }

    public String[] getParameterValues(String name) {
      Object value = getParameterMap().get(name);
      // Also accepts plain String values in the map, wrapping them in a one-element array.
      if (value instanceof String[]) {
        return (String[]) value;
      }
      if (value != null) {
        return new String[]{(String) value};
      }
      return null;
    }

    public String getServletPath() {
      if (config.replaceInIncludes || getRequest() == sourceRequest) {
        return servletPath;
      }
      return ((HttpServletRequest) getRequest()).getServletPath();
    }
  }

  /**
   * All text written to the response passes through a UrlRewriteWriter built from the filter's
   * encoder.
   */
  private static class RewriteResponse extends RewritingResponseWrapper {
    private boolean isRedirect = false;
    private final URL requestUrl;
    private final String requestContextPath;
    private final UrlRewriteFilter filter;

    public RewriteResponse(HttpServletResponse response, String contextPath, URL reqUrl, UrlRewriteFilter filter) throws IOException {
      super(response, new UrlRewriteWriter(filter.encoder, reqUrl, contextPath));
      requestUrl = reqUrl;
      this.filter = filter;
      requestContextPath = contextPath;
    }

    @Override
    public void setContentType(String contentType) {
      super.setContentType(contentType);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
      // The redirect target is encoded relative to the request URL and context path before the
      // container sees it.
      location = filter.encoder.encodeLocation(location, requestUrl, requestContextPath);
      super.sendRedirect(location);
    }

    public void setHeader(String key, String value) {
      // Only effective after setStatus(302); a Location header set before that call, or with
      // another status, stays unencoded. On a malformed URL the error is logged and the raw value
      // is set.
      if (isRedirect && "Location".equals(key)) {
        try {
          value = filter.encoder.encodeLocation(value, requestUrl, requestContextPath);
        }
        catch (MalformedURLException e) {
          logger.error(e.getMessage(), e);
        }
      }

      super.setHeader(key, value);
    }

    public void setStatus(int status) {
      super.setStatus(status);
      if (status == HttpServletResponse.SC_FOUND) {
        isRedirect = true;
      }
    }
  }

  /**
   * Streams output while holding back text from a '<' until that element's '>' arrives, so href
   * values split across write calls are still rewritten.
   */
  public static class UrlRewriteWriter extends RewritingWriter {

    private final URL baseUrl;
    private final UrlRewriteEncoder encoder;
    private final String requestContextPath;

    /**
     * State kept between write calls: pending text, the index of its current '<', and the pattern
     * matched for that element.
     */
    private String currentText = null;
    private int elemStart;
    private Pattern currentPattern;
    /**
     * Must be declared before patterns: field initializers run in order, and a later "= 0" would
     * reset the length set by the Pattern constructor.
     */
    private int maxElementNameLength = 0;

    private class Pattern {
      String elementName;
      String open;
      String close;

      private Pattern(String element, String open, String close) {
        this.elementName = element;
        this.open = open;
        this.close = close;
        if (elementName.length() > maxElementNameLength) {
          maxElementNameLength = elementName.length();
        }
      }
    }

    /**
     * Only double-quoted href attributes of lowercase "a" elements are matched.
     */
    private List<Pattern> patterns = Arrays.asList(new Pattern("a", "href=\"", "\""));

    public UrlRewriteWriter(UrlRewriteEncoder encoder, URL baseUrl, String contextPath) {
      this.encoder = encoder;
      this.baseUrl = baseUrl;
      requestContextPath = contextPath;
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
      String newText = new String(cbuf, off, len);
      if (currentText == null) {
        elemStart = newText.indexOf('<');
        if (elemStart < 0) {
          // A first chunk with no '<' is passed straight through without buffering.
          writeToOutput(cbuf, off, len);
          return;
        }
        currentText = newText;
      }
      else {
        currentText += newText;
      }

      // wait for more text until the element name and the following character are available
      while (elemStart > -1 && elemStart + maxElementNameLength + 1 < currentText.length()) {
        if (currentPattern == null) {
          currentPattern = getCurrentPattern(elemStart);
        }
        if (currentPattern != null) {
          int elemEnd = currentText.indexOf('>', elemStart);
          if (elemEnd < 0) {
            break;
          }
          // The attribute must open and close before the element's '>'; otherwise the element is
          // left as it is.
          int attrStart = currentText.indexOf(currentPattern.open, elemStart);
          if (attrStart >= 0 && attrStart < elemEnd) {
            attrStart += currentPattern.open.length();
            int attrEnd = currentText.indexOf(currentPattern.close, attrStart);
            if (attrEnd >= 0 && attrEnd < elemEnd) {
              String rewriteText = currentText.substring(attrStart, attrEnd);
              // Writes everything through the opening quote and then the encoded value; the
              // closing quote onward stays buffered. For the buffer `<a href="x">`, output is `<a
              // href="` plus the encoded "x", and the buffer becomes `">` with elemStart 1 at the
              // '>'.
              writeToOutput(currentText.substring(0, attrStart));
              writeToOutput(encoder.encodeLocation(rewriteText, baseUrl, requestContextPath));
              currentPattern = null;
              currentText = currentText.substring(attrEnd);
              elemStart = elemEnd - attrEnd;
            }
            else {
              currentPattern = null;
            }
          }
          else {
            currentPattern = null;
          }
        }
        // Also runs after a failed or finished match, moving on to the next '<'; a break on a
        // missing '>' keeps elemStart on the open element.
        elemStart = currentText.indexOf('<', elemStart + 1);
      }

      if (elemStart < 0) {
        writeToOutput(currentText);
        currentText = null;
      }
      else {
        // Text before the pending '<' is released, and the remainder is kept with elemStart reset
        // to 0.
        writeToOutput(currentText.substring(0, elemStart));
        currentText = currentText.substring(elemStart);
        elemStart = 0;
      }
    }

    private Pattern getCurrentPattern(int elemStart) {
      // The name must be followed by whitespace, so "<a>" and "<abbr" do not match. The write loop
      // guarantees that this character exists.
      elemStart++;
      for (Pattern pattern : patterns) {
        if (currentText.startsWith(pattern.elementName, elemStart)) {
          if (Character.isWhitespace(currentText.charAt(elemStart + pattern.elementName.length()))) {
            return pattern;
          }
        }
      }
      return null;
    }

    public void flush() throws IOException {
      // An unfinished element is written as it is, unrewritten, and the match state is cleared.
      if (currentText != null) {
        writeToOutput(currentText);
        currentText = null;
        currentPattern = null;
      }
      super.flush();
    }
  }
}
