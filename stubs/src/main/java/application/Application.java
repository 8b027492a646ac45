package application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;

/**
 * Stand-in for the application that the launcher keeps up to date and starts. It only adds a line
 * to "lancement.txt" in its working folder, naming the jar it was started from and that folder, so
 * a run shows that it was started, and where.
 */
public class Application
{
	public static void main(String[] args) throws IOException, URISyntaxException
	{
		File jar = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		PrintWriter trace = new PrintWriter(new OutputStreamWriter(new FileOutputStream("lancement.txt", true), "UTF-8"));
		trace.println("Application lancée depuis " + jar + " dans " + new File("").getAbsolutePath());
		trace.close();
	}
}
