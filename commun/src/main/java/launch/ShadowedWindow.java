/*
 * Shows an image in a borderless window centred on the screen, made SHADOW pixels wider and taller
 * than the image so that the margin can hold a shadow. paint builds the shadow from grey copies of
 * the image's rectangle, each shifted further down and right, and then draws the image over them.
 * setVisible forces one synchronous paint as soon as the window is shown.
 */
package launch;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Splash shown by Launch.majFile while the application is copied: an undecorated window, centred
 * on the screen, showing the image with a shadow along its right and bottom edges. The shadow is
 * painted in opaque greys, so no per-pixel translucency is needed.
 */
public class ShadowedWindow extends JWindow
{
	// Width of the shadow, in pixels.
	private static final int SHADOW = 8;

	private final BufferedImage image;

	public ShadowedWindow(BufferedImage image)
	{
		this.image = image;
		setSize(image.getWidth() + SHADOW, image.getHeight() + SHADOW);
		// A null component centres the window on the screen, which needs the size set on the line
		// above.
		setLocationRelativeTo(null);
	}

	@Override
	public void paint(Graphics g)
	{
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		// From the outer edge, lightest, to the image, darkest.
		for (int i = SHADOW; i > 0; i--)
		{
			// Integer division gives each offset its own grey: i = 8 gives 255 - 16 = 239, i = 3
			// gives 255 - 42 = 213, and i = 1 gives 127. Smaller offsets are painted later and
			// cover most of each larger one, so only a one-pixel band of each grey stays visible.
			int grey = 255 - 128 / i;
			g.setColor(new Color(grey, grey, grey));
			g.fillRect(i, i, image.getWidth(), image.getHeight());
		}
		g.drawImage(image, 0, 0, null);
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible)
		{
			// The copy starts as soon as this returns: paint now rather than when the event queue
			// gets to it.
			try
			{
				// Must be called off the event dispatch thread, because invokeAndWait throws an
				// Error when called on it.
				SwingUtilities.invokeAndWait(() -> paint(getGraphics()));
			} catch (InterruptedException | InvocationTargetException e)
			{
				e.printStackTrace();
			}
			// Flushes the drawing to the screen before the caller goes on to the copy.
			Toolkit.getDefaultToolkit().sync();
		}
	}
}
