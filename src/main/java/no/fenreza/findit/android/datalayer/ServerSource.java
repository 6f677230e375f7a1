/*
 * Sends data to and reads data from an HTTP server for the data manager. putData issues a PUT with
 * a JSON body and getInputStream issues a GET, each returning the response body stream on a 2xx
 * status or null otherwise. Both requests send the same auth-token header and use the same
 * timeouts. Each call overwrites the shared statusCode and taskDesc, and failures set error;
 * getTask, getError and getEvent report these to the caller.
 */
package no.fenreza.findit.android.datalayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import no.fenreza.android.data.manager.BasicDataDef;
import no.fenreza.android.data.manager.DataDef;
import no.fenreza.android.data.manager.ExternalSource;
import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;

public class ServerSource implements ExternalSource {

	private String baseUrl;
	private String authToken;
	/**
	 * When true, every GET carries publicOnly=true, otherwise publicOnly=false.
	 */
	private boolean isPublic;
	
	/**
	 * Last HTTP status seen by either request, reported through getEvent; it keeps its previous
	 * value when a request fails before any response arrives.
	 */
	private int statusCode = 0;
	private LoggedEvent taskDesc = null;
	private LoggedError error = null;
	
	public ServerSource(String baseUrl, String authToken, boolean isPublic) {
		this.baseUrl = baseUrl;
		this.authToken = authToken;
		this.isPublic = isPublic;
	}

	@Override
	public InputStream putData(String serialData, DataDef<? extends DataItem<?>> dataDef) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		sb.append(dataDef.getExternalName());
		
		urlDataFields(sb, (BasicDataDef)dataDef);
		
		String urlStr = sb.toString();
		
		// Create the connection
		taskDesc = new LoggedEvent("HTTP PUT - " + urlStr);
		
		URL url;
		HttpURLConnection urlc = null;
		OutputStreamWriter osw = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			// Code -3 marks a URL that java.net.URL cannot parse; no connection is opened in that
			// case.
			error = new LoggedError(dataDef.getId(), -3, "URL error", e);
			return null;
		}
		
		try {
			urlc = (HttpURLConnection)url.openConnection();
			// Output must be enabled before getOutputStream is called, or that call throws.
			urlc.setDoOutput (true);
			urlc.setDoInput(true);
			urlc.setRequestMethod ("PUT");
			urlc.setUseCaches (false);
			urlc.setRequestProperty("X-Auth-Token", authToken);
			urlc.setRequestProperty("Content-type", "application/json");
			urlc.setConnectTimeout(10000);
			urlc.setReadTimeout(30000);
			
			// Send data
			osw = new OutputStreamWriter (urlc.getOutputStream());
			osw.write(serialData);
			osw.flush();
			
			// Reading the response code completes the request, so the body has to be fully written
			// and flushed before this point.
			statusCode = urlc.getResponseCode();
			osw.close();
			
			// Any status outside 200..299, such as 404 or 500, is stored as the error code and the
			// method returns null.
			if(statusCode < 200 || statusCode >= 300) {
				error = new LoggedError(dataDef.getId(), statusCode, null);
				urlc.disconnect();
				return null;
			}
			
			// The connection stays open here; the caller reads and closes this stream.
			return urlc.getInputStream();
			
		} catch (IOException e) {
			// Code -2 marks network or stream failures; FinditSystem.onError handles -1 and -2
			// differently from other codes.
			error = new LoggedError(null, -2, "IOException", e);
			closeQuietly(osw, urlc);
		}
		
		return null;
	}

	private static void closeQuietly(OutputStreamWriter osw, HttpURLConnection urlc) {
		if(osw != null) {
			try {
				osw.close();
			} catch (IOException e) {
				// ignore
			}
		}
		if(urlc != null) {
			urlc.disconnect();
		}
	}

	/**
	 * Builds the select list from both field arrays of dataDef, joining the non-null names with
	 * '+'. Index 0 of the first array is skipped. For example, ["id","name",null] followed by
	 * ["tag"] gives "?select=name+tag". If no name qualifies, only "?select=" is appended.
	 */
	private void urlDataFields(StringBuilder sb, BasicDataDef<? extends DataItem<?>> dataDef) {
		
		sb.append("?select=");
		
		boolean first = true;
		String[] fields = dataDef.getExternalFields(false);
		for(int i = 1; i < fields.length; i++) {
			
			if(fields[i] != null) {
				if(!first) {
					sb.append('+');
				}
				sb.append(fields[i]);
				first = false;
			}
		}
		
		fields = dataDef.getExternalFields(true);
		for(int i = 0; i < fields.length; i++) {
			
			if(fields[i] != null) {
				if(!first) {
					sb.append('+');
				}
				sb.append(fields[i]);
				first = false;
			}
		}
	}

	@Override
	public InputStream getInputStream(DataQuery<? extends DataItem<?>> query) {
		
		String urlStr = baseUrl + query.getExternalQuery();
		
		// If the external query already has a query string, the flag is joined with '&', so
		// "items?x=1" becomes "items?x=1&publicOnly=false".
		char separator = '?';
		if(urlStr.indexOf('?') > -1) {
			separator = '&';
		}
		
		if(isPublic) {
			urlStr+= (separator + "publicOnly=true");
		}
		else {
			urlStr+= (separator + "publicOnly=false");
		}
		
		// Create the connection
		taskDesc = new LoggedEvent("HTTP GET - " + urlStr);
		
		URL url;
		HttpURLConnection urlc;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			error = new LoggedError(null, -3, "URL error", e);
			return null;
		}
		
		try {
			urlc = (HttpURLConnection)url.openConnection();
			urlc.setRequestMethod ("GET");
			urlc.setDoOutput(false);
			urlc.setDoInput(true);
			urlc.setUseCaches(false);
			urlc.setRequestProperty("X-Auth-Token", authToken);
			urlc.setRequestProperty("Content-type", "application/json");
			urlc.setConnectTimeout(10000);
			urlc.setReadTimeout(30000);
			
			// getResponseCode sends the request; a connection failure or timeout lands in the
			// IOException branch.
			statusCode = urlc.getResponseCode();
			if(statusCode < 200 || statusCode >= 300) {
				error = new LoggedError(null, statusCode, null);
				urlc.disconnect();
				return null;
			}
			return urlc.getInputStream();
			
		} catch (IOException e) {
			error = new LoggedError(null, -2, "IOException", e);
		}
		
		return null;
	}
	
	@Override
	public boolean canReturnRedundant(DataQuery<? extends DataItem<?>> query) {
		// Always false for this source, whatever the query.
		return false;
	}
	
	@Override
	public LoggedEvent getTask() {
		return taskDesc;
	}

	@Override
	public LoggedError getError() {
		return error;
	}

	@Override
	public LoggedEvent getEvent(int streamedItems) {
		// Builds a new event from the status of the most recent request and the item count
		// supplied by the caller.
		return new LoggedEvent(null, statusCode, "HTTP transaction retrieved " + streamedItems + " items");
	}

	@Override
	public LoggedError processException(Exception e) {
		// Every exception is mapped to code -2 with the "IOException" message, whatever its actual
		// type.
		return new LoggedError(null, -2, "IOException", e);
	}

}
