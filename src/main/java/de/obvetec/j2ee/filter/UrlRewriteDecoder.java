/*
 * Turns a rewritten URL back into its plain form: parameters encoded between the rewrite start and
 * end flags in the path move into the query, and the rewrite extension is removed from the file
 * name. decode finds both flags and splits the URL into path, file and query. If the extension
 * marker is missing, it only cuts out the flagged section; otherwise it parses the '/'-separated
 * segments of name, separator and value. Each decoded value is also added to the caller's
 * parameter map, after any values taken from the original query.
 */
package de.obvetec.j2ee.filter;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

class UrlRewriteDecoder {
  private static final ErrorLogger logger = ErrorLogger.getLogger(UrlRewriteDecoder.class);

  private final UrlRewriteFilter.RewriteConfig config;

  UrlRewriteDecoder(UrlRewriteFilter.RewriteConfig config) {
    this.config = config;
  }

  /**
   * Beispiel Datei Rewrite Start Ende Param START
   * /ctx/USED_TO_BE_A_DIR!0!article/0,12345,0/ORIGINAL_FILE_NAME.ORIGINAL_EXT
   * /ctx/USED_TO_BE_A_DIR/ORIGINAL_FILE_NAME.ORIGINAL_EXT?ORIGINAL_PARAMS
   * /ctx/0,12345,0!/USED_TO_BE_A_DIR!0!article/ORIGINAL_FILE_NAME.ORIGINAL_EXT?ORIGINAL_PARAMS
   * /ctx/0,12345,0!/ORIGINAL_FILE_NAME.ORIGINAL_EXT?ORIGINAL_PARAMS
   * /ctx/0,12345,0/USED_TO_BE_A_DIR!0!article/ORIGINAL_FILE_NAME.ORIGINAL_EXT?ORIGINAL_PARAMS
   */
  String decode(String url, Map<String, String[]> paramMap) {
    // A URL without the start flag comes back unchanged, so ordinary links pass through decode
    // untouched.
    int rewriteStart = url.indexOf(config.getRewriteFlag());
    if (rewriteStart == -1) {
      if (logger.isDebugEnabled()) {
        logger.debug("No rewrite start flag found: " + url + ", required flag: " + config.getRewriteFlag());
      }
      return url;
    }

    String[] pathAndFile = UrlRewriteFilter.getPathFileAndQuery(url);
    String path = Strings.assureSuffix(pathAndFile[0], "/");
    String file = pathAndFile[1];
    String query = pathAndFile[2];

    // The end flag is searched only after the start flag. An end flag at or beyond the length of
    // the path part, for example inside the file name or the query, leaves the URL unchanged.
    int rewriteEnd = url.indexOf(config.getRewriteFlagEnd(), rewriteStart + config.getRewriteFlag().length());
    if (rewriteEnd == -1 || rewriteEnd >= path.length()) {
      if (logger.isDebugEnabled()) {
        logger.debug("No rewrite end flag found: " + url + ", required flag: " + config.getRewriteFlagEnd());
      }
      return url;
    }

    boolean isRewrite = false;
    if (file != null) {
      // The rewrite extension marks a rewritten file: "page" + extension + ".html" becomes
      // "page.html" again. Only the first occurrence is removed.
      int extIndex = file.indexOf(config.getRewriteFileExtension());
      if (extIndex != -1) {
        file = file.substring(0, extIndex) + file.substring(extIndex + config.getRewriteFileExtension().length());
        isRewrite = true;
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("path: " + path);
      logger.debug("file: " + file);
      logger.debug("query: " + query);
    }

    // Without the marker, the flagged section is cut out and the two pieces are joined with one
    // '/'. With the flags written as START and END, "/ctx/START...ENDdir/file.html" becomes
    // "/ctx/dir/file.html", and the query stays as it is.
    if (!isRewrite) {
      if (logger.isDebugEnabled()) {
        logger.debug("Will not rewrite sub request. Removing rewritten parameters from url: " + url);
      }

      // BSP. 1 rewriteStart/End, BSP. 2 path 'vor' rewrite
      return Strings.assureSuffix(url.substring(0, rewriteStart), "/")
          + url.substring(rewriteEnd + config.getRewriteFlagEnd().length());
    }

    StringBuilder parameters = new StringBuilder();

    // Den String ("0,12345,0!") zwischen den Flags dekodieren (Bevor
    // "/USED_TO_BE_A_DIR!0!article")
    String paramsPart = path.substring(rewriteStart + config.getRewriteFlag().length(), rewriteEnd);
    if (logger.isDebugEnabled()) {
      logger.debug("decoded parameters path: " + paramsPart);
    }
    // Segments are split at '/', so with separator S, "aS1/b" gives "aS1" and "b"; a trailing '/'
    // adds no segment at the end.
    if (paramsPart.length() > 0) {
      int lastParamIndex = 0;
      int paramIndex;
      while ((paramIndex = paramsPart.indexOf('/', lastParamIndex)) != -1) {
        String param = paramsPart.substring(lastParamIndex, paramIndex);
        if (logger.isDebugEnabled()) {
          logger.debug("param: " + param);
        }
        appendDecodedParameter(parameters, param, paramMap);
        lastParamIndex = paramIndex + 1;
      }

      if (lastParamIndex < paramsPart.length()) {
        String param = paramsPart.substring(lastParamIndex);
        if (logger.isDebugEnabled()) {
          logger.debug("param: " + param);
        }
        appendDecodedParameter(parameters, param, paramMap);
      }
    }
    
    String realPath;
    // When the end flag closes the path, the real path is everything before the start flag.
    // Otherwise the remainder after the end flag, minus its trailing '/', is joined on with '/'.
    if (path.length() == rewriteEnd + config.getRewriteFlagEnd().length()) {
      logger.debug("no path after rewrite params");
      realPath = path.substring(0, rewriteStart);
    }
    else {
      logger.debug("path after rewrite params");
      // Neuer Pfad, der '/USED_TO_BE_A_DIR/ORIGINAL_FILE_NAME.ORIGINAL_EXT' zurückgibt
      realPath = path.substring(0, rewriteStart) + "/"
          + Strings.removeSuffix(path.substring(rewriteEnd + config.getRewriteFlagEnd().length()), "/");
    }

    // Parameter
    if (parameters.length() > 0) {
      // The decoded segments form the front of the query and the original query follows after '&';
      // segment a with value 1 plus query "x=2" gives "?a=1&x=2".
      parameters.insert(0, '?');
    }
    if (query != null) {
      if (parameters.length() > 0) {
        parameters.append('&');
      }
      else {
        parameters.append('?');
      }
      parameters.append(query);
    }
    // The result is the real path, '/', the file without the rewrite extension, then the combined
    // query.
    parameters.insert(0, realPath + '/' + file);

    return parameters.toString();
  }

  String decodeFullUrl(String fullPath) {
    String[] parts = Strings.splitAtLast(fullPath, '#');
    // When the split leaves the first part null, only parts[1] is decoded. Otherwise parts[0] is
    // decoded and parts[1] is reattached after '#' unchanged.
    if (parts[0] == null) {
      return doDecodeFullPath(parts[1]);
    }

    return doDecodeFullPath(parts[0]) + '#' + parts[1];
  }

  String doDecodeFullPath(String url) {
    Map<String, String[]> paramMap = new HashMap<>();

    int qIndex = url.indexOf('?');
    // Nur, wenn WIRKLICH Inhalt ist
    if (qIndex != -1 && qIndex != url.length() - 1) {
      String queryString = url.substring(qIndex + 1);
      // The map is filled from the query before decode adds the path parameters, so query values
      // come first in each array.
      addParametersFromQueryString(paramMap, queryString);
    }

    return decode(url, paramMap);
  }

  /**
   * Parameter aus dem Query-String in die Map übernehmen.
   */
  private void addParametersFromQueryString(Map<String, String[]> paramMap, String queryString) {
    // Pieces between '&' become entries, and a piece without '=' maps to "". A trailing '&' ends
    // the loop without an empty entry, so "a=1&&b&" gives a→["1"], ""→[""] and b→[""].
    int lastParamIndex = 0;
    int paramIndex;
    while ((paramIndex = queryString.indexOf('&', lastParamIndex)) != -1) {
      addParameterToMap(paramMap, queryString, lastParamIndex, paramIndex);
      lastParamIndex = paramIndex + 1;
      if (lastParamIndex == queryString.length()) {
        // letzter Parameter "leer"
        break;
      }
    }

    if (lastParamIndex < queryString.length()) {
      addParameterToMap(paramMap, queryString, lastParamIndex, queryString.length());
    }
  }

  private void addParameterToMap(Map<String, String[]> paramMap, String queryString, int paramStart, int paramEnd) {
    String param = queryString.substring(paramStart, paramEnd);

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

    // put replaces, so a repeated name keeps only its last value ("a=1&a=2" gives a→["2"]); values
    // are not URL-decoded here.
    paramMap.put(paramName, new String[] {paramValue});
  }

  private void appendDecodedParameter(StringBuilder newQuery, String param, Map<String, String[]> paramMap) {
    // The segment is split at the first separator. A segment without one is a bare name: it goes
    // into the query alone and into the map with value "".
    int index = param.indexOf(config.getParamValueSeparator());

    String paramName;
    String paramValue;
    if (index != -1) {
      paramName = param.substring(0, index);
      // The container has decoded the path once, so the segment holds the value as it stood in
      // the original query; it goes into the query as is and, fully decoded, into paramMap.
      paramValue = decodeParamValue(param.substring(index + 1));
      try {
        // Den Parameterwert URL-dekodieren
        paramValue = URLDecoder.decode(paramValue, "ISO-8859-1");
      }
      catch (UnsupportedEncodingException e) {
        // Log and continue...
        logger.warn(e.getMessage());
      }
    }
    else {
      paramName = param;
      paramValue = null;
    }

    if (newQuery.length() > 0) {
      newQuery.append('&');
    }
    newQuery.append(paramName);
    if (paramValue != null) {
      // With separator S, segment "aSx+y" puts "a=x+y" into the query and "x y" into the map.
      newQuery.append('=').append(param.substring(index + 1));
    }
    else {
      paramValue = "";
    }

    putParameter(paramMap, paramName, paramValue);
  }

  /**
   * Wandelt '+' in ' ' um.
   */
  private static String decodeParamValue(String paramValue) {
    // Returns the input itself when there is no '+'; "a+b+" becomes "a b ".
    if (paramValue.contains("+")) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < paramValue.length(); i++) {
        char c = paramValue.charAt(i);
        if (c == '+') {
          sb.append(' ');
        }
        else {
          sb.append(c);
        }
      }

      return sb.toString();
    }

    return paramValue;
  }

  private static void putParameter(Map<String, String[]> paramMap, String paramName, String paramValue) {
    // An existing array is copied into one that is one element longer, so a→["1"] plus "2" gives
    // ["1","2"]; a key mapped to null gets a fresh one-element array.
    if (paramMap.containsKey(paramName)) {
      Object oldValue = paramMap.get(paramName);

      String[] newValues;
      if (oldValue instanceof String[]) {
        String[] oldValues = (String[]) oldValue;
        newValues = new String[oldValues.length + 1];
        System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
        newValues[newValues.length - 1] = paramValue;
      }
      else if (oldValue != null) {
        newValues = new String[] {(String) oldValue, paramValue};
      }
      else {
        newValues = new String[] {paramValue};
      }
      paramMap.put(paramName, newValues);
    }
    else {
      paramMap.put(paramName, new String[] {paramValue});
    }
  }

}
