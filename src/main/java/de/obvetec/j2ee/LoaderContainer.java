/*
 * Holds the loaders registered for one request id and hands out their content. ON_REQUEST loaders
 * are only stored and run later on the caller's thread. QUEUE and PARALLEL loaders start at once:
 * QUEUE on a fixed pool owned by this container, PARALLEL on a static pool shared by all
 * containers. Each LoaderDef removes itself from its list once its content is handed out, so
 * isEmpty turns true after everything has been delivered. setQueueThreadCount only has an effect
 * if it is called before the first QUEUE loader is added.
 */
package de.obvetec.j2ee;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.concurrent.ConfigurableThreadFactory;
import de.obvetec.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class LoaderContainer {

	private static final ErrorLogger logger = ErrorLogger.getLogger(LoaderContainer.class);
	
	private final int requestId;
	
	private List<LoaderDef> onRequestLoader = null;
	private List<LoaderDef> asyncLoader = null;

	/**
	 * Counts the sleeps since async results were last found; getFinishedAsyncLoaders resets it to
	 * zero.
	 */
	private int waitRetryCount = 0;
	
	/**
	 * Read only when the queue pool is first created, so a later change has no effect.
	 */
	private int queueThreadCount = 1;
	private static int globalMaxThreadCount = 50;
	
	private ExecutorService queueExecutor = null;
	private static ExecutorService globalExecutor = null;

	private long lastRequestTime = System.currentTimeMillis();
	/**
	 * Kept as a static field so removeUnfinishedLoaders can pull pending PARALLEL tasks out of the
	 * shared pool.
	 */
	private static final LinkedBlockingQueue<Runnable> globalExecutorQueue = new LinkedBlockingQueue<Runnable>();
	
	
	public LoaderContainer(int requestId){
		this.requestId = requestId;
	}
	
	public int getRequestId(){
		return this.requestId;
	}

	
	/**
	 * Returns the first ON_REQUEST loader without removing it; LoaderDef removes itself when its
	 * content is taken.
	 */
	public LoaderDef getNextLoader(){
		if(!hasOnRequestLoaders()){
			return null;
		}
		return onRequestLoader.get(0);
	}
	
	/**
	 * Returns finished loaders without removing them from the list, and null rather than an empty
	 * list when none are done, which the caller's wait loop relies on.
	 */
	public List<LoaderDef> getFinishedAsyncLoaders(){
		if(!hasAsyncLoaders()){
			return null;
		}
		List<LoaderDef> result = new ArrayList<LoaderDef>(2);
		for(LoaderDef loaderDef : asyncLoader){
			if(loaderDef.asyncContent != null){
				result.add(loaderDef);
			}
		}
		if(result.size() == 0){
			return null;
		}
		waitRetryCount = 0;
		return result;
	}
	
	boolean isEmpty(){
		return !hasOnRequestLoaders() && !hasAsyncLoaders();
	}

	private boolean hasOnRequestLoaders(){
		return this.onRequestLoader != null && !this.onRequestLoader.isEmpty(); 
	}
	
	private boolean hasAsyncLoaders(){
		return this.asyncLoader != null && !this.asyncLoader.isEmpty(); 
	}
	
	/**
	 * Sleeps two seconds per call while async loaders remain. It returns true for the first 30
	 * calls in a row without results, so the caller gives up after about 31 sleeps, roughly 62
	 * seconds. An interruption is logged and still counts as a retry.
	 */
	public boolean waitIfNotEmpty(){
		if(hasAsyncLoaders()){
			try {
				waitRetryCount ++;
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
			return waitRetryCount <= 30;
		}
		return false;
	}
	
	/**
	 * Hängt einen Loader an den Container an und startet
	 * bei asynchronen Modi dessen Ausführung.
	 * 
	 * @param contentId
	 * @param mode
	 * @param loader
	 */
	public void addLoader(AsyncContentLoader.ContentId contentId, AsyncContentLoader.Mode mode, AsyncContentLoader.Loader loader){
		
		LoaderDef loaderDef = new LoaderDef(contentId, mode, loader);
		if(mode == AsyncContentLoader.Mode.ON_REQUEST){
			if(this.onRequestLoader == null){
				this.onRequestLoader = new ArrayList<LoaderDef>(4);
			}
			this.onRequestLoader.add(loaderDef);
		}
		else {
			if(this.asyncLoader == null){
				this.asyncLoader = new ArrayList<LoaderDef>(4);
			}
			this.asyncLoader.add(loaderDef);
			ExecutorService service;
			if(mode == AsyncContentLoader.Mode.QUEUE){
				service = getQueueExecutor();
			}
			else {
				service = getGlobalExecutor();
			}
			service.execute(loaderDef);
		}
	}
	
	private static synchronized ExecutorService getGlobalExecutor(){
		if(globalExecutor == null){
			// Core and maximum sizes are equal and the queue is unbounded, so tasks beyond 50
			// running ones wait instead of being rejected.
			globalExecutor = new ThreadPoolExecutor(
					globalMaxThreadCount, 
					globalMaxThreadCount, 
					0, TimeUnit.MILLISECONDS, 
					globalExecutorQueue, 
					new ConfigurableThreadFactory(true));
		}
		return globalExecutor;
	}
	
	void setQueueThreadCount(int queueThreadCount){
		this.queueThreadCount = queueThreadCount;
	}
	
	private ExecutorService getQueueExecutor(){
		if(queueExecutor == null){
			// With the default count of 1, the QUEUE loaders of a request run one after another in
			// the order they were added.
			queueExecutor = Executors.newFixedThreadPool(queueThreadCount, new ConfigurableThreadFactory(true));
		}
		return queueExecutor;
	}
	
	void updateRequestTime(){
		this.lastRequestTime = System.currentTimeMillis();
	}
	
	public void removeUnfinishedLoaders(){
		if(queueExecutor != null){
			// Interrupts running queue tasks and drops pending ones, and ends the pool's threads
			// also when all its loaders have finished. A PARALLEL task that is already running is
			// not removed and completes.
			queueExecutor.shutdownNow();
		}
		if(hasAsyncLoaders()){
			for(LoaderDef loaderDef : this.asyncLoader){
				if(loaderDef.mode == AsyncContentLoader.Mode.PARALLEL && loaderDef.asyncContent == null){
					globalExecutorQueue.remove(loaderDef);
				}
			}
		}
	}
	
	public long getLastRequestTime(){
		return lastRequestTime;
	}

	class LoaderDef implements Runnable {

		private final AsyncContentLoader.ContentId contentId;
		private final AsyncContentLoader.Mode mode;
		private AsyncContentLoader.Loader loader;
		/**
		 * Volatile so a result written by a pool thread is visible to the request thread polling
		 * it; null means the loader has not finished.
		 */
		private volatile String asyncContent = null;
		
		public LoaderDef(AsyncContentLoader.ContentId contentId, AsyncContentLoader.Mode mode, AsyncContentLoader.Loader loader){
			this.contentId = contentId;
			this.mode = mode;
			this.loader = loader;
		}
		
		public AsyncContentLoader.ContentId getContentId(){
			return this.contentId;
		}
		
		public AsyncContentLoader.Mode getMode(){
			return this.mode;
		}
		
		public AsyncContentLoader.Loader getLoader(){
			return this.loader;
		}
		
		/**
		 * ON_REQUEST loaders run on the calling thread. Async loaders return their stored content,
		 * or null if they have not finished.
		 */
		public String getContent(){
			if(this.mode == AsyncContentLoader.Mode.ON_REQUEST){
				LoaderContainer.this.onRequestLoader.remove(this);
				return this.loader.getContent();
			}
			if(this.asyncContent != null){
				LoaderContainer.this.asyncLoader.remove(this);
				return this.asyncContent;
			}
			return null;
		}
		
		void putContentToJSON(JSONObject jsonResponse) {
			if(this.mode == AsyncContentLoader.Mode.ON_REQUEST){
				LoaderContainer.this.onRequestLoader.remove(this);
				// A WriterLoader is stored as the object itself rather than as its string.
				if(loader instanceof AsyncContentLoader.WriterLoader){
					jsonResponse.put(getContentId().toString(), (AsyncContentLoader.WriterLoader)this.loader);
				}
				else {
					String content = this.loader.getContent();
					jsonResponse.put(getContentId().toString(), content);
				}
				return;
			}
			throw new IllegalStateException("putContentToJSON must not be calles for async requests");
		}
		
		public void run(){
			this.asyncContent = this.loader.getContent();
			// Releases the loader once its result is stored.
			this.loader = null;
		}
		
	}
}
