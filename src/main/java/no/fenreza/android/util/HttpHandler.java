package no.fenreza.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.log.Logger;

/**
 * Helper class for repeated call back transactions to fetch data from web service.
 * This class can also be customized for raw HTTP requests and keep returning data.
 */
public class HttpHandler implements DataHandle.DataUpdateSubscriber {

	/**
	 * Callback for result data or error.
	 */
	public interface HttpResultCallbacks {
		/** Callback for successful response - supply returned data.*/
		public void onResult(String data, int reqCode);
		/** Callback for response which is unsuccessful, but potentially recoverable
		 * - Will retry/wait for increasing network availability */
		public void onTempError(int reqCode, Exception e, String networkState);
		/** Callback for response which is failed with no chance of recovery from the app - getting no connection won't do. */
		public void onError(int reqCode, Exception e, String networkState);
	}

	protected Logger log;
	private ConnectivityManager conManager = null;

	/**
	 * -1 means unknown until the first update. Only 0 blocks requests, so requests go out before
	 * any update arrives.
	 */
	private int connectionState = -1;
	/**
	 * 0 is idle, 1 is a request running, 2 is waiting for a connection, and 3 is waiting to retry.
	 * A timer is pending only in 2 and 3, which is why removeCallbacks is guarded by "> 1".
	 */
	private int transactionState;
	private Handler handler;
	private String storedUrl;
	private String storedData;
	private String httpMethod = null;
	boolean returnData = false;
	/**
	 * Header fields persist across transactions until they are overwritten.
	 */
	private Map<String, String> headerFields = new HashMap<String, String>();
	
	private long transactionStart;
	private HttpResultCallbacks callback;
	private HttpTask task;
	
	/** Maximum time to wait for no-connection to transaction. (If zero: Instant timeout - no retry.) */
	private long waitForCon = 0;
	/** Maximum number of retries for established connection if any. (If zero: No retry.) */
	private int retryLimit = 0;
	/** Interval between retries for established connection - set also if no-retry. */
	private long retryInterval = 0;
	private final int connectTimeout;
	private final int readTimeout;
	
	/** Retry count for the current transaction. */
	private int retryCount;
	
	public HttpHandler(Context context, Logger log) {
		// The defaults are 10-second connect and read timeouts.
		this(context, log, 10000, 10000);
	}
	
