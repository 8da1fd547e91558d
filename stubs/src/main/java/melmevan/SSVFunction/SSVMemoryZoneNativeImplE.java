/*
 * STAND-IN for the native input memory zone of the SSV library (the vendor's native module,
 * which cannot be had here): zones held in Java memory. See README, "Stand-ins".
 */
package melmevan.SSVFunction;

import java.util.ArrayList;
import java.util.List;

public class SSVMemoryZoneNativeImplE {
	private final int capacity;
	private final List<byte[]> zones = new ArrayList<byte[]>();

	public SSVMemoryZoneNativeImplE(int capacity) {
		this.capacity = capacity;
	}

	public void prepare(int nbZones) {
		zones.clear();
	}

	public void attachZone(byte[] data) {
		if (data.length > capacity)
			throw new IllegalArgumentException("zone de " + data.length + " octets pour " + capacity);
		zones.add(data);
	}

	byte[] getZone(int i) {
		return zones.get(i);
	}
}
