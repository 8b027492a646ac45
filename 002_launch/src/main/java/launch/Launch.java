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
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Launch 
{
	final static String FILE_DEBUT_PARAM = "launch.abc";
	public static String AIMAGES = "/aImages/";

	final static int JAVAW = 0;
	final static int OPTION_JAR = 1;
	final static int SOURCE = 2;
	final static int DESTINATION = 3;
	final static int WORK = 4;
	final static int COMMAND = 5;
	
	String[] tmpParam;

	public Launch()
	{
		// Runs first so a second copy shows its warning and exits before it reads parameters or
		// copies anything. It also sets the system look and feel before any dialog appears.
		checkUniqueInstance(true, true);

		if(isFileExists(FILE_DEBUT_PARAM))
		{
			// The lines of launch.abc are, in order: javaw, jar option, source dir, destination
			// dir, working dir, command. Missing lines become "", so the array always holds 6
			// entries.
			tmpParam = readParamFromFile(FILE_DEBUT_PARAM, 6);

			long source = getFileLastModified(getPathSource());
			// A destination that does not exist reports 0, so any existing source counts as newer
			// and is copied.
			long destination = getFileLastModified(getPathDestination());
			
			if(source > 0)
			{
				if(source > destination)
				{
					// The copy runs before the launch, so the started program is the updated file. A
					// copy that failed once the destination was opened leaves it cut short: it is not
					// launched.
					if(!majFile(getPathSource(), getPathDestination(), true))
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
	
	public static void main(String[] args) 
	{
		new Launch();
	}
	
	public boolean majFile(String pathSource, String pathDestination, boolean splash)
	{
		boolean ret = true;
		ShadowedWindow window = null;
		
		if(splash)
		{
			window = new ShadowedWindow(toBufferedImage(getImage("binaire.png")));
			window.setVisible(true);
		}
		
		FileChannel in = null;      // canal d'entree
		FileChannel out = null;     // canal de sortie

		try
		{
			// Init des flux
			in = new FileInputStream(pathSource).getChannel();
			out = new FileOutputStream(pathDestination).getChannel();
			
			in.transferTo(0, in.size(), out);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			// Once opened, the destination is cut short; before that it is still whole.
			ret = out == null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} 
				catch (IOException e)
				{
					/** rien a faire si ca echoue **/ 
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				} 
				catch (IOException e)
				{
					/** rien a faire si ca echoue **/ 
				}
			}
		}
		
		if(splash)
		{
			window.dispose();
		}
		
		return ret;
	}

	private Image getImage(String name) 
	{
		Image ret = null;
		
		if ( name != null )
		{
			// The classpath under /aImages/ is tried first. Otherwise the name is read as a file
			// path relative to the current directory.
			URL url = getClass().getResource(AIMAGES + name);
			if ( url == null )
			{
				ret = Toolkit.getDefaultToolkit().getImage(name);
			}
			
			if ( url != null )
			{
				ret = Toolkit.getDefaultToolkit().getImage ( url );
			}
		}
		
		return ret;
	}
	
	private BufferedImage toBufferedImage(Image imag)
	{
		BufferedImage ret = null;

		// ImageIcon waits until the image is loaded, so width and height are known rather than -1.
		Image image = new ImageIcon(imag).getImage();

		ret = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics g = ret.createGraphics();
		g.setColor(Color.white);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		
		return ret;
	}

	private void lanceDestination()
	{
		try
		{
			String[] paramDebut = new String[3];
			paramDebut[JAVAW] = tmpParam[JAVAW];
			paramDebut[OPTION_JAR] = tmpParam[OPTION_JAR];
			// For example, destination "C:/app/" plus command "app.jar" gives "C:/app/app.jar".
			// Directories therefore need their trailing separator.
			paramDebut[2] = tmpParam[DESTINATION] + tmpParam[COMMAND];
			
			// Starts the process in the working dir and returns without waiting for it.
			Runtime.getRuntime().exec(paramDebut, null, new File(tmpParam[WORK]));
		} 
		catch (IOException e)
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
	
	/**
	 * Cette methode lit les nbParam premieres lignes du fichier indique en parametre
	 * 
	 * @param file Le nom du fichier contenant les parametres
	 * @param nbParam Le nombre de parametre a lire
	 * @return Un tableau de parametres
	 */
	private String[] readParamFromFile(String file, int nbParam)
	{
		String[] ret = new String[nbParam];
		Scanner f_tmpFile;				// Lecteur du fichier de parametres
		
		if(isFileExists(file))
		{
			try
			{
				f_tmpFile = new Scanner(new File(file));
				for(int i = 0; i < nbParam; i++)
				{
					if(f_tmpFile.hasNextLine())
					{
						ret[i] = f_tmpFile.nextLine();
					}
					else
					{
						ret[i] = "";
					}
				}
				f_tmpFile.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			ret = null;
		}
		
		return ret;
	}
	
	private String getPathSource()
	{
		return tmpParam[SOURCE] + tmpParam[COMMAND];
	}
	
	private String getPathDestination()
	{
		return tmpParam[DESTINATION] + tmpParam[COMMAND];
	}
	
	private void alerte()
	{
		JOptionPane.showMessageDialog(null, "Lancement de l'application, impossible, Manque le fichier '" + FILE_DEBUT_PARAM.toUpperCase() + "' ", "MessageBox", JOptionPane.INFORMATION_MESSAGE);
	}
	
	private static int PORT = 1234;
	private static ServerSocket ss;
	
	private boolean checkUniqueInstance(boolean nbinstance, boolean quit)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} 
		catch(ClassNotFoundException e)
		{
			/* rien a faire, on utilisera le look par defaut */
		} 
		catch(InstantiationException e)
		{
			/* rien a faire, on utilisera le look par defaut */
		} 
		catch(IllegalAccessException e)
		{
			/* rien a faire, on utilisera le look par defaut */
		} 
		catch(UnsupportedLookAndFeelException e)
		{
			e.printStackTrace();
		}

		boolean ret = false;

		try
		{
			if(nbinstance)
			{
				// The socket is kept in a static field, so port 1234 stays bound while this
				// process lives. A second instance fails to bind and lands in the catch below. Any
				// exception there is treated as "already running".
				ss = new ServerSocket(PORT);
			}
			ret = true;
		} 
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null, "Ce programme est d\u00e9j\u00e0 lanc\u00e9 sur votre machine", "Attention !!!", JOptionPane.INFORMATION_MESSAGE);
			ret = false;
			if(quit)
			{
				System.exit(0);
			}
		}
		return ret;
	}
}
