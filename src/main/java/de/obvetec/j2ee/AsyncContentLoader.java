package de.obvetec.j2ee;

import de.obvetec.util.IntHashMap;
import de.obvetec.util.InterruptableWaitLoopThread;
import de.obvetec.util.Strings;
import de.obvetec.util.UniqueRandomGenerator;
import de.obvetec.util.io.StringBuilderWriter;
import de.obvetec.util.io.WritingString;
import de.obvetec.util.json.JSONObject;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * Mit dieser Klasse kann asynchron Content geladen werden.
 * Der Content kann dann als JSON zurück geliefert werden. 
 * Basiert auf {@link de.obvetec.j2ee.filter.ActionFilter}
 */
public class AsyncContentLoader {

	/**
	 * The client sends the element id back under this request parameter, e.g. "imx_ci_17_3".
	 */
	private static final String PARAM_CONTENT_ID = "id";
	/**
	 * Shared by all requests. A request id goes back to the generator only in removeContainer, and
	 * only when that call removed the container.
	 */
	private static final UniqueRandomGenerator randomReqId = new UniqueRandomGenerator();
	/**
	 * Maps request id to the loaders of that page request. Every access is synchronized on this
	 * map.
	 */
	private final IntHashMap<LoaderContainer> requestContainer = new IntHashMap<LoaderContainer>();
	private final InterruptableWaitLoopThread checkUnloadedThread;
	private static final String PREFIX_CONTENT_ID = "imx_ci_";
	private static final String CLASS_ASYNC_CONTENT = "imx_async_content";
	public static final String CLASS_ASYNC_CONTENT_LOADING = "imx_async_content_loading";
	private static final String ATTR_REQ_ID = "de.obvetec.util.ContentLoader.requestId";
	private static final String ATTR_CONTENT_ID = "de.obvetec.util.ContentLoader.contentId";
	
	public static enum Mode {
		
		QUEUE,
		PARALLEL,
		ON_REQUEST;
		
	}
	
	private static class SingletonHolder {
		private static final AsyncContentLoader INSTANCE = new AsyncContentLoader();
	}
	
	public static AsyncContentLoader getInstance(){
		return SingletonHolder.INSTANCE;
	}
	
	private AsyncContentLoader(){
		this("IMX_AsyncContentLoader");
	}
	
	private AsyncContentLoader(String actionName){
		LoadAction action = new LoadAction();
		// Async calls from the page reach LoadAction.execute through the default ActionFilter
		// under this action name.
		de.obvetec.j2ee.filter.ActionFilter.registerActionOnDefault(actionName, action);
		// Thread starten welcher in regelmäßigen Abständen 
		// Mappings absucht bei den kein Content mehr geholt wurde
		checkUnloadedThread = new InterruptableWaitLoopThread(2 * 60 * 1000L, "Thread-checkUnloaded-" + actionName){
			protected void doExecute() {
				checkForUnloadedContent();
			}
		};
		checkUnloadedThread.setDaemon(true);
		checkUnloadedThread.start();
	}
	
	public static interface Loader {

		public String getContent();
	}
	
	/**
	 * Subclasses write their content to a Writer. getContent buffers that output into a String and
	 * wraps an IOException in a RuntimeException.
	 */
	public abstract static class WriterLoader implements Loader, WritingString {
		
		@Override
		public String getContent() {
			StringBuilderWriter out = new StringBuilderWriter();
			try {
				getContent(out);
			}
			catch(IOException e){
				throw new RuntimeException(e);
			}
			return out.toString();
		}
		
		@Override
		public void writeTo(Writer out) throws IOException {
			getContent(out);
		}
		
		protected abstract void getContent(Writer out) throws IOException; 
		
	}
	
	public class LoadAction implements de.obvetec.j2ee.filter.ActionFilter.RequestAction {

		private LoadAction(){}

