/*
 * Shows a list of video entries, or a status message when there is no list, and starts playback
 * when an entry is tapped. onShown first shows the message for state 0, and a later setVideoList
 * call with a list swaps the message for a fresh adapter. Each row stores its 1-based position in
 * its view id so the shared click listener can look the entry up. Entries of type youtube are
 * played as a stream by url, and all others are played locally by id.
 */
package no.fenreza.poseidon.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.poseidon.R;

public class VideoListView extends ViewController {

	/**
	 * The state argument of setVideoList indexes this array, so only 0 to 2 are valid; any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	static final int[] STATE_LABELS = new int[] {
		R.string.povid_state_waiting, 
		R.string.povid_state_done, 
		R.string.povid_state_error
	};
	
	public VideoListView(ModuleController parentController, String viewName) {
		super(parentController, viewName);
	}

	@Override
	public void onShown(View view, String params) {
		// Shows the state-0 label until a caller supplies a list.
		setVideoList(0, null);
	}

	public void setVideoList(int state, List<DataNode> videoList) {
		ListView videoListView = (ListView) findViewById(R.id.list);
		TextView noList = (TextView) findViewById(R.id.nolist);
		// Only null shows the label; an empty non-null list still shows the list view, with no
		// rows.
		if (videoList != null) {
			noList.setVisibility(View.GONE);
			// A new adapter is built on each call, so the rows always reflect the latest list
			// passed in.
			VideoListAdapter adapter = new VideoListAdapter(videoListView.getContext(), videoList);
			videoListView.setAdapter(adapter);
			videoListView.setVisibility(View.VISIBLE);
		} else {
			videoListView.setVisibility(View.GONE);
			noList.setText(STATE_LABELS[state]);
			noList.setVisibility(View.VISIBLE);
		}
	}

	private class VideoListAdapter extends ArrayAdapter<DataNode> implements View.OnClickListener {

		public VideoListAdapter(Context context, List<DataNode> subNodes) {
			super(context, R.layout.povid_list_item, subNodes);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.povid_list_item, null);
			}

			DataNode videoData = getItem(position);
			TextView name = (TextView) view.findViewById(R.id.title);
			String videoName = videoData.getString("name", null);
			// A missing or empty name falls back to a 1-based label; for example, position 2 shows
			// "Video 3".
			if (videoName != null && !videoName.equals("")) {
				name.setText(videoName);
			} else {
				name.setText("Video " + (position + 1));
			}
			// The view id carries the 1-based list position for onClick
			view.setId(position + 1);
			view.setOnClickListener(this);
			return view;
		}

		@Override
		public void onClick(View v) {
			// Subtracting 1 undoes the offset set in getView; for example, id 3 gives item 2.
			DataNode videoData = getItem(v.getId() - 1);
			if (videoData != null) {
				// The type is compared ignoring case, and a missing type defaults to "", so that
				// entry is played locally.
				if (videoData.getString("type", "").equalsIgnoreCase("youtube")) {
					((PosVideoController) getController()).playVideoStream(videoData.getString("url", ""));
				} else {
					((PosVideoController) getController()).playVideoLocal(videoData.getString("id", ""));
				}
			}
		}
		
	}

}