	public HttpHandler(Context context, Logger log, int connectTimeoutMillis, int readTimeoutMillis) {
		this.log = log;
		connectTimeout = connectTimeoutMillis;
		readTimeout = readTimeoutMillis;
		if(context != null) {
			conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		// Created on the constructing thread's looper, so that thread needs one. Timer callbacks
		// and results run there.
		handler = new Handler();
	}
	
	/*********************************************
	 * Notifications
	 *********************************************/

	/**
	 * Connection state has changed.
	 * Resumes a transaction that is waiting for a connection.
	 * 
	 * @param system Node holding the current connection state.
	 */
	@Override
	public void onDataValueUpdate(DataHandle data, DataNode system) {
			// A missing "current" value counts as no connection.
			connectionState = system.getInt("current", 0);
			// Only a transaction waiting for a connection is resumed. Its timeout is removed first
			// so it cannot also report an error.
			if(transactionState == 2 && connectionState > 0) {
				// Waiting for connection, area now ready
				handler.removeCallbacks(timer);
				transactionState = 1;
				transactionImpl(storedUrl, storedData);
			}
	}

	/**
	 * Set a callback for result of web service transaction.
	 * @param callback Response which handles errors and data result.
  	 */
	public void setHttpResultCallbacks(HttpResultCallbacks callback) {
		this.callback = callback;
	}

	/**
	 * Set parameters defining transaction. This must be defined before commencing transaction.
	 * @param method HTTP method to use.
	 * @param returnData Set to true if result data from web service response is expected.
	 * @param contentType Optional content-type for HTTP header.
	 */
	public void setTransactionParams(String method, boolean returnData, String contentType) {
		httpMethod = method;
		this.returnData = returnData;
		if(contentType != null) {
			headerFields.put("Content-type", contentType);
		}
	}
	
	public void setHeaderField(String key, String value) {
		headerFields.put(key, value);
	}
	
	/**
	 * Perform HTTP transaction and get result back.
	 * @param url Location of the request.
	 * @param data Optional data to send as message body.
	 * @return True if successfully queued transaction, false otherwise.
	 */
    public boolean doTransaction(String url, String data)
    {
    	boolean result = false;
    	// One transaction at a time. A second call returns false with no callback.
    	if(isInProgress()) {
    		log.warn("Attempting to initiate HTTP transaction while already running.");
    	} else {
    		if(log.isDebug()) {
    			log.debug("HttpHandler HTTP request - " + httpMethod + " - " + url);
    		}
    		transactionStart = SystemClock.uptimeMillis();
    		retryCount = 0;
    		if(url != null && ! url.equals("")) {
    			// URL and body are stored only when a later resume or retry may need them.
    			if(waitForCon > 0 || retryLimit > 0) {
    				storedUrl = url;
    				storedData = data;
    			}
    			result = transactionImpl(url, data);
    		} else {
    			// A null or empty URL reports -3 through onError before this returns false.
    			transError(-3, null, null);
    		}
    	}
		return result;
    }
    
    private boolean transactionImpl(String url, String data) {
    	boolean result = true;
        // With no connection, no task is started, and transNoCon decides whether to wait or fail.
        if(connectionState == 0) {
        	result = transNoCon();
        } else {
			// A new task every time, because an AsyncTask runs only once. The header map is handed
			// over as a copy, so later changes do not affect the running task.
			task = new HttpTask(httpMethod, returnData, new HashMap<String, String>(headerFields));
			if(data != null) {
				task.execute(new String[] { url, data});
			} else {
				task.execute(new String[] { url });
			}
			transactionState = 1;
        }
        return result;
    }
    
    /**
     * Transaction is being processed.
     */
    public boolean isInProgress() {
    	return transactionState != 0;
    }
    
    /**
     * Abort an ongoing transaction if any.
     * Any previous callbacks will be removed.
     */
    public void abortTransaction() {
    	if(task != null) {
    		task.cancel(true);
    		task = null;
    	}
    	// The timer is posted only in states 2 and 3.
    	if(transactionState > 1) {
    		handler.removeCallbacks(timer);
    	}
    	// No callback on abort. A cancelled AsyncTask gets onCancelled instead of onPostExecute.
    	transactionState = 0;
    	transactionStart = 0;
    	retryCount = 0;
    	storedUrl = null;
    	storedData = null;
    }
    
    /*****************************************************************
     * Implementation
     *****************************************************************/
    
    /** Timed callback for:<br>
     * (1) Time-out while waiting for a connection and<br>
     * (2) Retry delay interval complete (If there is one).
     */
    Runnable timer = new Runnable() {
		@Override
		/** Timeout triggered callback. */
		public void run() {
			timeout();
		}};
    
    private void timeout() {
    	// In state 2 the connection wait has run out and -1 is reported. In state 3 the retry
    	// delay is over and the stored request is resent. Other states ignore the timer.
    	if(transactionState == 2) {
    		transactionState = 1;
    		transError(-1, null, null);
		} else if(transactionState == 3) {
			transactionState = 1;
			transactionImpl(storedUrl, storedData);
		}
    }
    
    private void transExcep(Exception e) {
    	// An exception while disconnected is treated as waiting for a connection and does not use
    	// up a retry.
    	if(connectionState == 0) {
    		transNoCon();
    	} else {
    		// retryLimit 2 allows 3 attempts in all. Each retry reports onTempError(-2) first.
    		if(retryCount < retryLimit) {
	    		log.warn("HttpHandler Exception - will retry");
	    		handler.postDelayed(timer, retryInterval);
	    		transactionState = 3;
	    		retryCount++;
	    		if(callback != null) {
	    			String ns = null;
	    			if(conManager != null) {
	    				NetworkInfo ni = conManager.getActiveNetworkInfo();
	    				if(ni != null) {
	    					ns = ni.getDetailedState().name();
	    				}
	    			}
	        		callback.onTempError(-2, e, ns);
	    		}
    		} else {
    			transError(-2, null, e);
    		}
    	}
    }

    // TODO: Fix magic code constant!
    private boolean transNoCon() {
    	boolean result;
    	// The wait is measured from the start of the transaction. With waitForCon 30000 and 12000
    	// ms elapsed, 18000 ms remain. With 0 it fails at once.
    	long waitTime = waitForCon - (SystemClock.uptimeMillis() - transactionStart);
    	if(waitTime > 0) {
    		log.warn("HttpHandler lacks connection - starting timer");
    		handler.postDelayed(timer, waitTime);
    		transactionState = 2;
    		if(callback != null) {
    			String ns = null;
    			if(conManager != null) {
    				NetworkInfo ni = conManager.getActiveNetworkInfo();
    				if(ni != null) {
    					ns = ni.getDetailedState().name();
    				}
    			}
        		callback.onTempError(-1, null, ns);
    		}
    		// true because the transaction is still pending.
    		result = true;
    	} else { 
    		transError(-1, null, null);
    		result = false;
    	}
    	return result;
    }
    
    protected void transResult(String data, int rc) {
    	log.debug("HttpHandler request returned #", null, rc);
    	// Task, timer and state are cleared before the callback, so onResult may start the next
    	// transaction.
    	task = null;
    	if(transactionState > 1) {
    		handler.removeCallbacks(timer);
    	}
    	transactionState = 0;
		if(callback != null) {
    		callback.onResult(data, rc);
    	}
    }
    
    /**
     * rc is -1 for no connection, -2 for an I/O failure with no retry left, -3 for an invalid URL,
     * otherwise a non-2xx HTTP status. State is cleared before onError.
     */
    protected void transError(int rc, String data, Exception e) {
    	if(log.isError()) {
			if(rc == -4) {
				log.error("HttpHandler unable to parse response data", e);
			}
	    	if(rc == -3) {
	    		log.error("HttpHandler unable to connect - Invalid URL", e);
	    	} else if(rc == -2) {
	    		log.error("HttpHandler HTTP request IOException " + e.getMessage(),e);
	    	} else if(rc == -1) {
	    		log.error("HttpHandler unable to connect - no network");
	    	} else {
	    		log.error("HttpHandler HTTP request returned " + rc);
	    	}
    	}
		// An error response body, if any, is logged at info level.
		if(data != null) {
			log.info(data);
		}
    	task = null;
    	if(transactionState > 1) {
    		handler.removeCallbacks(timer);
    	}
    	transactionState = 0;
    	if(callback != null) {
			String ns = null;
			if(conManager != null) {
				NetworkInfo ni = conManager.getActiveNetworkInfo();
				if(ni != null) {
					ns = ni.getDetailedState().name();
				}
			}
    		callback.onError(rc, e, ns);
    	}
    }
 
    /**
     * Subclassing AsyncTask. 
     * The task instance lives and dies with each transaction operation.
     *
     * @param HttpMethod to be used. Can be null for the connection default.
     * @param doInput Read the response body.
     * @param headerFields Header field user-supplied key-values.
     * @return LogEvent containing response code and string from server, or an exception.
     */
    private class HttpTask extends AsyncTask<String, Void, LogEvent> {
    	
    	private final String requestMethod;
    	private final boolean doInput;
    	private final Map<String, String> fields;
    	
    	HttpTask(String method, boolean doInput, Map<String, String> headerFields) {
    		this.requestMethod = method;
    		this.doInput = doInput;
    		this.fields = headerFields;
    	}

		@Override
		protected LogEvent doInBackground(String... params) {
			LogEvent result;
        	URL url;
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException e) {
				return new LogEvent(null, null, -3, e);
			}
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				if(requestMethod != null) {
					urlConnection.setRequestMethod(requestMethod);
				}
				// Output is turned on only when a body was passed.
				if(params.length > 1) {
					urlConnection.setDoOutput(true);
				} else {
					urlConnection.setDoOutput(false);
				}
				urlConnection.setDoInput(doInput);
				urlConnection.setUseCaches(false);
				urlConnection.setAllowUserInteraction(false);
				urlConnection.setConnectTimeout(connectTimeout);
				urlConnection.setReadTimeout(readTimeout);
				if(fields != null) {
					Set<Map.Entry<String, String>> set = fields.entrySet();
					for(Map.Entry<String, String> entry : set) {
						if(entry.getValue() != null) {
							urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
						}
					}
				}
				int respCode = 0;
				if(params.length > 1) {
					// Uses the platform default charset. The response code is read before the
					// writer is closed.
					OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());
					wr.write(params[1]);
		            wr.flush();
		            respCode = urlConnection.getResponseCode();
		            wr.close();
		        } else {
		        	respCode = urlConnection.getResponseCode();
		        }
				StringBuilder sb = new StringBuilder();
				if(doInput) {
					InputStreamReader isr;
					try {
						// getInputStream throws for error statuses, leaving the body empty, so
						// those bodies are not read.
						isr = new InputStreamReader(urlConnection.getInputStream());
					} catch(IOException e) {
						isr = null;
					}
					if(isr != null) {
						char[] chr = new char[1024];
						int len;
						// read returns -1 at end of stream.
						while((len = isr.read(chr)) > 0) {
							sb.append(chr, 0, len);
						}
					}
				}
				urlConnection.disconnect();				
				result = new LogEvent(null, sb.toString(), null, respCode);
			} catch(Exception e) {
				if(urlConnection != null) {
					urlConnection.disconnect();
				}
				// Try to retry transaction
				result = new LogEvent(null, null, -2 /* retry */, e);
			}
			return result;
		}
		
	    @Override
	    protected void onPostExecute(LogEvent result) {
	        // -2 goes to the retry path and 2xx to success. Everything else, including -3 and 3xx,
	        // is an error.
	        if(result.getCode() == -2) {
	        	transExcep(result.getException());
	        } else if(result.getCode() >= 200 && result.getCode() < 300) {
	        	transResult(result.getEvent(), result.getCode());
	        } else {
	        	transError(result.getCode(), result.getEvent(), result.getException());
	        }
	    }
    };
    
}
