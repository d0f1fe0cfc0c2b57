<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, de.obvetec.j2ee.AsyncContentLoader, de.obvetec.j2ee.JspTools" %>
<%@ taglib prefix="imx" uri="http://obvetec.de/j2ee/taglib" %>
<imx:disableCaching noStore="true"/>
<imx:addRequestInclude url="prototype" type="resource"/>
<imx:addRequestInclude url="util/loader.js" type="resource"/>
<!DOCTYPE html>
<html>
<head>
<title>obvetec web library example</title>
<imx:printRequestIncludes/>
</head>
<body>
<h1>Async content</h1>
<%= AsyncContentLoader.getContentAsync(new AsyncContentLoader.Loader() {
	public String getContent() {
		return "<b>loaded on request</b>";
	}
}, request, AsyncContentLoader.Mode.ON_REQUEST) %>
<%= AsyncContentLoader.getContentAsync(new AsyncContentLoader.Loader() {
	public String getContent() {
		return "<b>loaded in parallel</b>";
	}
}, request, AsyncContentLoader.Mode.PARALLEL) %>

<h1>Rewritten link</h1>
<p><a href="index.jsp?city=New+York&amp;page=2">index.jsp?city=New+York&amp;page=2</a></p>

<h1>Request parameters (<imx:sizeOf value="${pageContext.request.parameterMap.keySet()}"/>)</h1>
<ul>
<% for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) { %>
<li><%= JspTools.htmlEncode(parameter.getKey()) %> = <%= JspTools.htmlEncode(String.join(", ", parameter.getValue())) %></li>
<% } %>
</ul>
</body>
</html>
