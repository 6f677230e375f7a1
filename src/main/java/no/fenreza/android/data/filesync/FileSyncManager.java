package no.fenreza.android.data.filesync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.log.Logger;

public abstract class FileSyncManager implements DataHandle.DataUpdateSubscriber{
	public interface FileSyncListener {
		void onFileSynced(FileSyncDef fileDef);
		void onFileStatusUpdate(int synced, int wait, int error);
		void onFileSyncError(FileSyncDef fileDef, LogEvent le, boolean temp);
		void onFilesDeleted(int deleted);
	}

	public interface LocalListListener {
		void onLocalList(List<FileSyncDef> fileDef);
	}

	public interface LoadFileListener<T> {
		
	}
	
	protected final Logger log;
	protected final Context context;
	
	// single file download task
	private FileDownloadTask downloadTask;
	private FileCheckTask checkTask; 
	private LocalListTask listTask;
	protected LocalListListener localListListener;

	
	/**
	 * The file definitions used for synchronization 
	 */
	protected List<FileSyncDef> fileList;
	
	/**
	 * Local folder where files are saved
	 */
	protected String storagePath = "";

	/**
	 * Delete all other files in given folder (storagePath)
	 */
	protected boolean deleteFiles = false;
	
	/** 
	 * Interval between download attempts after error (shorter than normal sync interval) 
	 */
	protected long retryInterval = 60000;
	
	protected long syncInterval;	
	protected int connection = -1;	
	protected boolean isActive = false;
	protected int syncIndex = -1;
	protected int syncCount = 0,waitCount = 0,errorCount = 0;
	protected Handler handler;
	protected List<FileSyncListener> syncListeners;

	public FileSyncManager(Context ctx, Logger logger) {
		this.context = ctx;
		this.log = logger;
		handler = new Handler();
		syncListeners = new ArrayList<FileSyncListener>();
	}
	
	/**
	 * Set a local folder for storing synced files
	 * @param path - local folder to store files
	 * @param deleteOthers - delete other files in folder at each sync (folder refreshed totally)
	 */
	public void setStorageFolder(String path, boolean deleteOthers) {
		if (isActive || listTask != null)
			throw new IllegalStateException("Can't configure folder when sync is running");
		if (path == null) {
			storagePath = "";
			deleteFiles = false;
		}
		else {
			storagePath = path;
			// Paths are built by joining strings, so the separator is needed: "/sdcard/maps"
			// becomes "/sdcard/maps/".
			if (!storagePath.endsWith(File.separator))
				storagePath += File.separator;
			deleteFiles = deleteOthers;
		}
	}

	/**
	 * Delete all files from local storage
	 */
	public void clearFolder() {
		if (isActive || listTask != null)
			throw new IllegalStateException("Can't clear folder when sync is running");
		int count = 0;
		if (storagePath != null && !storagePath.equals("")) {
			File f = new File(storagePath);
			if (f.exists()) {
				String files[] = f.list();
				if (files != null) {
					// Only direct entries are removed; File.delete fails on non-empty subfolders
					// and those are not counted.
					for (int i = 0; i < files.length; i++) {
						File file = new File(storagePath + files[i]);
						if (file.delete())
							count++;
					}
				}
			}
		}
		log.info("FileSyncManager clearFolder deleted # files",null,count);
	}
	
	@Override
	public void onDataValueUpdate(DataHandle data, DataNode node) {
		// listen for data connection status
		int old = connection;
		connection = node.getInt("current",0);
		// Only a change from no connection (0) to a connection restarts a waiting download at
		// once. The initial -1 is not treated as offline.
		if (old == 0 && connection > 0 && isActive) {
			if (waitCount > 0 && downloadTask == null) {
				// Drop the pending retry so the same file is not started twice.
				handler.removeCallbacks(retryTimer);
				startDownloadTask();
			}
		}
		
	}
	
	/**
	 * Start file synchronization.
	 * <p>Each file is stored in the local storage folder under its file name.</p>
	 * <p>Using the $url$ as ID, we can use it to load the local file.</p>
	 * @param files - list of file definitions to download
	 * @param interval - interval between rechecking for updates (new files)
	 * @param listener - Notifications when files are synced
	 */
	public void syncStorage(List<FileSyncDef> files, long interval, FileSyncListener listener) {
		if (isActive)
			throw new IllegalStateException("FileSyncManager is already running");
		// A pending local list would overwrite fileList when it finishes, so it is dropped before
		// sync starts.
		if (listTask != null) {
			listTask.cancel(true);
			listTask = null;
			localListListener = null;
		}
		fileList = files;
		syncInterval = interval;
		// Listeners build up across runs until stopSync clears them.
		syncListeners.add(listener);
		if (!isActive)
			((FenrezaApp) context.getApplicationContext()).getStateManager().getRootHandle().activateProvider(this, "network", null);
		isActive = true;
		syncCount = 0;
		waitCount = 0;
		errorCount = 0;
		if (log.isInfo())
			log.info("FileSync activated: FILES="+files.size()+" INTERVAL="+interval/1000+"sec");
		checkTask = new FileCheckTask(storagePath,deleteFiles);
		checkTask.execute(fileList);
	}
	
