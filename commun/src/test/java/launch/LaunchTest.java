package launch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs this part's jar as a user does, each launcher in a JVM of its own whose working folder holds
 * the case's launch.abc. Its folders are absolute ones of the test's own.
 */
class LaunchTest
{
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * Both jar paths come from system properties that the build must set; Paths.get throws
	 * NullPointerException when one is missing.
	 */
	static final Path LANCEUR = Paths.get(System.getProperty("jar.lanceur"));
	static final Path APPLICATION = Paths.get(System.getProperty("jar.application"));
	static final String JAR = "application.jar";
	/**
	 * The line that CliqueOk prints as "title : message", including the message's trailing space.
	 */
	static final String MESSAGE = "MessageBox : Lancement de l'application, impossible, Manque le fichier 'LAUNCH.ABC' ";

	@TempDir
	Path dossier;
	Path lanceur, source, destination, travail;

	@BeforeEach
	void dossiers() throws IOException
	{
		lanceur = Files.createDirectory(dossier.resolve("lanceur"));
		source = Files.createDirectory(dossier.resolve("source"));
		destination = Files.createDirectory(dossier.resolve("destination"));
		travail = Files.createDirectory(dossier.resolve("travail"));
	}

	@Test
	void copieLaSourcePlusRecenteEtLanceLaDestination() throws Exception
	{
		lanceAvecLaPlusRecenteDans(source, destination);
	}

	@Test
	void lanceLaDestinationSansCopieQuandElleEstPlusRecente() throws Exception
	{
		lanceAvecLaPlusRecenteDans(destination, source);
	}

	// The stand-in's jar, the newer, goes in one folder and an older file in the other: either way the
	// destination ends as the stand-in's jar, and is started.
	private void lanceAvecLaPlusRecenteDans(Path recente, Path ancienne) throws Exception
	{
		// The file that should lose is dated an hour back and the application jar is dated now, so
		// the comparison does not rest on the file system's timestamp resolution.
		dateDe(Files.write(ancienne.resolve(JAR), "ancienne".getBytes()), 3600);
		dateDe(Files.copy(APPLICATION, recente.resolve(JAR)), 0);
		ecritLaunchAbc(JAVA);

		lance("-jar", LANCEUR.toString());

		// Whichever folder held the newer jar, the destination must end byte-for-byte equal to the
		// application jar.
		assertArrayEquals(Files.readAllBytes(APPLICATION), Files.readAllBytes(destination.resolve(JAR)));
		attendLancement();
	}

	@Test
	void refuseUnSecondLanceur() throws Exception
	{
		Files.copy(APPLICATION, source.resolve(JAR));
		ecritLaunchAbc(JAVA);

		String sortie;
		// The launcher is run while this socket holds port 1234; the test expects it to report the
		// program as already running and to copy nothing.
		try (ServerSocket premier = new ServerSocket(1234))
		{
			sortie = lanceAvecCliqueOk();
		}

		assertEquals("Attention !!! : Ce programme est déjà lancé sur votre machine", sortie.trim());
		assertFalse(Files.exists(destination.resolve(JAR)));
	}

	@Test
	void alerteSansLaunchAbc() throws Exception
	{
		// \R$ strips only the final line break, so the message's trailing space is still compared.
		assertEquals(MESSAGE, lanceAvecCliqueOk().replaceAll("\\R$", ""));
	}

	@Test
	void alerteQuandLeProgrammeNeSeLancePas() throws Exception
	{
		Files.copy(APPLICATION, source.resolve(JAR));
		// A java command that does not exist, so starting the copied jar fails.
		ecritLaunchAbc(dossier.resolve("pas-de-java").toString());

		assertEquals(MESSAGE, lanceAvecCliqueOk().replaceAll("\\R$", ""));
	}

	// /dev/full opens as a full disk does and refuses each write: the cut-short copy is not launched.
	@Test
	void alerteSansLancerQuandLaCopieEchoue() throws Exception
	{
		Files.copy(APPLICATION, source.resolve("full"));
		// The destination "/dev/" plus the name "full" makes /dev/full the copy target, so this
		// case runs only where that device exists, as on Linux.
		Files.write(lanceur.resolve(Launch.FILE_DEBUT_PARAM), Arrays.asList(JAVA, "-jar", source + File.separator,
				"/dev/", travail + File.separator, "full"));

		assertEquals(MESSAGE, lanceAvecCliqueOk().replaceAll("\\R$", ""));
	}

	private void dateDe(Path fichier, int secondesAvant) throws IOException
	{
		// The long literal keeps the millisecond product in long arithmetic.
		Files.setLastModifiedTime(fichier, FileTime.fromMillis(System.currentTimeMillis() - secondesAvant * 1000L));
	}

	private void ecritLaunchAbc(String javaw) throws IOException
	{
		Files.write(lanceur.resolve(Launch.FILE_DEBUT_PARAM), Arrays.asList(javaw, "-jar", source + File.separator,
				destination + File.separator, travail + File.separator, JAR));
	}

	private String lanceAvecCliqueOk() throws Exception
	{
		// The folder or jar that holds the compiled test classes, put on the class path next to
		// the launcher so that CliqueOk and Launch load together.
		String tests = Paths.get(CliqueOk.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		return lance("-cp", LANCEUR + File.pathSeparator + tests, CliqueOk.class.getName());
	}

	private String lance(String... arguments) throws Exception
	{
		List<String> commande = new ArrayList<>(Arrays.asList(arguments));
		commande.add(0, JAVA);
		Path sortie = dossier.resolve("sortie.txt");
		// Standard output goes to a file that is read after exit, while errors are inherited and
		// appear in the test's own output.
		Process processus = new ProcessBuilder(commande).directory(lanceur.toFile())
				.redirectOutput(sortie.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		boolean termine = processus.waitFor(60, TimeUnit.SECONDS);
		// Called whether or not the process ended, so a launcher that hangs is killed before the
		// assertion below fails the test.
		processus.destroyForcibly();
		assertTrue(termine, "le lanceur ne s'est pas terminé");
		return new String(Files.readAllBytes(sortie), StandardCharsets.UTF_8);
	}

	// The stand-in's line, in the working folder, names the destination jar.
	private void attendLancement() throws Exception
	{
		Path trace = travail.resolve("lancement.txt");
		// The application may still be running after the launcher exits, so this polls up to 300 ×
		// 100 ms = 30 s until the trace exists and is non-empty.
		for (int i = 0; i < 300 && (!Files.exists(trace) || Files.size(trace) == 0); i++)
			Thread.sleep(100);
		List<String> lignes = Files.readAllLines(trace, StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("Application lancée depuis " + destination.resolve(JAR) + " dans " + travail), lignes);
	}
}
