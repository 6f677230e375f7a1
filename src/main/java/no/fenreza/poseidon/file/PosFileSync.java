/*
 * Keeps a local folder in step with a server-provided file list. start picks either the networked
 * list fetcher and downloader, when a token is given, or the asset-based demo pair, when the token
 * is null. A list arrives in onFileList, which sets the download URLs, hands the list to the
 * inherited syncStorage, and reschedules a refresh every ten minutes. Progress and errors from the
 * fetcher and the sync manager are folded into the status bitmask. That bitmask and the counters
 * are written to stateHandle in one transaction per change. stop cancels the timer and the
 * transfers and resets all state values.
 */
package no.fenreza.poseidon.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.OutputStream;
import java.util.List;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.data.filesync.FileSyncDef;
import no.fenreza.android.data.filesync.FileSyncManager;
import no.fenreza.android.util.FileUtils;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.log.Logger;

public class PosFileSync extends FileSyncManager implements FileSyncManager.FileSyncListener, FileListFetcher.FileListListener {

	protected String token, type;
	protected String baseUrl;
	/**
	 * Bit flags: 16 is set while a list fetch runs, and 4 and 8 are set or cleared by list,
	 * download and count callbacks.
	 */
	protected int status;

	protected List<FileSyncDef> fileDefs;

	/**
	 * Ten minutes, 600000 ms, between list refreshes.
	 */
	protected long listSyncInterval = 10 * 60 * 1000l;
	protected DataHandle stateHandle;
	protected Handler handler;
	protected FenrezaApp app;

	protected FileListFetcher listFetcher;
	protected FileDownloader downloader;
	
	public PosFileSync(FenrezaApp app, Logger log, String type, DataHandle stateHandle) {
		super(app, log);
		this.app = app;
		this.type = type;
		this.stateHandle = stateHandle;
		handler = new Handler();
		setStorageFolder(FileUtils.getExternalFilePath(app) + "/" + type, true);
	}

	public void start(String baseUrl, String token) {
		if (baseUrl.endsWith("/"))
			this.baseUrl = baseUrl;
		else
			this.baseUrl = baseUrl + "/";
		this.token = token;
		
		// A null token selects demo mode with asset-backed fetcher and downloader.
		if (token != null) {
			log.info("Starting file sync with token");
			downloader = new FileDownloader(token);
			if (listFetcher == null)
				listFetcher = new FileListFetcher(context, log, this.token);
		}
		else {
			// Demo mode
			log.info("Starting file sync in demo mode");
			downloader = new OfflineDownloader(app);
			if (listFetcher == null)
				listFetcher = new OfflineListFetcher(context, log);
		}
		
		// Resets the flags to 3, dropping 4, 8 and 16 from any earlier run.
		status = 3;
		stateHandle.startTransaction();
		stateHandle.setValue("status", status);
		stateHandle.setValue("synced", 0);
		stateHandle.setValue("waiting", 0);
		stateHandle.setValue("error", 0);
		stateHandle.commitTransaction();
		
		refreshFileList();
	}

	public void stop(boolean clearPersisted) {
		log.info("Shutting down file sync");

		// The pending refresh is removed first so the timer cannot restart a fetch during
		// shutdown.
		handler.removeCallbacks(listSyncTimer);
		token = null;
        if (listFetcher != null) {
            listFetcher.abortTransaction();
            listFetcher = null;
        }

		stopSync();
		downloader = null;

		if (clearPersisted)
			clearFolder();

		stateHandle.startTransaction();
		stateHandle.setValue("status", 0);
		stateHandle.setValue("synced", 0);
		stateHandle.setValue("waiting", 0);
		stateHandle.setValue("error", 0);
		stateHandle.setValue("errCode", null);
		stateHandle.commitTransaction();
	}

	public void refreshFileList() {
		// Does nothing before start or after stop, when no fetcher exists.
		if (listFetcher == null)
			return;

		// Cancels the scheduled refresh and any running request so only one fetch and one timer
		// are active at a time.
		handler.removeCallbacks(listSyncTimer);
		listFetcher.abortTransaction();
		log.info("Retrieving route file list");
		// Bit 16 stays set until onFileListError clears it, or until onFileStatusUpdate reports
		// zero waiting files.
		status |= 16;
		stateHandle.startTransaction();
		stateHandle.setValue("status", status);
		stateHandle.commitTransaction();
		listFetcher.getRouteList(baseUrl, this);
	}