	private void fileCheckDone(FileCheckResult result) {
		this.checkTask = null;
		// update synced/wait-counts
		int sync=0, wait=0;
		// fileStatus is index-aligned with fileList, because the check task walked the same list
		// in order.
		for (int i=0; i < result.fileStatus.length; i++) {
			// files with a permanent error (status 1) are not updated
			if (fileList.get(i).getStatus() == 1)
				continue;
			
			if (result.fileStatus[i] == 3) {
				fileList.get(i).setStatus(3);
				sync++;
			}
			else {
				fileList.get(i).setStatus(2);
				wait++;
			}
		}
		if (log.isInfo())
			log.info("FileSync check: SYNCED="+sync+" UNSYNCED="+wait+" ERROR="+errorCount);
		// Listeners hear about count changes only, not every periodic check.
		if (sync != syncCount || wait != waitCount) {
			syncCount = sync; waitCount = wait;
			for (FileSyncListener fsl : syncListeners)
				fsl.onFileStatusUpdate(syncCount, waitCount, errorCount);
		}
		if (result.deletedFiles > 0) {
			for (FileSyncListener fsl : syncListeners)
				fsl.onFilesDeleted(result.deletedFiles);
		}
		if (wait > 0) {
			syncIndex = 0;
			startDownloadTask();
		}
		else if (syncInterval > 0) {
			log.debug("Next sync in # seconds",null,(int)(syncInterval/1000));
			handler.postDelayed(syncTimer, syncInterval);
		}		
	}
	
	protected Runnable syncTimer = new Runnable() {
		@Override
		public void run() {
			checkTask = new FileCheckTask(storagePath,deleteFiles);
			checkTask.execute(fileList);
		}
	};

	protected Runnable retryTimer = new Runnable() {
		@Override
		public void run() {
			startDownloadTask();
		}
	};
	
	private void startDownloadTask() {
		if (connection == 0)
			fileDownloadError(nextToSync(),new LogEvent(null,"No network connection",-1,null));
		else {
			log.info("Download file $",nextToSync().getUrl(),0);
			downloadTask = new FileDownloadTask(storagePath);
			downloadTask.execute(nextToSync().getCopy());
		}
	}
	
	private FileSyncDef nextToSync() {
		FileSyncDef result = null;
		// Status 2 means waiting for download; other files are skipped. Returns null when no
		// waiting file is left at or after syncIndex.
		while (result == null && syncIndex < fileList.size()) {
			if (fileList.get(syncIndex).getStatus() == 2)
				result = fileList.get(syncIndex);
			else
				syncIndex++;
		}
		return result;
	}

	// abstract - how to download a file from URL into an output stream
	protected abstract LogEvent downloadFile(FileSyncDef fileDef, OutputStream os);
	
	private void fileDownloadDone(FileSyncDef fileDef, LogEvent le) {
		downloadTask = null;
		log.info(le.getEvent());
		syncCount++; waitCount--;
		fileDef.setStatus(3);
		for (FileSyncListener fsl : syncListeners) {
			fsl.onFileSynced(fileDef);
			fsl.onFileStatusUpdate(syncCount, waitCount, errorCount);
		}

		// waitCount drives the loop: each finished file moves to the next waiting one until none
		// are left.
		if (waitCount > 0) {
			syncIndex++;
			startDownloadTask();
		}
		else if (syncInterval > 0) {
			log.debug("Next sync in # seconds",null,(int)(syncInterval/1000));
			handler.postDelayed(syncTimer, syncInterval);
		}
	}
	
