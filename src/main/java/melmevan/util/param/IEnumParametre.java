package melmevan.util.param;

/**
 * An enum of request parameters.
 */
public interface IEnumParametre {
	Parametre getParametre();

	Parametre[] listeParametres();
}
