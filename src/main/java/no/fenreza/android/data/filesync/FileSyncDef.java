package no.fenreza.android.data.filesync;

/**
 * A file to keep in local storage: its URL, local file name and the checks for it. Status is 0
 * new, 1 permanent error, 2 waiting for download and 3 synced. A size or timestamp of 0 or less
 * is not checked.
 */
public class FileSyncDef {
	String url;
	String file;
	String hash;
	String filetype;
	int status = 0;
	long filesize = 0;
	long timestamp = 0;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getFilesize() {
		return filesize;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public FileSyncDef getCopy() {
		FileSyncDef c = new FileSyncDef();
		c.url = url;
		c.file = file;
		c.hash = hash;
		c.filetype = filetype;
		c.status = status;
		c.filesize = filesize;
		c.timestamp = timestamp;
		return c;
	}
}
