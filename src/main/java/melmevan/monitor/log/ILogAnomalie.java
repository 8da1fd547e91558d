package melmevan.monitor.log;

/**
 * Marker of the anomalie log locations.
 */
public interface ILogAnomalie {
}
