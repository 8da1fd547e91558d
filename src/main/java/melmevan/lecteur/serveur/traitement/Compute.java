package melmevan.lecteur.serveur.traitement;

import melmevan.communication.LogString;
import melmevan.communication.protocole.FieldSegment;
import melmevan.core.Console;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.cmd.DumpCmd;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.service.IRessourceLecteur;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;
import melmevan.util.StringUtils;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * A command of the card-reader server. The received list holds the command line, then the
 * segments; an error of the command is answered as a remote log line.
 */
public abstract class Compute {
	protected List<ByteArray> lstReceve;
	protected boolean blog;
	private ByteArray[] args = new ByteArray[0];

	public abstract FieldSegment[] getFieldSegments();

	protected abstract int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan;

	public void setReceveList(List<ByteArray> received) {
		lstReceve = received;
	}

	/**
	 * Runs the command whose fields are args and appends its reply to lstSend.
	 */
	public int traitement(ByteArray[] args, ArrayList<ByteArray> lstSend) {
		this.args = args;
		try {
			return internalTraitement(lstSend);
		} catch (ExceptionMelmevan e) {
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
			return -1;
		}
	}

	/**
	 * Field i of the command line; "" past the last one.
	 */
	public String getArgument(int i) {
		return i < args.length ? args[i].convertToString() : "";
	}

	public int getLecteur(int argIndex) {
		return StringUtils.parseInteger(getArgument(argIndex));
	}

	public String getCodePS(int argIndex) {
		return getArgument(argIndex);
	}

	public void printGroupDataIn(ListGroupData groups) {
		if (Console.DEBUG) {
			for (GroupData gd : groups)
				Console.printCommunication("in:" + gd);
		}
	}

	/**
	 * The dump of this command, its masked fields hidden.
	 */
	public DumpCmd createLogDumpCmd(ILogFile log, List<ByteArray> received) {
		FieldSegment[] fields = getFieldSegments();
		LogString ls = new LogString(getArgument(0));
		for (int i = 1; i < args.length; i++) {
			if (i < fields.length && fields[i].isMasked())
				ls.maskAppend(getArgument(i));
			else
				ls.append(getArgument(i));
		}
		return new DumpCmd(log, ls.getLogginByteArray().convertToString(), received);
	}

	/**
	 * Lets the user choose the reader; without a screen, or when cancelled, the reader stays 0.
	 */
	public ParamLecteur lecteurUI(ParamLecteur p, String op, boolean b) throws ExceptionMelmevan {
		List<String> noms = GalssManager.getInstance().getNomsLecteurs();
		if (GraphicsEnvironment.isHeadless() || noms.isEmpty())
			return p;
		Object choix = JOptionPane.showInputDialog(null, "Choisir le lecteur " + op, "Lecteur", JOptionPane.QUESTION_MESSAGE, null,
				noms.toArray(), noms.get(0));
		return new ParamLecteur(noms.indexOf(choix) + 1, p.getCodepin());
	}

	/**
	 * Appends the segments of the SSV output zone raw.
	 */
	public void buildLst(ArrayList<ByteArray> lstSend, byte[] raw, boolean convertBin) {
		for (ByteArray segment : new SSVUtil().toSegments(raw)) {
			if (blog && Console.DEBUG)
				Console.printCommunication("out:" + segment);
			lstSend.add(segment);
		}
	}

	public IRessourceLecteur getRessourceManager() throws ExceptionMelmevan {
		return GalssManager.getInstance();
	}
}
