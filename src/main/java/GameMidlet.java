/*
 * Ties the MIDlet lifecycle to a single GameCanvas2: startApp shows it, pauseApp hides it unless
 * already hidden, and destroyApp halts it. The constructor stores the descriptor's MIDlet-Version
 * in a static field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Represents the MIDlet
public class GameMidlet extends MIDlet 
{
	private GameCanvas2 canvas = new GameCanvas2(this);

	// MIDlet version
	public static String version = null;

	public GameMidlet()
	{
		// Retrieve VERSION from app descriptor
		version = new String( this.getAppProperty("MIDlet-Version") );
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp()
	{
		if(!canvas.isHidden())
		{
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		canvas.halt();
	}
}
