/*
 * Sends pending read receipts from ReadReceiptDatabase through ReadReceiptApi on a dedicated
 * background HandlerThread, and holds a partial wake lock from onCreate to onDestroy. Each start
 * request enters through onStartCommand, where addWork posts a doWork pass only if no pass is
 * already running; a start that arrives during a pass sets a pending flag, so exactly one more
 * pass follows. When a pass finds nothing more to do, removeWork snapshots the latest start id so
 * that stopSelf(stopId) does not stop a service that has since been started again, and
 * AlarmRetryer is cancelled or scheduled according to how the send ended.
 */
package com.galtevio.ott.readreceipts;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.utils.UnboundService;

import java.util.Collection;

public class ReadReceiptService extends UnboundService {
  private ReadReceiptApi api;
  private HandlerThread workThread;
  private Handler workHandler;
  private PowerManager.WakeLock wakeLock;
  private AlarmRetryer retryer;

  /**
   * busy is true while a pass is queued or running; pending records that another start came in
   * meanwhile. Both are read and written only under this object's lock.
   */
  private boolean busy = false;
  private boolean pending = false;
  /**
   * lastStartId is the newest start id; stopId is its snapshot taken when work goes idle, so
   * stopSelf(stopId) is ignored if a later start has arrived.
   */
  private int lastStartId;
  private int stopId;

  private final Runnable doWork = new Runnable() {
    @Override
    public void run() {
      submitReadMessages();
    }
  };

  public static Intent newIntent(Context context) {
    return new Intent(context, ReadReceiptService.class);
  }

  @Override public void onCreate() {
    api = new ReadReceiptApi(this, new HelloAsyncHttpClient(this));
    workThread = new HandlerThread(ReadReceiptService.class.getSimpleName(), 10);
    workThread.start();
    workHandler = new Handler(workThread.getLooper());

    final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ReadReceiptService.class.getSimpleName());
    // The lock stays held while the asynchronous send is in flight and is released only in
    // onDestroy.
    wakeLock.acquire();
    retryer = AlarmRetryer.getInstance(this);
  }

  @Override public void onDestroy() {
    workThread.quit();
    wakeLock.release();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    final boolean post;
    // The start id is recorded under the same lock that removeWork uses, so a start cannot fall
    // between removeWork deciding to go idle and its stopId snapshot.
    synchronized (this) {
      lastStartId = startId;
      post = addWork();
    }
    if (post) {
      workHandler.post(doWork);
    }
    return START_STICKY;
  }

  /**
   * Runs on the work thread. A pass either loops (another start is pending) or goes idle and
   * stops; the send callbacks end the same way, except that a network failure schedules a retry
   * and calls plain stopSelf.
   */
  private void submitReadMessages() {
    if (!ReadReceiptDatabase.isEnabled(this)) {
      retryer.cancel();
      stopSelf();
    } else {
      final ReadReceiptDatabase readReceipts = ReadReceiptDatabase.getInstance(this);
      final Collection<String> messageIds = readReceipts.getPendingReadMessages();
      if (messageIds.isEmpty()) {
        if (removeWork()) {
          workHandler.post(doWork);
        } else {
          retryer.cancel();
          stopSelf(stopId);
        }
      } else {
        api.send(messageIds, new ReadReceiptApi.Callback() {
          @Override public void onSuccess() {
            readReceipts.removePendingReadMessages(messageIds);

            if (removeWork()) {
              workHandler.post(doWork);
            } else {
              retryer.cancel();
              stopSelf(stopId);
            }
          }

          @Override public void onNetworkFailure() {
            retryer.retryWithNetwork();
            stopSelf();
          }

          // With nothing pending, a non-network failure schedules a later retry before stopping.
          @Override public void onFailure() {
            if (removeWork()) {
              workHandler.post(doWork);
            } else {
              retryer.retryLater();
              stopSelf(stopId);
            }
          }
        });
      }
    }
  }

  /**
   * Example: the first start finds busy false, sets it and posts; a second start during that pass
   * only sets pending; at the end of the pass removeWork clears pending and returns true, so one
   * more pass runs.
   */
  private synchronized boolean addWork() {
    if (busy) {
      pending = true;
      return false;
    }

    busy = true;
    return true;
  }

  private synchronized boolean removeWork() {
    if (pending) {
      pending = false;
      return true;
    }

    busy = false;
    stopId = lastStartId;
    return false;
  }
}
