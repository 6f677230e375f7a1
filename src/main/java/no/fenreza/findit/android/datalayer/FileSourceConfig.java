/*
 * Keeps, per data type, which demo file is read next. getFileName builds the name from a FileDef's
 * base name, its counter and the shared ending. incrementFiles advances every counter and
 * resetFileCounts rewinds all of them. setFileDone marks one type finished, after which its name
 * is null.
 */
package no.fenreza.findit.android.datalayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class makes it easier to control the data being returned from file
 * when handling a demo case
 */
public class FileSourceConfig {
	private Map<String, FileDef> fileDefs = new HashMap<String, FileDef>();
	private String fileEnding;
	
	public FileSourceConfig(String fileEnding) {
		this.fileEnding = fileEnding;
	}
	public void addFileType(String dataType, FileDef fileDef) {
		fileDefs.put(dataType, fileDef);
	}
	public String getFileName(String dataType) {
		FileDef def=fileDefs.get(dataType);
		String fileName=null;
		// An unregistered type and a finished type both give null, which callers read as no more
		// files.
		if (def == null || def.done) {
			fileName = null;
		} else {
			StringBuilder fnameBuild = new StringBuilder(def.name);
			// Counter 0 omits the suffix, so base "items" with ending "json" gives "items.json",
			// and counter 2 gives "items_2.json".
			if (def.currentFileNumber > 0) {
				fnameBuild.append('_').append(def.currentFileNumber);
			}
			fnameBuild.append('.').append(fileEnding);
			fileName = fnameBuild.toString();
		}
		return fileName;
	}
	public void resetFileCounts() {
		Iterator<Map.Entry<String, FileDef>> it = fileDefs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, FileDef> entr=it.next();
			entr.getValue().reset();
		}
	}
	public void incrementFiles() {
		Iterator<Map.Entry<String, FileDef>> it = fileDefs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, FileDef> entr=it.next();
			entr.getValue().increment();
		}
	}
	/**
	 * The type must have been added first.
	 */
	public void setFileDone(String dataType) {
		FileDef def=fileDefs.get(dataType);
		def.done = true;
	}
	
	public static class FileDef {
		String name;
		int maxFileNumber;
		int  currentFileNumber=0;
		boolean done=false;
		boolean circular=false;
		
		public FileDef(String name, int fileCount, boolean circular) {
			this.name = name;
			this.maxFileNumber = fileCount;
			this.circular = circular;
		}
		void reset() {
			currentFileNumber=0;
			done=false;
		}
		void increment() {
			if (done || maxFileNumber == 0) return;
			// With a max of 3 the counter stops at 3, or wraps to 0 when circular.
			if (currentFileNumber < maxFileNumber) { 
				currentFileNumber++;
			}
			else if (circular) {
				currentFileNumber=0;
			}
		}
	}
}
