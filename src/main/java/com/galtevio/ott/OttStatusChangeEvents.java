/*
 * A static registry of listeners that are told when OTT status changes. broadcast may be called
 * from any thread: it posts to the main looper, so each onStatusChanged runs on the main thread.
 * Adding, removing and delivering all hold the class lock, so another thread cannot change the
 * list during delivery. Listeners stay registered until removed.
 */
package com.galtevio.ott;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OttStatusChangeEvents {
  public interface Listener {
    void onStatusChanged();
  }

  private static final List<Listener> listeners = new ArrayList<Listener>();
  private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

  public synchronized static void addListener(Listener listener) {
    listeners.add(listener);
  }

  public synchronized static void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public static void broadcast() {
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        broadcastSync();
      }
    });
  }

  private synchronized static void broadcastSync() {
    for (Listener l : listeners) {
      l.onStatusChanged();
    }
  }
}
