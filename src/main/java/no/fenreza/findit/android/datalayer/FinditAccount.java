/*
 * Holds a session with the Findit server or with an offline demo data source, and runs login as a
 * chain of background tasks that report back through the inherited callback. A username/password
 * login posts the credentials to api2/login, keeps the returned token, then fetches account data
 * from api3/. A session that already has a token goes straight to the account fetch. The state
 * field tracks progress (0 idle or failed, 1 logging in, 2 fetching account data, 3 ready, -1
 * cancelled). Account JSON fills the customer, provider, access-right and feature fields, while
 * demo mode fills them with fixed values and uses a Handler to advance the demo file counts at an
 * interval.
 */
package no.fenreza.findit.android.datalayer;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.fenreza.android.modules.session.SessionAccount;
import no.fenreza.findit.android.model.DOItem;
import no.fenreza.lib.log.Flog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinditAccount extends SessionAccount {
	String baseUrl;
	long customerId;
	long providerId;
	List<DOItem> customers;
	List<DOItem> providers;
	Map<String,Integer> accessRights;
	Map<String,Boolean> features;
	/**
	 * doLogin only proceeds from 0 and refreshAccountData only from 3; every failure path resets
	 * it to 0, so a failed login can be retried, but cancel sets -1 and blocks reuse.
	 */
	private int state = 0;	
	/**
	 * Non-null only for demo sessions; doLogin, refreshAccountData, isDemo and isPublic all branch
	 * on it.
	 */
	private FileSourceConfig demoFiles = null;
	
	/**
	 * Milliseconds between demo file count increments; zero or less means the counts are never
	 * advanced.
	 */
	private int fileIncrementInterval;
	LoginAsynkTask loginTask;
	AccountAsynkTask accountTask;
	SwitchAsynkTask switchTask;
	
	Handler demoHandler;
	DemoLogin demoLogin;
	/**
	 * Re-posts itself after each run, so once started it repeats until cancel removes it or the
	 * interval is not positive.
	 */
	Runnable demoFileUpdater = new Runnable() {
		@Override
		public void run() {
			demoFiles.incrementFiles();
			if (fileIncrementInterval > 0) {
				demoHandler.postDelayed(demoFileUpdater, fileIncrementInterval);
			}
		}
	};
	
	private static final String[] DEMO_FEATURES = new String[] {
		"asset", "alarm", "list", "device"
	};
	
	/**
	 * The url is normalised to end with exactly one added slash, so "srv" and "srv/" both become
	 * "srv/" and endpoint paths can be appended directly; a null url throws here.
	 */
	public FinditAccount(String url, String username, String password) {
		super();
		if (url.endsWith("/")) {
			baseUrl = url;
		}
		else {
			baseUrl = url + "/";
		}
		this.username = username;
		this.password = password;
		log = Flog.getLogger("DomainObjectManager");
	}

	/**
	 * Creates its Handler on the calling thread, so this constructor needs a thread with a Looper;
	 * the "demo" username and token make isPublic return false.
	 */
	public FinditAccount(FileSourceConfig fileConfig, int incrementInterval) {
		super();
		demoFiles = fileConfig;
		fileIncrementInterval = incrementInterval;
		username = "demo";
		token = "demo";
		demoHandler = new Handler();
		log = Flog.getLogger("DomainObjectManager");
	}
	
	@Override
	public void doLogin(LoginCallback callback) {
		// Throws after cancel (state -1) or while a login is in progress or complete.
		if (state != 0) throw new IllegalStateException("FinitAccount logon attempted on existing session");
		this.callback = callback;

		// Demo is checked before token, and token before username; when none of them is set, no
		// task starts and the callback is never called.
		if (demoFiles != null) {
			log.info("FindIt demo session - offline data");
			state = 1;
			demoFiles.resetFileCounts();
			demoLogin = new DemoLogin();
			// The demo result is delivered 200 ms later through the Handler, so the callback
			// arrives asynchronously, as it does on the network path.
			demoHandler.postDelayed(demoLogin, 200);
		}
		else if (token != null) {
			log.info("FindIt session started with token - get account data");
			state = 2;
			accountTask = new AccountAsynkTask();
			accountTask.execute(baseUrl+"api3/", token);
		}
		else if (username != null) {
			log.info("FindIt login as user $", username, 0);
			state = 1;
			loginTask = new LoginAsynkTask();
			loginTask.execute(baseUrl+"api2/login", username, password);
		}
	}
	
	/**
	 * Ignored unless the session is ready. Cached values are cleared before the refetch, so
	 * readers see -1 or null until the new data arrives. A session that logged in by username has
	 * its token by now, so the token branch applies.
	 */
	public void refreshAccountData(LoginCallback callback) {
		if (state == 3) {
			this.callback = callback;
			userId = -1;
			customerId = -1;
			providerId = -1;
			customers = null;
			providers = null;
			accessRights = null;
			features = null;
			state = 2;
			
			if (demoFiles != null) {
				demoLogin = new DemoLogin();
				demoHandler.postDelayed(demoLogin, 200);
			}
			else if (token != null) {
				accountTask = new AccountAsynkTask();
				accountTask.execute(baseUrl+"api3/", token);
			}
		}
	}
	
	/**
	 * Stops whichever tasks and demo runnables are pending, then drops the token and sets state to
	 * -1, so this account object cannot log in again.
	 */
	@Override
	public void cancel() {
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}
		if (accountTask != null) {
			accountTask.cancel(true);
			accountTask = null;
		}
		if (switchTask != null) {
			switchTask.cancel(true);
			switchTask = null;
		}
		if (demoHandler != null) {
			demoHandler.removeCallbacks(demoLogin);
			demoHandler.removeCallbacks(demoFileUpdater);
			demoLogin = null;
		}
		token = null;
		state = -1;
	}
	
	@Override
	public long getAccountId() {
		return customerId;
	}
	
	/**
	 * Before a customer is known the base API path is returned. For example, baseUrl "srv/" with
	 * customerId 7 gives "srv/api3/7/".
	 */
	public String getApiUrl() {
		return ((customerId == -1) ? baseUrl + "api3/" : baseUrl + "api3/" + customerId + "/");
	}
	
	public long getCustomerId() {
		return customerId;
	}

	/**
	 * True only when there are no credentials, no token and no demo source.
	 */
	public boolean isPublic() {
		return (username == null && token == null && demoFiles == null);
	}

	@Override
	public boolean isDemo() {
		return (demoFiles != null);
	}
	
	/**
	 * Returns null when no customer is selected, and "" when the selected id is not in the
	 * customer list or the list is null.
	 */
	public String getCustomerName() {
		if (customerId == -1)
			return null;

		if (customers != null) {
			for (DOItem doi : customers) {
				if (doi.getId() == customerId)
					return doi.getName();
			}
		}
		return "";
	}
	
	public List<DOItem> getCustomerList() {
		return customers;
	}
	
	/**
	 * Each section that is missing sets its field to null or -1, so no value from an earlier load
	 * survives a refresh. A list entry without "id" or "name" throws JSONException, and the fields
	 * assigned before that point keep their new values.
	 */
	private void accountDataFromJson(String jsonStr) throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		JSONArray ja = json.optJSONArray("providers");
		if (ja == null)
			providers = null;
		else {
			providers = new ArrayList<DOItem>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				providers.add(new DOItem(jo.getLong("id"), jo.getString("name")));
			}
		}
		ja = json.optJSONArray("customers");
		if (ja == null)
			customers = null;
		else {
			customers = new ArrayList<DOItem>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				customers.add(new DOItem(jo.getLong("id"), jo.getString("name")));
			}
		}

		JSONObject access = json.optJSONObject("access");
		if (access == null)
			accessRights = null;
		else {
			accessRights  = new HashMap<String,Integer>();
			Iterator<String> iter = access.keys();
			while (iter.hasNext()) {
				String str = iter.next();
				JSONObject jo = access.getJSONObject(str);
				// Bit mask: 1=get, 2=post, 4=put, 8=delete
				int value = (jo.optBoolean("get", false) ? 1 : 0);
				value |= (jo.optBoolean("post", false) ? 2 : 0);
				value |= (jo.optBoolean("put", false) ? 4 : 0);
				value |= (jo.optBoolean("delete", false) ? 8 : 0);			
				accessRights.put(str, value);
			}
		}

		access = json.optJSONObject("features");
		if (access == null)
			features = null;
		else {
			features  = new HashMap<String,Boolean>();
			Iterator<String> iter = access.keys();
			while (iter.hasNext()) {
				String str = iter.next();
				// A feature whose value cannot be read as a boolean is stored as false.
				boolean value = access.optBoolean(str, false);
				features.put(str, value);
			}
		}

		JSONObject sub = json.optJSONObject("user");
		if (sub == null)
			userId = -1;
		else
			userId = sub.optLong("id", -1);

		sub = json.optJSONObject("customer");
		if (sub == null)
			customerId = -1;
		else
			customerId = sub.optLong("id", -1);

		sub = json.optJSONObject("provider");
		if (sub == null)
			providerId = -1;
		else
			providerId = sub.optLong("id", -1);
	}
	
	/**
	 * Carries a task result to onPostExecute. statusCode is the HTTP code or a negative value: -2
	 * for an I/O error, -3 for a malformed URL, -4 for a missing token or unparseable JSON.
	 */
	private class LoginData {
		int statusCode = 0;
		String content = null;
		String token = null;
		Exception e = null;
		LoginData(int code) {
			statusCode = code;
		}
		LoginData(int code, Exception e) {
			statusCode = code;
			this.e = e;
		}
	}

	private class DemoLogin implements Runnable {
		@Override
		public void run() {
			demoLogin = null;
			userId = 1;
			customerId = 1;
			customers = new ArrayList<DOItem>();
			customers.add(new DOItem(1, "Demo Account"));
			providerId = 1;
			providers = new ArrayList<DOItem>();
			providers.add(new DOItem(1, "Demo Service"));
			features = new HashMap<String,Boolean>();
			for (int i = 0; i < DEMO_FEATURES.length; i++) {
				features.put(DEMO_FEATURES[i], true);
			}
			state = 3;
			// Any pending updater is removed first, so that a refresh restarts the interval rather
			// than running a second repeating chain.
			if (fileIncrementInterval > 0) {
				demoHandler.removeCallbacks(demoFileUpdater);
				demoHandler.postDelayed(demoFileUpdater, fileIncrementInterval);
			}
			// State is already 3, so the callback can call refreshAccountData right away.
			callback.loginSuccess();
		}
	}
	
	/**
	 * Sends a GET to params[0] with the token from params[1] and checks only the status code. On a
	 * 2xx code it starts the account fetch with the stored token.
	 */
	private class SwitchAsynkTask extends AsyncTask<String, Void, LoginData> {
		@Override
		protected FinditAccount.LoginData doInBackground(String... params) {
			URL url;
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException e) {
				return new LoginData(-3, e);
			}
			LoginData data;
			try {
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestMethod("GET");
				urlc.setDoOutput(false);
				urlc.setDoInput(true);
				urlc.setUseCaches(false);
				urlc.setRequestProperty("X-Auth-Token", params[1]);
				urlc.setConnectTimeout(20000);
				urlc.setReadTimeout(20000);
				int resultCode = urlc.getResponseCode();
				// The response body is never read; only the status code is used.
				urlc.disconnect();
				data = new LoginData(resultCode);
			} catch (IOException e) {
				data = new LoginData(200, e);
			}
			return data;
		}
		@Override
		protected void onPostExecute(LoginData result) {
			switchTask = null;
			// Any non-2xx code, including the negative task codes, ends the attempt in state 0 and
			// is passed to loginFail.
			if (result.statusCode < 200 || result.statusCode >= 300) {
				state = 0;
				if (log.isError()) {
					if (result.statusCode == -3) {
						log.error("FindIt account retrieval failed - Invalid URL", result.e);
					}
					else if (result.statusCode == -2) {
						log.error("FindIt account retrieval failed - IOException", result.e);
					}
					else {
						log.error("FindIt account retrieval failed with code "+result.statusCode, result.e);
					}
				}				
				callback.loginFail(result.statusCode);
			}
			else {
				accountTask = new AccountAsynkTask();
				accountTask.execute(baseUrl+"api3/", token);
			}
		}
	}

	/**
	 * Sends a GET to params[0] with params[1] as the X-Auth-Token header and reads the whole
	 * response body as text.
	 */
	private class AccountAsynkTask extends AsyncTask<String, Void, LoginData> {
		@Override
		protected LoginData doInBackground(String... params) {
			URL url;
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException e) {
				return new LoginData(-3, e);
			}
			LoginData result;
			HttpURLConnection urlc = null;
			InputStreamReader isr = null;
			try {
				urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestMethod("GET");
				urlc.setDoOutput(false);
				urlc.setDoInput(true);
				urlc.setUseCaches(false);
				urlc.setRequestProperty("X-Auth-Token", params[1]);
				urlc.setRequestProperty("Content-type", "application/json");
				urlc.setConnectTimeout(20000);
				urlc.setReadTimeout(20000);
				int resultCode = urlc.getResponseCode();
				StringBuilder str = new StringBuilder();
				// HttpURLConnection throws here for error status codes (400 and above), so those
				// responses end up as code -2, not as the HTTP code.
				isr = new InputStreamReader(urlc.getInputStream());
				char[] chr = new char[1024];
				int len;
				while ((len = isr.read(chr)) > 0) {
					str.append(chr, 0, len);
				}
				isr.close();
				urlc.disconnect();
				result = new LoginData(resultCode);
				result.content = str.toString();
			} catch (IOException e) {
				result = new LoginData(-2, e);
			} finally {
				if (isr != null) {
					try {
						isr.close();
					} catch (IOException ignored) {
					}
				}
				if (urlc != null) {
					urlc.disconnect();
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(LoginData result) {
			accountTask = null;
			// content is null only when the fetch failed, so that check and the code check both
			// route to the failure branch.
			if (result.statusCode < 200 || result.statusCode >= 300 || result.content == null) {
				state = 0;
				if (log.isError()) {
					if (result.statusCode == -3) {
						log.error("FindIt account retrieval failed - Invalid URL", result.e);
					}
					else if (result.statusCode == -2) {
						log.error("FindIt account retrieval failed - IOException", result.e);
					}
					else {
						log.error("FindIt account retrieval failed with code "+result.statusCode, result.e);
					}
				}
				callback.loginFail(result.statusCode);
			}
			else {
				log.debug("FindIt account data: $", result.content, 0);
				try {
					accountDataFromJson(result.content);
					if (log.isInfo()) {
						log.info("FindIt login completed - User="+userId+", Customer="+customerId+", Provider="+providerId);
					}
					// State becomes 3 before the callback, so the callback sees a ready session.
					state = 3;
					callback.loginSuccess();
				} catch (JSONException e) {
					log.error("FindIt account data parsing error", e);
					state = 0;
					// A body that cannot be parsed is reported as -4, the same code the login task
					// uses for a bad response.
					callback.loginFail(-4);
				}
			}
		}
	}
	
	/**
	 * Posts {"username":…,"password":…} as JSON to params[0]. On a 2xx response it extracts the
	 * token; otherwise it extracts the server's message.
	 */
	private class LoginAsynkTask extends AsyncTask<String, Void, LoginData> {
		@Override
		protected LoginData doInBackground(String... params) {
			URL url;
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException e) {
				return new LoginData(-3, e);
			}
			StringBuilder str = new StringBuilder();
			// JSONObject.quote adds the surrounding quotes and escapes special characters in the
			// username and password.
			str.append("{\"username\":").append(JSONObject.quote(params[1]));
			str.append(",\"password\":").append(JSONObject.quote(params[2]));
			str.append("}");
			// Starts as 200, so an IOException thrown before a response arrives is reported as -2,
			// not as a bogus HTTP code.
			int resultCode = HttpURLConnection.HTTP_OK;
			try {
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestMethod("POST");
				urlc.setDoOutput(true);
				urlc.setDoInput(true);
				urlc.setUseCaches(false);
				urlc.setRequestProperty("Content-type", "application/json");
				urlc.setConnectTimeout(20000);
				urlc.setReadTimeout(20000);
				OutputStreamWriter osw = new OutputStreamWriter(urlc.getOutputStream());
				osw.write(str.toString());
				osw.flush();
				resultCode = urlc.getResponseCode();
				osw.close();

				str.setLength(0);
				InputStreamReader isr = new InputStreamReader(urlc.getInputStream());
				char[] chr = new char[1024];
				int len;
				while ((len = isr.read(chr)) > 0) {
					str.append(chr, 0, len);
				}
				isr.close();
				urlc.disconnect();
			} catch (IOException e) {
				// An I/O error after a non-2xx response returns that HTTP code with no message.
				if (resultCode >= 200 && resultCode < 300)
					return new LoginData(-2, e);
				return new LoginData(resultCode);
			}
			LoginData result = new LoginData(resultCode);
			try {
				JSONObject json = new JSONObject(str.toString());
				// A 2xx response without a "token" key is turned into -4 with an explanatory
				// content string.
				if (resultCode >= 200 && resultCode < 300) {
					if (json.has("token")) {
						result.token = json.getString("token");
					}
					else {
						result.statusCode = -4;
						result.content = "No token in server response";
					}
				}
				else if (json.has("message")) {
					result.content = json.getString("message");
				}
			} catch (JSONException e) {
				// Unparseable JSON becomes -4 only on a 2xx response; otherwise the HTTP code is
				// kept.
				if (resultCode >= 200 && resultCode < 300) {
					result.statusCode = -4;
				}
				result.e = e;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(LoginData result) {
			loginTask = null;
			// A token's presence is the only test of success here; the account data still has to
			// be fetched before loginSuccess.
			if (result.token != null) {
				log.info("FindIt login successful - retrieve account data");
				token = result.token;
				state = 2;
				accountTask = new AccountAsynkTask();
				accountTask.execute(baseUrl+"api3/", token);
			}
			else {
				state = 0;
				if (log.isError()) {
					// A message from the server or from the missing-token case is logged in
					// preference to the generic code-based text.
					if (result.content != null) {
						log.error("FindIt login failed - "+result.content);
					}
					else if (result.statusCode == -4) {
						log.error("FindIt login failed - Invalid response");
					}
					else if (result.statusCode == -3) {
						log.error("FindIt login failed - Invalid URL", result.e);
					}
					else if (result.statusCode == -2) {
						log.error("FindIt login failed - IOException", result.e);
					}
					else {
						log.error("FindIt login failed with code "+result.statusCode, result.e);
					}
				}				
				callback.loginFail(result.statusCode);
			}
		}
	}
  }
