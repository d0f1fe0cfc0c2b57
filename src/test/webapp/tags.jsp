<%@ taglib prefix="imx" uri="http://obvetec.de/j2ee/taglib" %>
<imx:disableCaching mustRevalidate="true"/>
<imx:addRequestInclude url="/style.css" browser="IE7"/>
<imx:addRequestInclude url="/style.css" browser="IE7"/>
<imx:addRequestInclude url="util/loader.js" type="resource" resourceAsPath="true"/>
<imx:sizeOf value="${paramValues.v}" var="count" scope="request"/>
count=${requestScope.count}
<imx:printRequestIncludes/>
<imx:printRequestIncludes/>
<% if (request.getParameter("map") != null) { %><imx:sizeOf value="${param}"/><% } %>
