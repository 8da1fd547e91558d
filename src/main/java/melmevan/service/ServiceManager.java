package melmevan.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the services, keyed by their interface.
 */
public class ServiceManager {
	private static final ServiceManager INSTANCE = new ServiceManager();
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

	public static ServiceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Null when nothing is registered under the key.
	 */
	public Object get(Class<?> key) {
		return services.get(key);
	}

	public void put(Class<?> key, Object service) {
		services.put(key, service);
	}
}
