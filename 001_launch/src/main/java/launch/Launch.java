/*
 * Keeps a local copy of a program up to date and then starts it, driven by a six-line parameter
 * file. The constructor first claims a fixed local port so that a second run shows a message and
 * exits. It then reads the parameters and compares the last-modified times of the source and
 * destination files. When the source is newer, it copies the source over the destination while a
 * splash window shows, then runs the destination as an external process. Any failure ends in the
 * same message box.
 */
package launch;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Scanner;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Launch
{
	/**
	 * Relative path, resolved against the process's current working directory.
	 */
	static final String FILE_DEBUT_PARAM = "launch.abc";

	public static String AIMAGES = "/aImages/";

	/**
	 * Indexes into tmpParam, one per line of the parameter file in file order; SOURCE, DESTINATION
	 * and COMMAND only build paths, the others feed the started process.
	 */
	static final int JAVAW = 0;
	static final int OPTION_JAR = 1;
	static final int SOURCE = 2;
	static final int DESTINATION = 3;
	static final int WORK = 4;
	static final int COMMAND = 5;

	String[] tmpParam;

	public static void main(String[] args)
	{
		new Launch();
	}

	public Launch()
	{
		setLookAndFeel( null);
		// The socket opened here stays in a static field for the life of the process, keeping the
		// port held.
		checkUniqueInstance(true, true);

		if (isFileExists(FILE_DEBUT_PARAM))
		{
			tmpParam = readParamFromFile(FILE_DEBUT_PARAM, 6);

			// File.lastModified gives 0 for a missing file, so a missing source falls to the
			// alert. A missing destination gives 0, so any existing source counts as newer: source
			// 500 against destination 0 means a copy.
			long source = getFileLastModified(getPathSource());
			long destination = getFileLastModified(getPathDestination());

			if ( source > 0)
			{
				if (source > destination)
				{
					// A copy that failed once the destination was opened leaves it cut short: it is not
					// launched.
					if (!majFile(getPathSource(), getPathDestination(), true))
					{
						alerte();
						return;
					}
				}
				lanceDestination();
			}
			else 
			{
				alerte();
			}
		}
		else
		{
			alerte();
		}
	}
	private void setLookAndFeel(JComponent jc)
	{
		try
		{
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName());
			if ( jc != null)
				SwingUtilities.updateComponentTreeUI( jc);
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException exep){}
		catch (UnsupportedLookAndFeelException exep){ exep.printStackTrace();}
	}
	/**
	 * Returns false only when the copy fails after the destination channel was opened.
	 */
	public boolean majFile(String pathSource, String pathDestination, boolean splash)
	{
		boolean result = true;
		ShadowedWindow window = null;
		if (splash)
		{
			window = new ShadowedWindow(toBufferedImage(getImage("binaire.png")));
			window.setVisible(true);
		}

		FileChannel in = null, out = null;

		try
		{
			in = new FileInputStream(pathSource).getChannel();
			out = new FileOutputStream(pathDestination).getChannel();

			in.transferTo(0, in.size(), out);

		} catch (Exception e)
		{
			e.printStackTrace();
			// Once opened, the destination is cut short; before that it is still whole.
			result = out == null;
		} finally
		{
			if (in != null)
				try
				{
					in.close();
				} catch (IOException e)
				{}
			if (out != null)
				try
				{
					out.close();
				} catch (IOException e)
				{}
		}
		if (splash)
			window.dispose();

		return result;
	}
	private Image getImage( String name)
	{
		Image result = null;

		if (name != null)
		{
			// Looks on the classpath under AIMAGES first; only if nothing is found is the name
			// used as a file path.
			URL url = getClass().getResource(AIMAGES + name);
			if (url == null)
			{
				result = Toolkit.getDefaultToolkit().getImage(name);
			}

			if (url != null)
			{
				result = Toolkit.getDefaultToolkit().getImage(url);
			}
		}
		return result;
	}
	private BufferedImage toBufferedImage( Image imag)
	{
		BufferedImage result = null;
		// Passing through ImageIcon waits for the image to load, so the width and height read next
		// are real sizes.
		Image image = new ImageIcon(imag).getImage();

		result = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics g = result.createGraphics();
		g.setColor(Color.white);
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return result;
	}
	private void lanceDestination()
	{
		try
		{
			String[] paramDebut = new String[3];

			paramDebut[JAVAW] = tmpParam[JAVAW];
			paramDebut[OPTION_JAR] = tmpParam[OPTION_JAR];
			// Builds the same path as getPathDestination, e.g. "app/" plus "prog.jar" gives
			// "app/prog.jar".
			paramDebut[2] = tmpParam[DESTINATION] + tmpParam[COMMAND];

			// A null environment makes the child inherit this process's environment; the fifth
			// parameter line is its working directory.
			Runtime.getRuntime().exec(paramDebut, null, new File(tmpParam[WORK]));
		} catch (IOException e)
		{
			alerte();
		}
	}
	private boolean isFileExists(String path)
	{
		return new File(path).exists();
	}
	private long getFileLastModified(String path)
	{
		return new File(path).lastModified();
	}
	private String[] readParamFromFile(String file, int nbParam)
	{
		// Lines missing from the file become empty strings. If the file cannot be opened, the
		// entries stay null, and a missing file returns null instead of an array.
		String[] result = new String[nbParam];
		if (isFileExists(file))
			try
			{
				Scanner scanner = new Scanner(new File(file));
				for (int i = 0; i < nbParam; i++)
				{
					if (scanner.hasNextLine())
					{
						result[i] = scanner.nextLine();
					}
					else
					{
						result[i] = "";
					}
				}
				scanner.close();

			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		else
			result = null;

		return result;
	}
	private String getPathSource()
	{
		// Plain concatenation, so the source line must already end with a path separator.
		return (tmpParam[SOURCE] + tmpParam[COMMAND]);
	}
	private String getPathDestination()
	{
		return (tmpParam[DESTINATION] + tmpParam[COMMAND]);		
	}
	private void alerte()
	{
		// The same text is shown for every failure, including a failed copy or exec when the
		// parameter file does exist.
		JOptionPane.showMessageDialog(null, "Lancement de l'application, impossible, Manque le fichier '" + FILE_DEBUT_PARAM.toUpperCase() + "' ", "MessageBox", JOptionPane.INFORMATION_MESSAGE);
	}

	// Permet d'empêcher de laisser deux instances de la même application
	private static int PORT = 1234;
	private static ServerSocket ss;

	@SuppressWarnings("unused")
	private boolean checkUniqueInstance( boolean nbinstance, boolean quit)
	{
		boolean result = false;
		try
		{
			// With nbinstance false, no port is claimed and the method still reports success.
			if ( nbinstance)
				ss = new ServerSocket(PORT);

			result = true;
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Ce programme est déjà lancé sur votre machine", "Attention !!!", JOptionPane.INFORMATION_MESSAGE);
			result = false;
			if ( quit)
				System.exit(0);
		}
		return result;
	}
}