	public void clearAll() {
		if (listFetcher == null)
			return;

		log.info("File syncer deleting all data");
		handler.removeCallbacks(listSyncTimer);
		listFetcher.abortTransaction();
		stopSync();
		clearFolder();
		// The cached defs are dropped, and the refresh below downloads everything again.
		fileDefs = null;
		refreshFileList();
	}

	Runnable listSyncTimer = new Runnable() {

		@Override
		public void run() {
			refreshFileList();
		}
	};

	// ---- FileListListener methods ----

	@Override
	public void onFileList(List<FileSyncDef> fileList) {
		log.info("PosFileSync got list of # route files", null, fileList.size());
		stopSync();
		fileDefs = fileList;
        if (fileDefs != null && fileDefs.size() > 0) {
			for (FileSyncDef fsd : fileDefs)
				fsd.setUrl(baseUrl + "files/resource.php?resourceID=" + fsd.getFile());
            syncStorage(fileDefs, 0, this);
        }
		else {
            // An empty list is reported as zero counts, which clears 16 and sets 4 and 8.
            onFileStatusUpdate(0, 0, 0);
        }
		// Each list result schedules the next refresh, so fetching repeats every listSyncInterval.
		handler.postDelayed(listSyncTimer, listSyncInterval);
	}

	@Override
	public void onFileListError(int code, String message, Exception e) {
		log.error("Error retrieving file list: " + message, e);
		status &= ~4;
		// Codes -1 and -2 clear bit 8; any other code sets it.
		if (code == -2 || code == -1)
			status &= ~8;
		else
			status |= 8;
		status &= ~16;
		stateHandle.startTransaction();
		stateHandle.setValue("status", status);
		stateHandle.setValue("errCode", code);
		stateHandle.commitTransaction();

		// Retries after the same interval as a successful fetch.
		handler.postDelayed(listSyncTimer, listSyncInterval);
	}

	@Override
	protected LogEvent downloadFile(FileSyncDef fileDef, OutputStream os) {
		// Routes the inherited sync's downloads to whichever downloader start chose; this fails if
		// called after stop.
		return downloader.downloadFile(fileDef, os);
	}
	
	// ---- FileSyncListener methods ----
	@Override
	public void onFileSynced(FileSyncDef fileDef) {
		log.info("File $ synced", fileDef.getFile(), 0);
	}

	@Override
	public void onFileSyncError(FileSyncDef fileDef, LogEvent error, boolean tempError) {
        if (log.isError())
		    log.error("Error downloading file " + fileDef.getFile() + " - " + error.getEvent());
		// Bits 4 and 8 change only if 4 is set or 8 is clear; otherwise a later error leaves them
		// as they are.
		if ((status & 4) != 0 || (status & 8) == 0) {
			status &= ~4;
			if (tempError)
				status &= ~8;
			else
				status |= 8;
		}
		stateHandle.startTransaction();
		stateHandle.setValue("status", status);
		stateHandle.setValue("errCode", error.getCode());
		stateHandle.commitTransaction();
	}

	@Override
	public void onFileStatusUpdate(int synced, int waiting, int error) {
		// Bit 16 clears only once no files are waiting, so it spans the list fetch and all its
		// downloads.
		if (waiting == 0)
			status &= ~16;
		if (error == 0) {
			status |= 4;
		}
		if (waiting == 0 && error == 0)
			status |= 8;

		stateHandle.startTransaction();
		stateHandle.setValue("status", status);
		stateHandle.setValue("synced", synced);
		stateHandle.setValue("waiting", waiting);
		stateHandle.setValue("error", error);
		stateHandle.commitTransaction();
	}
	
	@Override
	public void onFilesDeleted(int numberOfFiles) {	
	}

	@Override
	protected FileSyncDef defFromUrl(String url) {
		FileSyncDef def = null;
		// Searches the inherited fileList, not fileDefs, and returns null when either the URL or
		// that list is null.
		if (url == null || fileList == null)
			return def;

		// Strings starting with "http" match against download URLs; any other string matches
		// against stored file names.
		if (url.startsWith("http")) {
			for (FileSyncDef fs : fileList) {
				if (url.equals(fs.getUrl())) {
					def = fs;
					break;
				}
			}
		}
		else {
			for (FileSyncDef fs : fileList) {
				if (url.equals(fs.getFile())) {
					def = fs;
					break;
				}
			}
		}
		return def;
	}
	
	public Bitmap loadBitmap(String file, int sampleSize) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = sampleSize;
		// storagePath is concatenated directly with file; a sampleSize of 4 decodes at a quarter
		// of the width and height.
		return BitmapFactory.decodeFile(storagePath + file, opt);
	}

}
