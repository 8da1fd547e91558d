/*
 * STAND-IN for the native output memory zone of the SSV library (the vendor's native module,
 * which cannot be had here): zones held in Java memory. See README, "Stand-ins".
 */
package melmevan.SSVFunction;

import java.util.HashMap;
import java.util.Map;

public class SSVMemoryZoneNativeImplS {
	private final Map<Integer, byte[]> zones = new HashMap<Integer, byte[]>();

	/**
	 * Null when the library wrote nothing there.
	 */
	public byte[] getZone(int i) {
		return zones.get(i);
	}

	void setZone(int i, byte[] data) {
		zones.put(i, data);
	}
}
