/*
 * Plays a MIDI resource on a background thread. play records the path, loop count and volume, then
 * starts a thread whose run loads, prefetches and starts a Player and polls until the player is
 * cleared. A later play closes the current player and waits for the old thread to set stopped
 * before it starts a new one. midiPath and defaultLoops remember the last track that loaded, so an
 * empty path replays it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable { private volatile Player player = null;
  public String midiPath = null;
  
  public int volume = 25;
  private String pendingPath;
  private int defaultLoops = 0;
  
  public int loopCount;
  
  private volatile boolean stopped = false;
  
  private Thread thread;
  
  private void startPlayer(String resource, int loopCount)
  {
    String path;
    if (this.player != null)
      stopPlayer();
    // An empty path replays the last track
    if ("".equals(resource))
    {
      path = this.midiPath;
      loopCount = this.defaultLoops;
    }
    else {
      path = resource;
    }
    if (path == null) {
      return;
    }
    this.loopCount = loopCount;
    try
    {
      this.player = Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/midi");
      this.player.setLoopCount(loopCount);
      this.player.realize();
      while (this.player.getState() != Player.REALIZED);
      this.player.prefetch();
      while (this.player.getState() != Player.PREFETCHED);
      // Set only after loading succeeds, so a failed load keeps the previous track available for
      // replay.
      this.midiPath = path;
      this.defaultLoops = loopCount;
      
      setVolume(this.volume);
    } catch (Exception e) {}
  }
  
  public final void setVolume(int level) {
    // Clamps to 0..100, the range VolumeControl.setLevel takes: 150 becomes 100 and -5 becomes 0.
    // The level is kept even with no player, so the next load applies it.
    if (level > 100)
      level = 100;
    if (level < 0)
      level = 0;
    this.volume = level;
    if (this.player == null)
      return;
    VolumeControl volumeControl;
    if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null)
    {
      volumeControl.setLevel(this.volume);
    }
  }
  
  public final void stopPlayer()
  {
    if (this.player == null)
      return;
    // The player is stopped only when it is STARTED.
    if (this.player.getState() == Player.STARTED)
      try
      {
        this.player.stop();
      }
      catch (Exception localException)
      {
      }
    if (this.thread != null) {
      this.thread = null;
    }
  }
  
  public final void closePlayer()
  {
    if (this.player == null)
      return;
    stopPlayer();
    try
    {
      this.player.close();
    }
    catch (Exception localException) {}
    this.player = null;
    
    System.gc();
  }
  
  public final void run()
  {
    // Loading and starting hold the lock that play takes, so a play meanwhile waits for the
    // player to exist and then closes it.
    synchronized (this) {
      startPlayer(this.pendingPath, this.loopCount);
      if (this.player != null)
      {
        try
        {
          this.player.start();
        }
        catch (Exception localException) {
          stopPlayer();
          closePlayer();
          // When start fails, the player is discarded and the last remembered track is loaded
          // again but not started.
          startPlayer(this.midiPath, this.defaultLoops);
        }
      }
    }
    try
    {
      // Polls every 100 ms until closePlayer sets player to null, then sets stopped, which play
      // waits on.
      while (this.player != null)
        Thread.sleep(100L);
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.stopped = true;
  }
  
  public final synchronized void play(String resource, int loopCount, int volume)
  {
    if (this.player != null)
    {
      this.stopped = false;
      closePlayer();
      
      // Wait for the previous playback thread to finish
      while (!this.stopped)
        try {
          Thread.sleep(100L);
        } 
        catch (Exception e) {}
    }
    setVolume(volume);
    this.pendingPath = new String(resource);
    this.loopCount = loopCount;
    
    if (this.thread != null) {
      this.thread = null;
    }
    this.thread = new Thread(this);
    this.thread.start();
  }
}
