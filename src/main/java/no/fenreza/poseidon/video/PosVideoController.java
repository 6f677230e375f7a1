/*
 * Manages the video list view and video playback. On login it picks a retriever: the bundled demo
 * list for demo sessions, or else the HTTP retriever using the file server stored in persistent
 * properties. When the list view appears, a cached list younger than five minutes is shown
 * directly; otherwise the retriever runs and its callback refreshes the cache and the view.
 * Message id 1 plays a URL: http URLs open the YouTube activity, and anything else is treated as a
 * resource id for a local file.
 */
package no.fenreza.poseidon.video;

import android.content.Intent;

import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.android.modules.session.SessionConfig;
import no.fenreza.android.modules.session.SessionModule;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.file.PosFileSync;

/**
 * Controller for Video list and miniplayer module
 */
public class PosVideoController extends ModuleController
        implements SessionModule, VideoListRetriever.VideoListListener {

    /**
     * Null before login and after logout; replaced on each login.
     */
    VideoListRetriever listRetriever;
    VideoListView listView;

    //Cache of video list
    List<DataNode> videos = null;
    /**
     * Time in milliseconds of the last list reply, set even when the reply held no list.
     */
    long videoTimestamp = 0;

    public static ModuleDef defineModule() {
        ModuleDef def = new ModuleDef("video",
                PosVideoController.class);

        def.addView(new ViewDef("videoList", VideoListView.class,
                R.layout.povid_list_view));

        def.setConfCategory("video");
        // Streaming on a mobile network defaults to allowed.
        def.addConfItem(new MetaItemNode("mobileStreaming", Boolean.valueOf(true)));

        return def;
    }

    public PosVideoController(FenrezaApp app, ModuleDef def) {
        super(app, def);
    }

    @Override
    public void onLogin(SessionConfig sc) {
        if (sc.isDemo()) {
            listRetriever = new DemoVideoList(getApp());
        }
        else {
            //Load JSON file over HTTP
            String url = getApp().getPersistentProperties().getString("finditCtrl/fileServer", "");
            // The server URL is read with an empty default, and the session's account token
            // authenticates the requests.
            listRetriever = new HttpVideoRetriever(getApp(), log, url, sc.getAccountToken());
        }
    }

    @Override
    public void onLogout(boolean clearPersisted) {
        listRetriever = null;
    }

    @Override
    public void onMessage(DataMessage message) {
        // Any url starting with "http", including "https", is streamed.
        if (message.id == 1) {
            String url = message.getData().getString("url","");
            if (url.startsWith("http")) {
                playVideoStream(url);
            }
            else {
                playVideoLocal(url);
            }
        }
    }

    private boolean canStream() {
        boolean hasStream = true;
        // The setting is consulted only when the network value is below 2, or missing (-1); at 2
        // or above streaming is always allowed.
        if (getStateReg().getInt("/network/current", -1) < 2) {
            hasStream = getApp().getPersistentProperties().
                    getBoolean("video/mobileStreaming", true);
        }
        return hasStream;
    }

    void playVideoStream(String url) {

        if (!canStream()) {
            log.warn("No video streaming on mobile network");
            getApp().showPrompt(R.string.povid_nowifi, 3);
        }
        else {
            //Get YouTube video ID from URL first
            int i = url.indexOf("v=");
            // A URL without "v=" cannot yield a video id, so the user gets a prompt instead.
            if (i < 0) {
                log.warn("Invalid YouTube URL - could not find video ID");
                getApp().showPrompt(R.string.povid_nowifi, 3);
            } else {
                Intent intent = new Intent(getApp(), YoutubeActivity.class);
                // The id runs from after "v=" to the next '&' or to the end, so
                // "watch?v=abc123&t=10" gives "abc123".
                int end = url.indexOf('&', i);
                intent.putExtra("videoId", end < 0 ? url.substring(i + 2) : url.substring(i + 2, end));
                getApp().startActivity(intent, false, null);
            }
        }
    }

    void playVideoLocal(String resourceId) {
        log.error("Play video file $", resourceId, 0);
        PoseidonController pc = (PoseidonController)getApp().
                getModuleController("poseidonCtrl");
        PosFileSync pfs = pc.getFileManager();
        // The resource id is resolved to a local path; with no local file, only a warning is
        // logged.
        String file = pfs.getFilePath(resourceId);
        if (file != null) {
            Intent intent = new Intent(getApp(), VideoActivity.class);
            intent.putExtra("file", file);
            getApp().startActivity(intent, false, null);
        }
        else {
            log.warn("Could not find file for resourceId $", resourceId, 0);
        }
    }

    @Override
    public void onViewShown(String viewId, ViewController view, String paramStr) {
        if (viewId.equals("videoList")) {
            listView = (VideoListView)view;
            // 300000 ms is five minutes. A list received at time t is reused when the view is
            // shown at t+299999 and fetched again at t+300001. A null cached list always triggers
            // a fetch.
            if (videos != null && videoTimestamp + 300000 >= System.currentTimeMillis()) {
                listView.setVideoList(1, videos);
            }
            else {
                // The reply arrives later through onVideoList or onVideoListError, which check
                // listView because the view may be gone by then.
                listRetriever.execute(PosVideoController.this);
            }
        }
    }

    @Override
    public void onViewRemoved(String viewId, boolean finished) {
        if (viewId.equals("videoList")) {
            listView = null;
        }
    }

    /**
     * Callback from list retriever
     * @param replyData Video list data, or null if there is none
     */
    @Override
    public void onVideoList(DataNode replyData) {
        videoTimestamp = System.currentTimeMillis();
        // Reset first, so a null reply leaves no cached list and the next view shown fetches
        // again.
        videos = null;
        if (replyData!=null) {
            videos = replyData.getChildNodes("videos", null);
        }
        if (listView != null) {
            // Code 1 delivers the list, which may be null.
            listView.setVideoList(1, videos);
        }
    }

    @Override
    public void onVideoListError(int code, String message, Exception e) {
        // Errors leave the cache untouched and send code 2 with no list to a view that is shown.
        log.error(message, e);
        if (listView != null) {
            listView.setVideoList(2, null);
        }
    }
}
