import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// A helper class that is NOT MIDlet related, however it contains
// stuff to control the playback of midi music
public final class MusicPlayer implements
									PlayerListener// To listen for end of media events
{
	// Midi player
	private Player midiPlayer;

	// Looping related, negative numbers means infinite loop!
	private int loopCount;
	// Time to loop
	private long loopTime;

	// Reset to start state
	private void reset()
	{
		midiPlayer=null;
		loopCount=0;
		loopTime=0L;
		// Clean up!
		System.gc();
	}

	public final void stop()
	{
		// Nothing has been played yet or reset() already ran, so there is nothing to stop.
		if( midiPlayer==null ){
			return;
		}
		if( midiPlayer.getState()==Player.CLOSED ){
			return;
		}
		try
		{
			midiPlayer.stop();
			// Wait for async stop
			while( midiPlayer.getState()==Player.STARTED ){
				Thread.yield();
			}

			// Release the resources
			midiPlayer.deallocate();
			// Clean up memory
			midiPlayer.close();
			// Reset all the member variables to their 'start' values
			reset();
		}
		catch(MediaException me)
		{
			// On failure the player is closed but reset() is skipped, so midiPlayer, loopCount and
			// loopTime keep their old values.
			midiPlayer.close();
			me.printStackTrace();
		}
		catch(IllegalStateException ie)
		{
			midiPlayer.close();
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
			if(loopCount<0)
			{
				loopTime=0L;
				try
				{
					player.setMediaTime(loopTime);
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
