/*
 * Installs a global AWT listener before starting Launch.main. Each JDialog that opens has its
 * title and message written to standard output. A 100 ms Swing timer then sets the pane's value to
 * OK once the main thread is blocked.
 */
package launch;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Test helper: runs Launch.main, prints the title and the message of each JOptionPane it shows,
 * then closes it as a click on OK would, once the main thread waits on the dialog (closed sooner,
 * the dialog would not end its wait).
 */
public class CliqueOk
{
	public static void main(String[] args) throws UnsupportedEncodingException
	{
		Thread main = Thread.currentThread();
		// UTF-8 with autoflush, so that accented messages reach the parent test whole and in
		// order, each println being flushed at once.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog)
			{
				JDialog dialog = (JDialog) event.getSource();
				// Assumes the pane is the content pane's first child, as JOptionPane's own dialogs
				// are built; any other dialog makes this cast fail.
				JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
				out.println(dialog.getTitle() + " : " + pane.getMessage());
				new Timer(100, clic -> {
					if (main.getState() == Thread.State.WAITING)
					{
						((Timer) clic.getSource()).stop();
						// Setting the value fires the property change that a JOptionPane dialog
						// listens to in order to hide itself and return to its caller.
						pane.setValue(JOptionPane.OK_OPTION);
					}
				}).start();
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		Launch.main(args);
	}
}
