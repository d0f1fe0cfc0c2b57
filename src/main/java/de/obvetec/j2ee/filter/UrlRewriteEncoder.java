/*
 * Rewrites links so that selected query parameters move into the path between the rewrite start
 * and end flags, with a marker extension added to the file name; this is the form
 * UrlRewriteDecoder reads back. encodeLocation resolves path-only, absolute and relative links,
 * leaves other hosts and other protocols alone, and passes paths to encodeFullPath. encodeFullPath
 * splits off the fragment and hands the rest to doEncodeFullPath. There the query is split:
 * parameters chosen by config.isEncodeParam go into the flagged path section, and the rest stay as
 * a trailing query. encodeWithParams builds the same form from name/value pairs.
 */
package de.obvetec.j2ee.filter;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class UrlRewriteEncoder {
  private static final ErrorLogger logger = ErrorLogger.getLogger(UrlRewriteEncoder.class);

  private final UrlRewriteFilter.RewriteConfig config;

  UrlRewriteEncoder(UrlRewriteFilter.RewriteConfig config) {
    this.config = config;
  }

  String encodeLocation(String location, URL baseUrl, String contextPath) throws MalformedURLException {
    // A path-only location is encoded as it is; anything else is first tried as an absolute URL.
    if (location.startsWith("/")) {
      // Nur Pfad
      return encodeFullPath(location, contextPath);
    }
    else {
      // Evtl. vollständige URL
      try {
        // Bsp.
        // baseUrl: http://localhost:8080/ctx/article/24441
        // Absolut: http://localhost:8080/ctx/artikel/24441
        // Relativ: 0,24441,0!/artikel/24441
        URL fullUrl = new URL(location);

        // Only for local URL
        if (!Strings.equals(fullUrl.getHost(), baseUrl.getHost())) {
          return location;
        }

        // "/ctx/artikel/24441" -> "/ctx/0,24441,0!/artikel/24441"
        // (anschließend wieder "http://localhost:8080" voranbauen)
        String encodedPath = encodeFullPath(fullUrl.getFile(), contextPath);
        URL resultURL = new URL(fullUrl, encodedPath);
        return resultURL.toString();
      }
      catch (MalformedURLException mue) {
        // Ist es kein voll-qualifizierter Link, versuchen wir es jetzt mit einem
        // relativen zum Pfad der aktuellen "baseUrl".

        // At least something like "mailto:..." is no path-link but
        // could be accepted as existing protocol...
        if (hasProtocol(location)) {
          return location;
        }

        // Anything else is resolved against baseUrl, and only the encoded path is returned,
        // without protocol or host.
        URL fullUrl = new URL(baseUrl, location);
        return encodeFullPath(fullUrl.getFile(), contextPath);
      }
    }
  }

  private boolean hasProtocol(String location) {
    // "mailto:x" gives true; "1a:" and "page.html" give false, as does a string made only of
    // letters.
    for (int i = 0; i < location.length(); i++) {
      // As soon as we find a character that is not any letter...
      if (!Character.isLetter(location.charAt(i))) {
        // Is it a colon ':' and was there at least one letter...
        return i > 0 && location.charAt(i) == ':';
      }
    }

    return false;
  }

  String encodeFullPath(String fullPath, String contextPath) {
    String[] parts = Strings.splitAtLast(fullPath, '#');
    // As in decoding, a null first part means only parts[1] is encoded; otherwise parts[1] is
    // reattached after '#' unchanged.
    if (parts[0] == null) {
      return doEncodeFullPath(parts[1], contextPath);
    }

    return doEncodeFullPath(parts[0], contextPath) + '#' + parts[1];
  }

  /**
   * Kodiert die Parameter des Query-Strings in den Pfad.
   */
  String doEncodeFullPath(String fullPath, String contextPath) {
    int qIndex = fullPath.indexOf('?');
    // Nur, wenn WIRKLICH Inhalt ist
    if (qIndex != -1 && qIndex != fullPath.length() - 1) {

      // The context prefix is cut off before encoding and put back in front afterwards, but only
      // when it is non-blank and actually at the start.
      boolean startsWithContext = !Strings.isWhite(contextPath) && fullPath.startsWith(contextPath);
      int pathStart = startsWithContext ? contextPath.length() : 0;
      String servletPath = fullPath.substring(pathStart, qIndex);

      // The exclusion check sees the path without context and query. A path without file (a
      // directory) could not be decoded again, so it stays as it is.
      if (config.isExcludedPage(servletPath) || UrlRewriteFilter.getPathFileAndQuery(servletPath)[1] == null) {
        return fullPath;
      }

      StringBuilder newQuery = new StringBuilder();
      List<String> unchangedParameters = new ArrayList<>();

      // '?' PLUS '&'...
      String queryString = fullPath.substring(qIndex + 1);
      // HTML-kodierte '&amp;' als Trennzeichen '&' behandeln
      queryString = Strings.replace(queryString, "&amp;", "&");

      // A-> param1 A/param2 oder param2/param1
      int lastParamIndex = 0;
      int paramIndex;
      // A trailing '&' yields no empty parameter, while "&&" yields one with an empty name.
      while ((paramIndex = queryString.indexOf('&', lastParamIndex)) != -1) {
        appendParameter(newQuery, unchangedParameters, queryString, lastParamIndex, paramIndex);
        lastParamIndex = paramIndex + 1;

        if (lastParamIndex == queryString.length()) {
          // letzter Parameter "leer"
          break;
        }
      }

      if (lastParamIndex < queryString.length()) {
        appendParameter(newQuery, unchangedParameters, queryString, lastParamIndex, queryString.length());
      }

      // The order of these steps matters: the segments are wrapped by the flags, path and file
      // first, then the context goes in front, then the unchanged parameters go behind.
      addPathAndFile(newQuery, servletPath);
      if (startsWithContext) {
        newQuery.insert(0, contextPath);
      }

      appendUnchangedParameters(newQuery, unchangedParameters);

      return newQuery.toString();
    }
    else {
      return fullPath;
    }
  }

  /**
   * Encode a request from params directly.<br>
   * encodeWithParams(request.getRequestURI(), request.getContextPath(), params)
   */
  String encodeWithParams(String path, String contextPath, String... params) {
    // A null array returns the path unchanged, while an empty array still adds the flags and the
    // extension.
    if (params == null) {
      return path;
    }

    StringBuilder newQuery = new StringBuilder();
    List<String> unchangedParameters = new ArrayList<>();

    for (int i = 0; i < params.length; i++) {
      String paramName = params[i];
      String paramValue;
      // Arguments are read as name/value pairs, and an odd last name gets value "", so
      // ("a","1","b") gives a=1 and a bare b.
      if (i + 1 < params.length) {
        paramValue = params[i + 1];
        i++;
      }
      else {
        paramValue = "";
      }
      appendParameter(newQuery, unchangedParameters, paramName + "=" + paramValue, paramName, paramValue);
    }

    boolean startsWithContext = !Strings.isWhite(contextPath) && path.startsWith(contextPath);
    int pathStart = startsWithContext ? contextPath.length() : 0;
    addPathAndFile(newQuery, path.substring(pathStart));

    if (startsWithContext) {
      newQuery.insert(0, contextPath);
    }

    appendUnchangedParameters(newQuery, unchangedParameters);

    return newQuery.toString();
  }

  private static void appendUnchangedParameters(StringBuilder newQuery, List<String> unchangedParameters) {
    // The first kept parameter opens the query with '?', and the rest follow with '&' in their
    // original order.
    if (unchangedParameters.size() > 0) {
      for (int i = 0; i < unchangedParameters.size(); i++) {
        String parameter = unchangedParameters.get(i);
        if (i == 0) {
          newQuery.append('?');
        }
        else {
          newQuery.append('&');
        }

        newQuery.append(parameter);
      }
    }
  }

  private void addPathAndFile(StringBuilder newQuery, String servletPath) {
    final String[] pathAndFile = UrlRewriteFilter.getPathFileAndQuery(servletPath);
    String path = pathAndFile[0];
    String file = pathAndFile[1];

    if (logger.isDebugEnabled()) {
      logger.debug("");
      logger.debug("servletPath: " + servletPath);
      logger.debug("path: " + path);
      logger.debug("file: " + file);
      logger.debug("params: " + newQuery);
    }

    // Die Rewrite-Erweiterung vor die Dateierweiterung einfügen
    int dotIndex = file.lastIndexOf('.');
    if (dotIndex != -1) {
      file = file.substring(0, dotIndex) + config.getRewriteFileExtension() + file.substring(dotIndex);
    }
    else {
      file = file + config.getRewriteFileExtension();
    }

    // With path P, segments X, file F and the flags written as START and END, END mode gives P +
    // START + X + END + F. START mode gives START + X + END, then P without its leading '/', then
    // '/' + F when P is not empty.
    if (config.getInsertionMode() == UrlRewriteFilter.RewriteConfig.InsertionMode.END) {
      newQuery.insert(0, path + config.getRewriteFlag());
      newQuery.append(config.getRewriteFlagEnd());
      if (file != null) {
        newQuery.append(file);
      }
    }
    else {
      newQuery.insert(0, config.getRewriteFlag());
      newQuery.append(config.getRewriteFlagEnd());
      // Pfad ohne '/' vorn
      newQuery.append(Strings.removePrefix("/", path));
      if (file != null) {
        if (path.length() > 0) {
          newQuery.append('/');
        }
        newQuery.append(file);
      }
    }
  }

  private void appendParameter(
      StringBuilder newQuery,
      List<String> unchangedParameters,
      String queryString,
      int lastParamIndex,
      int paramIndex) {
    String param = queryString.substring(lastParamIndex, paramIndex);
    if (logger.isDebugEnabled()) {
      logger.debug("param: " + param);
    }

    // A parameter without '=' gets value "" and is encoded as the bare name.
    int eqIndex = param.indexOf('=');
    String paramName;
    String paramValue;
    if (eqIndex == -1) {
      paramName = param;
      paramValue = "";
    }
    else {
      paramName = param.substring(0, eqIndex);
      paramValue = param.substring(eqIndex + 1);
    }

    appendParameter(newQuery, unchangedParameters, param, paramName, paramValue);
  }

  private void appendParameter(
      StringBuilder newQuery,
      List<String> unchangedParameters,
      String param,
      String paramName,
      String paramValue) {
    // ("Nacela & Nero" => "Nacela+%26+Nero")
    if (config.isEncodeParam(paramName)) {
      // Encoded segments are joined with '/', which is why a '/' inside a value is masked first.
      if (newQuery.length() > 0) {
        newQuery.append('/');
      }
      try {
        // '/' maskieren, damit es nicht als Parametertrenner gilt
        paramValue = Strings.replace(paramValue, "/", "%2F");

        // URLEncoder also encodes the '%' of the mask, so "a/b" becomes "a%252Fb". One path
        // decoding plus the decoder's own URLDecoder call turn it back into "a/b".
        paramValue = URLEncoder.encode(paramValue, "ISO-8859-1");
      }
      catch (UnsupportedEncodingException e) {
        // Log and continue...
        logger.warn(e.getMessage());
      }

      newQuery.append(encodeParam(paramName, paramValue));
    }
    else {
      // Parameters not selected for encoding keep their original text unchanged.
      unchangedParameters.add(param);
    }
  }

  private String encodeParam(String paramName, String paramValue) {
    // An empty value yields only the name, which the decoder reads back with value "".
    if (Strings.isEmpty(paramValue)) {
      return paramName;
    }

    return paramName + config.getParamValueSeparator() + paramValue;
  }

}