	private void fileDownloadError(FileSyncDef fileDef, LogEvent le) {
		downloadTask = null;
		log.error(le.getEvent(),le.getException());
		boolean tempError = false;
		// Codes 0 (write IOException), -1 (no network) and -2 count as temporary: the file keeps
		// status 2, counts stay the same and the same syncIndex is retried after retryInterval.
		if (le.getCode() == 0 || le.getCode() == -2 || le.getCode() == -1) {
			tempError = true;
		}
		else {
			fileDef.setStatus(1);
			waitCount--; errorCount++;
		}
		for (FileSyncListener fsl : syncListeners) {
			fsl.onFileSyncError(fileDef,le,tempError);
			if (!tempError)
				fsl.onFileStatusUpdate(syncCount, waitCount, errorCount);
		}
		
		if (tempError) {
			log.info("Temp. sync error - try again in # seconds",null,(int)(retryInterval/1000));
			handler.postDelayed(retryTimer, retryInterval);
		}
		else if (waitCount > 0) {
			syncIndex++;
			startDownloadTask();
		}
		else if (syncInterval > 0) {
			log.debug("Next sync in # seconds",null,(int)(syncInterval/1000));
			handler.postDelayed(syncTimer, syncInterval);
		}
	}

	protected FileSyncDef defFromUrl(String url) {
		if (url == null || fileList == null)
			return null;
		for (FileSyncDef def : fileList) {
			if (url.equals(def.url))
				return def;
		}
		return null;
	}
	
	
	/**
	 * Stop the running synchronization and release any listening resources.
	 */
	public void stopSync() {
		if (listTask != null) {
			listTask.cancel(true);
			listTask = null;
			localListListener = null;
		}
		if (isActive) {
			// Cancelled AsyncTasks do not run onPostExecute, so no callback reaches the cleared
			// listeners after this.
			isActive = false;
			((FenrezaApp) context.getApplicationContext()).getStateManager().getRootHandle().deactivateProvider(this, "network");
			log.info("FileSync deactivated");
			handler.removeCallbacks(syncTimer);
			handler.removeCallbacks(retryTimer);
			syncListeners.clear();
			if (checkTask != null) {
				checkTask.cancel(true);
				checkTask = null;
			}
			if (downloadTask != null) {
				downloadTask.cancel(true);
				downloadTask = null;
			}
		}
	}
	

