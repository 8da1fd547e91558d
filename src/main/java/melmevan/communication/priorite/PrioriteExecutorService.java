package melmevan.communication.priorite;

public interface PrioriteExecutorService {
	/**
	 * The priority of a database call.
	 */
	enum Priority {
		HIGH
	}
}
