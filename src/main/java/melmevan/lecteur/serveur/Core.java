package melmevan.lecteur.serveur;

import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.lecteur.serveur.traitement.ComputeFSE;
import melmevan.util.ByteArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The card-reader server: reads one request from standard input, its first line the command
 * (fields separated by '|') and each next line a segment, and writes the reply lines to standard
 * output. Messages to the user go to standard error.
 */
public class Core {
	public static IMessage iMessage = text -> {
		if (!text.isEmpty())
			System.err.println(text);
	};

	public static void main(String[] args) throws Exception {
		PrintStream out = System.out;
		System.setOut(System.err);
		List<ByteArray> request = new ArrayList<ByteArray>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.isEmpty())
				request.add(new ByteArray(line));
		}
		ArrayList<ByteArray> reply = new ArrayList<ByteArray>();
		ByteArray[] command = request.isEmpty() ? new ByteArray[] { new ByteArray() } : request.get(0).split((byte) '|');
		Compute compute = "FSE".equals(command[0].convertToString()) ? new ComputeFSE() : null;
		if (compute == null) {
			reply.add(new ExceptionMelmevan("Commande inconnue : " + command[0], 0).createLogInfo().writeRemoteLog());
		} else {
			compute.setReceveList(request);
			compute.traitement(command, reply);
		}
		for (ByteArray b : reply) {
			out.write(b.getBytes());
			out.write('\n');
		}
		out.flush();
		System.exit(0);
	}
}
