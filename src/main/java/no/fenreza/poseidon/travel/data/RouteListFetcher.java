/*
 * Fetches the route file list for syncing. getServerPath gives the server path to query. parseList
 * turns the JSON array from the server into one FileSyncDef per element, carrying its resource id,
 * hash and MIME type.
 */
package no.fenreza.poseidon.travel.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.data.filesync.FileSyncDef;
import no.fenreza.lib.log.Logger;
import no.fenreza.poseidon.file.FileListFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteListFetcher extends FileListFetcher
{

	public RouteListFetcher(Context context, Logger log, String token)
	{
		super(context, log, token);
	}

	@Override
	protected String getServerPath()
	{
		// A path relative to the server base URL, which asks for resources of type route.
		return "files/resource.php?type=route";
	}

	@Override
	protected List<FileSyncDef> parseList(String jsonStr) throws JSONException
	{
		// An empty array gives an empty list, and any element missing resourceID, md5 or mime
		// throws JSONException, which fails the whole list.
		JSONArray jarr = new JSONArray(jsonStr);
		List<FileSyncDef> files = new ArrayList<FileSyncDef>();
		JSONObject jo;
		FileSyncDef fsd;
		for (int i = 0; i < jarr.length(); i++)
		{
			jo = jarr.getJSONObject(i);
			fsd = new FileSyncDef();
			// The resource id becomes the file name. RouteDataManager hashes that name to get the
			// trip id.
			fsd.setFile(jo.getString("resourceID"));
			fsd.setHash(jo.getString("md5"));
			fsd.setFiletype(jo.getString("mime"));
			files.add(fsd);
		}
		return files;
	}

}
