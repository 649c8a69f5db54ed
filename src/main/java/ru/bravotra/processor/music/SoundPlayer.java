/*
 * Plays short WAV sound effects on a background worker thread. Each public play method sets the
 * shared loop count and calls playSound. While holding lock, playSound releases the current
 * Player, stores the resource name and notifies the worker. The worker, started from the
 * constructor, waits on lock, then builds and starts a Player for the stored name before waiting
 * again, so a newer request replaces any sound still playing. Nothing plays unless the sound mode
 * is 0.
 */
package ru.bravotra.processor.music;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {

  private boolean running;
  private Thread thread;

  private Player player;

  private String soundName;
  
  private static SoundPlayer instance;
  private static final Object lock = new Object();
  
  /**
   * The worker reads this static in startPlayback, so each play method must set it before calling
   * playSound.
   */
  private static int loopCount;

  private int soundMode = 0;
  
  public SoundPlayer() {
    loopCount = 1;

    startThread();

  }

  public static SoundPlayer getInstance() {
    if (instance == null) {
      instance = new SoundPlayer();
    }
    return instance;
  }

  public final void playDouble() {
    loopCount = 2;
    playSound("pop.wav");
    }


  public final void playPop() {
    loopCount = 1;
    playSound("pop.wav");
  }

  
  public final void playPopAgain() {
    loopCount = 1;
    playSound("pop.wav");
  }

  public final void playFeedback(boolean isPositive) {
    loopCount = 1;
    if(isPositive)
      playSound("pop.wav");
    else
      playSound("snap.wav");
  }

  
  public final void playDing() {
    loopCount = 1;
    playSound("dzin.wav");
    
  }

  public final void playTap() {
    loopCount = 1;
    playSound("pop.wav");
  }

  /**
   * The worker holds lock while it creates and starts the player, so playSound blocks until the
   * worker is back in wait. Its notify then finds the worker waiting, except before the worker
   * first reaches wait.
   */
  public final void run() {
    while(running) {
      synchronized(lock) {
        try {
          lock.wait();
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
        createPlayer();
        startPlayback();
      }
    }
  }

  public final void stopPlayer() {
    if(player != null) {
      try {
        player.stop();
      } catch(javax.microedition.media.MediaException ex) {
        ex.printStackTrace();
      }
      player.deallocate();
      player.close();
      player = null;
      soundName = null;
    }
  }

  public final boolean isSoundOn() {
    if(soundMode == 0) {
      return true;
    } else {
      return false;
    }
  }
    
  public final void setSoundMode(int mode) {
    soundMode = mode;
  }

  
  /**
   * The 50 ms pause gives the new thread time to start before the constructor returns, since a
   * notify sent before the worker waits is lost.
   */
  private void startThread() {
    running = true;
    thread = new Thread(this);
    thread.start();
    try {
      Thread.sleep(50);
    } catch(InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * On IOException or MediaException, player stays null because stopPlayer already cleared it, and
   * startPlayback then does nothing.
   */
  private void createPlayer() {
    try {
      InputStream stream = this.getClass().getResourceAsStream("/sound/" + soundName);
      player = Manager.createPlayer(stream, "audio/x-wav");
      player.realize();
    } catch(IOException ex) {
      ex.printStackTrace();
    } catch(MediaException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Any player already in the STARTED state is stopped before the loop count is changed. start
   * returns once playback begins, so the worker goes back to waiting while the sound plays.
   */
  private void startPlayback() {
    try {
      if (player != null) {
        int state = player.getState();
        if (state == Player.STARTED) {
          player.stop();
        }
        player.setLoopCount(loopCount);
        player.prefetch();
        player.start();
      }
    } catch (MediaException ex) {
      ex.printStackTrace();
    }
  }
  
  private void playSound(String soundName) {
    if (isSoundOn()) {
      synchronized(lock) {
        stopPlayer();
        this.soundName = soundName;
        lock.notify();
      }
    }
    else {
      return;
    }
  }
}
