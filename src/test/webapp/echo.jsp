<%@ page contentType="text/html; charset=UTF-8" session="false" import="java.util.*, de.obvetec.j2ee.filter.UrlRewriteFilter" %><%
if (request.getParameter("redirect") != null) {
	response.sendRedirect(request.getContextPath() + "/echo.jsp?to=" + request.getParameter("redirect"));
	return;
}
%>path=<%= request.getServletPath() %> query=<%= request.getQueryString() %> encoding=<%= request.getCharacterEncoding() %>
<% for (String name : new TreeSet<String>(request.getParameterMap().keySet())) { %><%= name %>=<%= Arrays.toString(request.getParameterValues(name)) %>
<% } %><a href="echo.jsp?a=1&amp;b=x+y">link</a> <a href="plain.jsp?a=1">plain</a> <a href="./?x=2">dir</a>
helper=<%= UrlRewriteFilter.rewrite(request.getContextPath() + "/echo.jsp", request, "p", "v w") %>
