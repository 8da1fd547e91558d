package melmevan.lecteur.serveur;

/**
 * Messages to the user; "" clears the message.
 */
public interface IMessage {
	void showBallonTooptils(String text);
}
