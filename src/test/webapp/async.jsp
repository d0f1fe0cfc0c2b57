<%@ page contentType="text/html; charset=UTF-8" import="java.io.*, de.obvetec.j2ee.AsyncContentLoader, de.obvetec.j2ee.filter.ResourceFilter, de.obvetec.util.xml.XHTMLStringWriter" %><%
AsyncContentLoader.registerRequiredIncludes(request);
XHTMLStringWriter xhtml = XHTMLStringWriter.createInstance("UTF-8", true);
AsyncContentLoader.writeContentAsync(xhtml, new AsyncContentLoader.WriterLoader() {
	protected void getContent(Writer out) throws IOException {
		out.write("queued \"text\"");
	}
}, request, AsyncContentLoader.Mode.QUEUE, "extra");
xhtml.close();
%><%= ResourceFilter.getAllRequestIncludes(request) %><%= xhtml %>
<%= AsyncContentLoader.getContentAsync("span", new AsyncContentLoader.WriterLoader() {
	protected void getContent(Writer out) throws IOException {
		out.write("written on request");
	}
}, request, AsyncContentLoader.Mode.ON_REQUEST) %>
