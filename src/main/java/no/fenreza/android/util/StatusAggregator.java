package no.fenreza.android.util;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.DataNode;

/*******************************************************************************
 * Class for ANDing status datapoints for use in UpdateProcessor subscribing to
 * status value elements. The processor examines a number of value elements and 
 * put the result in a target element
 * 
 *******************************************************************************
 */
public class StatusAggregator extends DataModel.DataProcessor {

	private final String id;
	private final List<String> subscrPaths;
	private final String resultPath;
	
	public StatusAggregator(String id, 
					  	    String resultPath) {
		this.id = id;
		this.subscrPaths = new ArrayList<String>();
		this.resultPath = resultPath;
	}

	public void addSubscrPath(String path) {
		subscrPaths.add(path);
	}
	public List<String> getSubscrPaths() {
		return subscrPaths;
	}
	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean process(DataHandle data, DataNode node) {
		// Valid and fresh bits start clear, so with no valid inputs or an empty path list the
		// result stays 0x0D.
		byte result = 0x0D;		// Up, still, ok
		boolean stableError = false;
		for (String p : subscrPaths) {
			// Missing values read as 0, which counts as invalid and is skipped.
			byte b = (byte)data.getInt(p, 0);
			if ((b & 2) != 0) {	// Input is valid
				result |= 0x02;
				if ((b & 1) == 0){	// Down
					result &= 0xfe;
				}
				if ((b & 4) == 0) { // Not ok
					result &= 0xfb;
				}
				if ((b & 8) == 0) {	// Transient error
					result &= 0xf7;
				}
				if ((b & 16) != 0) {	// Fresh
					result |= 16;
				}
				if ((b & 4) == 0 && (b & 8) != 0) {	// Stable error
					stableError = true;
				}
			}
		}
		// Runs after the loop so a stable error wins over any transient error; inputs 0x0B and
		// 0x07 give 0x03 in the loop, then 0x0B here.
		if (stableError) {
			// Clear ok bit and mark the error as stable
			result = (byte)((byte)(result & 0xfb) | (byte)8); 
		}
		data.setData(resultPath, (int)result);
		return true;
	}
}