		public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String ciStr = request.getParameter(PARAM_CONTENT_ID);
			// Strips "imx_ci_", leaving "<reqId>_<contentId>", e.g. "17_3".
			ciStr = ciStr.substring(PREFIX_CONTENT_ID.length());
			ContentId contentId = new ContentId(ciStr);
			JSONObject json = new JSONObject();
			// If no container exists for the request id, the JSON object stays empty and is still
			// written.
			loadContent(contentId, json);
			json.writeToResponse(response, "UTF-8");
		}
	}

	static class ContentId {

		private final int requestId;
		private final int contentId;
		private String asString;
		
		/**
		 * All placeholders of one request share the request id. Content ids count 1, 2, 3 within
		 * that request.
		 */
		ContentId(HttpServletRequest request){
			requestId = getOrCreateRequestId(request);
			contentId = getNextContentId(request);
		}
		
		ContentId(String ciStr) {
			// <reqId>_<contentId>
			String[] strings = Strings.splitAtFirst(ciStr, '_');
			requestId = Integer.parseInt(strings[0]);
			contentId = Integer.parseInt(strings[1]);
			this.asString = ciStr;
		}

		int getRequestId(){
			return this.requestId;
		}

		int getContentId(){
			return this.contentId;
		}
		
		public String toString(){
			if(this.asString == null){
				// Built on first use, e.g. request 17, content 3 gives "imx_ci_17_3". This is the
				// element id written into the page and the key of the JSON response.
				this.asString = PREFIX_CONTENT_ID + requestId + "_" + contentId;
			}
			return asString;
		}
	}

	/**
	 * The queue executor is created when the first QUEUE loader is added. Only a count set before
	 * that takes effect for this request.
	 */
	public static void setQueueThreadCount(int queueThreadCount, HttpServletRequest request){
		int requestId = getOrCreateRequestId(request);
		LoaderContainer container = getInstance().getOrCreateLoaderContainer(requestId);
		container.setQueueThreadCount(queueThreadCount);
	}

	/**
	 * Legt ein Loader Objekt an.
	 * Registriert dieses in einem Container für den aktuellen
	 * Request. Diese Methode startet das Laden des Contents nicht!
	 * Bei Mode {@link Mode#ON_REQUEST} wird {@link Loader#getContent()}
	 * aufgerufen sobald der asynchrone Call an die Action des
	 * ActionFilters erfolgt.
	 * Für die anderen Modi wird ein eigener Thread dafür herangezogen.
	 *  
	 * @param loader
	 * @param request
	 * @param mode
	 * @param classes
	 * @return
	 */
	public static String getContentAsync(Loader loader, HttpServletRequest request, Mode mode, String... classes){
		return getContentAsync("div", loader, request, mode, classes);
	}
	
	/**
	 * Legt ein Loader Objekt an.
	 * Registriert dieses in einem Container für den aktuellen
	 * Request. Diese Methode startet das Laden des Contents nicht!
	 * Bei Mode {@link Mode#ON_REQUEST} wird {@link Loader#getContent()}
	 * aufgerufen sobald der asynchrone Call an die Action des
	 * ActionFilters erfolgt.
	 * Für die anderen Modi wird ein eigener Thread dafür herangezogen.
	 *  
	 * @param tagName
	 * @param loader
	 * @param request
	 * @param mode
	 * @param classes
	 * @return
	 */
	public static String getContentAsync(String tagName, Loader loader, HttpServletRequest request, Mode mode, String... classes){
		
		ContentId contentId = new ContentId(request);
		// The loader is registered before the markup is built, so the id exists when the client
		// asks for it.
		getInstance().registerLoader(contentId, loader, mode);
		
		// <div id="id" class="imx_async_content cls1 cls2">
		//   <span class="imx_async_content_loading">&nbsp;</span>
		// </div>
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(tagName).append(" id=\"").append(contentId.toString());
		sb.append("\" class=\"").append(CLASS_ASYNC_CONTENT);
		// A null classes array is allowed. Each class is appended after the base class, separated
		// by a space.
		if(classes != null){
			for(String c : classes){
				sb.append(' ').append(c);
			}
		}
		sb.append("\" >");
		
		sb.append("<span class=\"").append(CLASS_ASYNC_CONTENT_LOADING).append("\">&nbsp;</span>");
		sb.append("</").append(tagName).append(">");
		
		return sb.toString();
	}
	
	/**
	 * Legt ein Loader Objekt an.
	 * Registriert dieses in einem Container für den aktuellen
	 * Request. Diese Methode startet das Laden des Contents nicht!
	 * Bei Mode {@link Mode#ON_REQUEST} wird {@link Loader#getContent()}
	 * aufgerufen sobald der asynchrone Call an die Action des
	 * ActionFilters erfolgt.
	 * Für die anderen Modi wird ein eigener Thread dafür herangezogen.
	 *  
	 * @param loader
	 * @param request
	 * @param mode
	 * @param classes
	 * @throws XMLStreamException 
	 */
	public static void writeContentAsync(XHTMLWriter out, Loader loader, HttpServletRequest request, Mode mode, String... classes) throws XMLStreamException {
		writeContentAsync("div", out, loader, request, mode, classes);
	}
	
	/**
	 * Legt ein Loader Objekt an.
	 * Registriert dieses in einem Container für den aktuellen
	 * Request. Diese Methode startet das Laden des Contents nicht!
	 * Bei Mode {@link Mode#ON_REQUEST} wird {@link Loader#getContent()}
	 * aufgerufen sobald der asynchrone Call an die Action des
	 * ActionFilters erfolgt.
	 * Für die anderen Modi wird ein eigener Thread dafür herangezogen.
	 *  
	 * @param tagName
	 * @param loader
	 * @param request
	 * @param mode
	 * @param classes
	 * @throws XMLStreamException 
	 */
	public static void writeContentAsync(String tagName, XHTMLWriter out, Loader loader, HttpServletRequest request, Mode mode, String... classes) throws XMLStreamException {
		
		ContentId contentId = new ContentId(request);
		getInstance().registerLoader(contentId, loader, mode);
		
		out.writeStartElement(tagName, contentId.toString());
		out.addAttribute("class", CLASS_ASYNC_CONTENT);
		out.addAttribute("class", classes);
		
		out.writeStartElement("span", null, CLASS_ASYNC_CONTENT_LOADING);
		out.writeNbsp();
		out.writeEndElement();
		
		out.writeEndElement();
	}
	
	private void registerLoader(ContentId contentId, Loader loader, Mode mode){
		LoaderContainer container = getOrCreateLoaderContainer(contentId.getRequestId());
		container.addLoader(contentId, mode, loader);
	}
	
	private LoaderContainer getOrCreateLoaderContainer(int requestId){
		LoaderContainer dependContainer = getLoaderContainer(requestId);
		if(dependContainer == null){
			dependContainer = new LoaderContainer(requestId);
			synchronized (requestContainer) {
				requestContainer.put(requestId, dependContainer);
			}
		}
		return dependContainer;
	}
	
	private LoaderContainer getLoaderContainer(int requestId){
		synchronized (requestContainer) {
			return requestContainer.get(requestId);
		}
	}
	
	private static int getNextContentId(HttpServletRequest request){
		Integer contentId = (Integer)request.getAttribute(ATTR_CONTENT_ID);
		if(contentId == null){
			contentId = 0;
		}
		// The first call for a request returns 1.
		request.setAttribute(ATTR_CONTENT_ID, ++contentId);
		return contentId.intValue();
	}
	
	private static int getOrCreateRequestId(HttpServletRequest request){
		Integer reqId = (Integer)request.getAttribute(ATTR_REQ_ID);
		// Created once per request and kept as a request attribute, so all placeholders of the
		// request share one container.
		if(reqId == null){
			reqId = randomReqId.random();
			request.setAttribute(ATTR_REQ_ID, reqId);
		}
		return reqId.intValue();
	}

	private static boolean hasRequestId(HttpServletRequest request){
		return request.getAttribute(ATTR_REQ_ID) != null;
	}
	
	private void loadContent(ContentId contentId, JSONObject jsonResponse) throws IOException{
		LoaderContainer container = getLoaderContainer(contentId.getRequestId());
		if(container == null){
			return;
		}
		container.updateRequestTime();

		List<LoaderContainer.LoaderDef> asyncLoaders;
		// At most one ON_REQUEST loader is served per call, the first one still registered.
		LoaderContainer.LoaderDef loader = container.getNextLoader();
		if(loader != null && loader.getMode() == Mode.ON_REQUEST){
			loader.putContentToJSON(jsonResponse);
		}
		// While async loaders remain and none has finished, the loop polls every 2 seconds. The
		// retry count carries over between calls and is reset only when finished content is found.
		do {
			asyncLoaders = container.getFinishedAsyncLoaders();
		}
		while(asyncLoaders == null && container.waitIfNotEmpty());
		if(asyncLoaders != null){
			for(LoaderContainer.LoaderDef asyncLoader : asyncLoaders){
				// getContent removes the definition from the container, so each finished content
				// is sent only once. The loop runs over a separate result list.
				String content = asyncLoader.getContent();
				jsonResponse.put(asyncLoader.getContentId().toString(), content);
			}
		}
		
		// Once everything has been delivered, the container and its request id are released.
		if(container.isEmpty()){
			removeContainer(contentId.getRequestId());
		}
	}
	
	private void removeContainer(int requestId){
		LoaderContainer container;
		synchronized (requestContainer) {
			container = requestContainer.remove(requestId);
		}
		// Only the call that actually removed the container frees the id and stops its loaders.
		if(container != null){
			randomReqId.removeValue(requestId);
			container.removeUnfinishedLoaders();
		}
	}
	
	private void checkForUnloadedContent(){
		// Prüft ob Content zu einem Request noch geladen wird.
		// Falls seit 5 Minuten kein Content mehr zu einem Request geladen
		// wurde.... alle vorhanden Contentdefinitionen entfernen!
		List<LoaderContainer> allContainers;
		// The containers are copied under the lock, so removeContainer runs without holding it.
		synchronized (requestContainer) {
			allContainers = new ArrayList<LoaderContainer>(requestContainer.values());
		}
		// 5 * 60 * 1000 = 300000 ms. Because the check runs every 2 minutes, an idle container can
		// live up to about 7 minutes.
		long deadline = System.currentTimeMillis() - (5 * 60 * 1000);
		for(LoaderContainer loaderContainer : allContainers){
			if(loaderContainer.getLastRequestTime() < deadline){
				removeContainer(loaderContainer.getRequestId());
			}
		}
	}
	
	/**
	 * Adds the scripts the page needs to request the placeholders' content.
	 */
	public static void registerRequiredIncludes(HttpServletRequest request){
		de.obvetec.j2ee.filter.ResourceFilter.addResourceToRequestIncludes("util/prototype.js", request);
		de.obvetec.j2ee.filter.ResourceFilter.addResourceToRequestIncludes("util/loader.js", request);
	}
}