	// Reading local file list based on local file names (not URL)
	private class LocalListTask extends AsyncTask<String,Void,Object> {
		@Override
		protected Object doInBackground(String... paths) {			
			List<FileSyncDef> result = new ArrayList<FileSyncDef>();
			File f = new File(paths[0]);
			String files[] = f.list();
			if (files != null) {
				for (int i=0; i < files.length; i++) {
					FileSyncDef fsd = new FileSyncDef();
					fsd.setFile(files[i]);
					result.add(fsd);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object fileDefs) {
			// These definitions hold only local file names, built from the folder listing.
			fileList = (List<FileSyncDef>)fileDefs;
			listTask = null;
			localListListener.onLocalList(fileList);
		}
		
	}

	/**
	 * Load a file from local storage by its URL.
	 * <p>The bitmap is only loaded when no listener is given and the file is synced.</p>
	 * @param url - file URL
	 * @param listener - optional loadFile listener
	 * @return file object loaded from local storage, or null
	 */
	public Bitmap loadBitmapUrl(String url, LoadFileListener<Bitmap> listener) {
		FileSyncDef fsd = defFromUrl(url);
		Bitmap result = null;
		// A given listener always makes this return null; the bitmap is only decoded for a synced
		// file (status 3).
		if (listener == null && fsd != null) {
			// return the local file (if synced)
			if (fsd.status == 3)
				result = BitmapFactory.decodeFile(this.storagePath + fsd.file);
		}
		
		return result;
	}
	
	/**
	 * Get local file path for URL
	 * @param url - file Url (ID)
	 * @return file path for URL, or null
	 */
	
	public String getFilePath(String url) {
		// The path is returned whether or not the file has been synced yet.
		FileSyncDef fsd = defFromUrl(url);
		if (fsd == null || fsd.file == null)
			return null;
		else
			return this.storagePath + fsd.file;
	}
	
	/**
	 * Canonical paths resolve ".." and links, so a file name like "../x" is rejected. The trailing
	 * separator keeps a sibling such as "/data/files2" from passing as inside "/data/files".
	 */
	private static boolean isInsideFolder(String base, String name) throws IOException {
		// An empty base is the current folder, matching how an empty storagePath is joined to
		// names.
		String folder = new File(base.equals("") ? "." : base).getCanonicalPath();
		if (!folder.endsWith(File.separator))
			folder += File.separator;
		String target = new File(base + name).getCanonicalPath();
		return target.startsWith(folder);
	}
	
	class FileCheckResult {
		int deletedFiles = 0;
		int[] fileStatus;
		String debug;
	}
	
	// Check file status for all files in list 
	private class FileCheckTask extends AsyncTask<Object,Void,FileCheckResult> {
		private final String path;
		private final boolean delete;
		
		FileCheckTask(String path, boolean delete) {
			this.path = path;
			this.delete = delete;
		}
		
		@Override
		protected FileCheckResult doInBackground(Object ... fileDefs) {
			List<FileSyncDef> allFiles = (List<FileSyncDef>)fileDefs[0];
			FileCheckResult result = new FileCheckResult();

			result.fileStatus = new int[allFiles.size()];		
			int i = 0;
			// Check status of all files in list
			for (FileSyncDef def: allFiles) {
				// Update status of file (length, timestamp..)
				File f = new File(path + def.getFile());
				int status = 2;
				if (f.exists()) {
					status = 3;
					// A size or timestamp of 0 or less means not given, and that check is skipped.
					if (def.getFilesize() > 0 && f.length() != def.getFilesize())
						status = 2;
					if (def.getTimestamp() > 0 && f.lastModified() != def.getTimestamp())
						status = 2;
					// Check md5sum
					if (def.getHash() != null)
						try {
							MessageDigest md = MessageDigest.getInstance("MD5");
							FileInputStream fis = new FileInputStream(f);
							try {
							byte[] dataBytes = new byte[1024];
							int nread = 0; 

							while ((nread = fis.read(dataBytes)) != -1) {
								md.update(dataBytes, 0, nread);
							};
							} finally {
								fis.close();
							}
							byte[] mdbytes = md.digest();

							//convert the byte to hex format
							StringBuffer sb = new StringBuffer("");
							for (int k=0; k < mdbytes.length; k++) {
								// Adding 0x100 forces three hex digits and substring(1) keeps the
								// last two, so leading zeros survive: byte 0x0a gives "10a", then
								// "0a".
								sb.append(Integer.toString((mdbytes[k] & 0xff) + 0x100, 16).substring(1));
							}
							String hash = sb.toString();
							result.debug = "def="+def.getHash()+" - file.md5="+hash;
							// Case is ignored, so upper or lower case hex hashes both match.
							if (!hash.equalsIgnoreCase(def.getHash()))
								status = 2;
						}
					catch (Exception e) { status = 2; }
				}
				result.fileStatus[i++] = status;
			}
			
			// Delete all files not in list (optional)
			if (delete) {
				// Get list of files
				String files[] = (new File(path)).list();
				if (files != null) {
					for (int k=0; k < files.length; k++) {
						boolean found = false;
						for (FileSyncDef fsd : allFiles) {
							// Entries are matched by file name only; anything else in the folder,
							// subfolders included, is deleted.
							if (fsd.getFile().equals(files[k])) {
								found = true; break;
							}
						}
						if (!found) {
							// delete file not in list
							new File(path + files[k]).delete();
							// Counted whether or not the delete succeeded.
							result.deletedFiles++;
						}
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(FileCheckResult result) {
			if (result.deletedFiles > 0 && log.isInfo())
				log.info("FileSyncManager deleted "+result.deletedFiles+" files");
			if (log.isInfo() && result.debug != null)
				log.info(result.debug);
			fileCheckDone(result);
		}
	}
	
	private class FileDownloadTask extends AsyncTask<FileSyncDef,Void,LogEvent> {
		private final String path;

		FileDownloadTask(String path) {
			this.path = path;
		}
		
		@Override
		protected LogEvent doInBackground(FileSyncDef ... params) {
			LogEvent result;
			FileSyncDef def = params[0];
			try {
				// Refused for good (code -3): a temporary error would retry this file forever.
				if (def.getFile() == null || !isInsideFolder(path, def.getFile()))
					return new LogEvent(null,"File name outside storage folder: "+def.getFile(),-3,null);
				// Create folders for file path first (if necessary)
				File f = new File(path + def.getFile());
				File parent = f.getParentFile();
				if (parent != null)
					parent.mkdirs();
				// The task closes the stream after downloadFile returns.
				OutputStream os = new FileOutputStream(path + def.getFile());
				try {
					result = downloadFile(def,os);
					os.flush();
				} finally {
					os.close();
				}
			} catch (IOException e) {
				result = new LogEvent(null,"IOException writing file "+def.getFile(),0,e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(LogEvent result) {
			if (result.isError())
				fileDownloadError(fileList.get(syncIndex), result);
			else
				fileDownloadDone(fileList.get(syncIndex), result);
		}
	}
	
}
