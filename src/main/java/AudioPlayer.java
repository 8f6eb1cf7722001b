/*
 * Plays a bundled media resource through a JSR-135 Player on a background thread. configure stores
 * the resource, type, loop count and volume, and the first play starts a thread whose run method
 * builds, realizes, prefetches and starts the player. That thread then idles until close sets the
 * stop flag. Later play, pause and resume calls drive the same player directly, and close joins
 * the thread before muting and releasing the player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer implements Runnable
{
	private Player player;
	private Thread playerThread;
	private int volume;
	private int loopCount;
	public String resourceName;
	public String mediaType;
	/**
	 * Volatile so that a stop request set by close on the caller's thread is seen by the run loop.
	 */
	private volatile boolean stopRequested;
	
	public final void configure(String resourceName, String mediaType, int loopCount, int volume)
	{
		this.resourceName = resourceName;
		this.mediaType = mediaType;
		this.loopCount = loopCount;
		this.volume = volume;
	}
	
	private void initPlayer()
	{
		try
		{
			player = Manager.createPlayer(this.getClass().getResourceAsStream(resourceName), mediaType);
			setVolume(volume);
			player.setLoopCount(loopCount);
		}
		catch(Exception e)
		{
			if(player != null)
			{
				player.close();
				player = null;
			}
		}
	}
	
	private void startThread()
	{
		playerThread = new Thread(this);
		// Cleared before the thread starts, so a thread started after an earlier close does not
		// exit at once.
		stopRequested = false;
		playerThread.start();
	}
	
	public final void play()
	{
		if(playerThread == null)
		{
			startThread();
		}
		else if(player != null)
		{
			try
			{
				setVolume(volume);
				player.start();
			}
			catch(Exception e) {}
		}
	}
	
	public final void close()
	{
		try
		{
			stopRequested = true;
            if(playerThread != null)
            {
                // Waits for run to leave its loop, so the player is not released while run may
                // still be setting it up.
                playerThread.join();
            }
			playerThread = null;
            if(player != null)
            {
                VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                vc.setLevel(0);
                player.close();
                player = null;
            }
		}
		catch(Exception e) {}
	}
	
	public final void pause()
	{
		try
		{
			if(player != null)
			{
				player.stop();
			}
		}
		catch(MediaException e) {}
	}
	
	public final void resume()
	{
		if(playerThread != null && player != null)
		{
			try
			{
				player.prefetch();
				player.start();
			}
			catch(MediaException e) {}
		}
	}
	
	private void setVolume(int value)
	{
		volume = value;
		try
		{
			if(player != null)
			{
				VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
				vc.setLevel(volume);
			}
		}
		catch(Exception e) {}
	}
	
	public final void run()
	{
		if(player == null)
		{
			try
			{
				initPlayer();
				// If initPlayer failed, player is null here and the exception is swallowed, so the
				// thread just idles until close.
				player.realize();
				player.prefetch();
				player.start();
				setVolume(volume);
			}
			catch(Exception e) {}
		}
		while(!stopRequested)
		{
			try
			{
				// Polls the stop flag every 100 ms; playback itself runs inside the player, not in
				// this loop.
				Thread.sleep(100);
			}
			catch(Exception e) {}
		}
	}
}
