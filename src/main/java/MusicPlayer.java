import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// A helper class that is NOT MIDlet related, however it contains
// stuff to control the playback of midi music
public final class MusicPlayer implements
									PlayerListener// To listen for end of media events
{
	// Midi player
	private Player p;

	// Looping related, negative numbers means infinite loop!
	private int lc;
	// Time to loop
	private long lt;

	// Reset to start state
	private void reset()
	{
		p=null;
		lc=0;
		lt=0L;
		// Clean up!
		System.gc();
	}

	public final void stop()
	{
		// Nothing has been played yet or reset() already ran, so there is nothing to stop.
		if( p==null ){
			return;
		}
		if( p.getState()==Player.CLOSED ){
			return;
		}
		try
		{
			p.stop();
			// Wait for async stop
			while( p.getState()==Player.STARTED ){
				Thread.yield();
			}

			// Release the resources
			p.deallocate();
			// Clean up memory
			p.close();
			// Reset all the member variables to their 'start' values
			reset();
		}
		catch(MediaException me)
		{
			// On failure the player is closed but reset() is skipped, so p, lc and lt keep their
			// old values.
			p.close();
			me.printStackTrace();
		}
		catch(IllegalStateException ie)
		{
			p.close();
			ie.printStackTrace();
		}
	}

	// From PlayerListener
	public final void playerUpdate(Player player, String eventType, Object eventData)
	{
		// Loop or close the player on end of stream
		if (eventType==PlayerListener.END_OF_MEDIA)
		{
			// A negative loop count repeats forever: rewinding to time zero keeps the player open
			// instead of closing it.
			if(lc<0)
			{
				lt=0L;
				try
				{
					player.setMediaTime(lt);
				}
				catch(Exception e)
				{
					;
				}
				return;
			}
			// With a zero or positive loop count the stream ends and the player is closed.
			player.close();
		}
	}
}
