/*
 * Lazily created singleton that drains a reference queue on the main thread. scheduleFreeUp posts
 * one delayed task, which polls queued references and releases each SecureStringReference, logging
 * any other type. While a task is pending, further calls return without posting another.
 */
package app.security;

import logging.MdaLogger;
import app.mda.MainThreadExecutor;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

public final class SecureStringsManager {
  private ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  private boolean scheduled;

  private SecureStringsManager() {
  }

  /**
   * The holder class defers creating the instance until getInstance first reads it.
   */
  private static class InstanceHolder {
    private static final SecureStringsManager INSTANCE = new SecureStringsManager();
  }

  public static SecureStringsManager getInstance() {
    return SecureStringsManager.InstanceHolder.INSTANCE;
  }

  private synchronized void freeUpSecureStrings() {
    // Loops until poll returns null, so one run releases everything enqueued so far without
    // blocking.
    for (Reference<?> reference = queue.poll(); reference != null; reference = queue.poll()) {
      try {
        SecureStringReference secureString = (SecureStringReference) reference;
        secureString.release();
      } catch (ClassCastException ex) {
        MdaLogger.d("SecureStringsManager.freeUpSecureStrings() - reference is not SecureStringReference", ex);
      }
    }
  }

  public void scheduleFreeUp() {
    if (scheduled) {
      return;
    }
    scheduled = true;
    MainThreadExecutor.getInstance().postDelayed(new Runnable() {
      @Override public void run() {
        try {
          freeUpSecureStrings();
        } catch (Exception e) {
          MdaLogger.d("Caught Exception doing SecureString data clearing", e);
        }
        // Reset after the drain, even if it threw, so a later call can schedule again.
        scheduled = false;
      }
    }, 1000);
  }
}
