/*
 * Two static helpers: one finds this process's name by matching its pid among running app
 * processes, the other parses an integer with zero as fallback.
 */
package app.settings.core;

import android.app.ActivityManager;
import android.content.Context;

import com.welviro.SlnkSafe.SAFE;

public class ProcessUtils {
  public static String getCurrentProcessName() {
    int pid = android.os.Process.myPid();
    // Returned unchanged when no running process matches this pid.
    String processName = "";
    for (ActivityManager.RunningAppProcessInfo procInfo :
        ((ActivityManager) SAFE.getAppContext().getSystemService(Context.ACTIVITY_SERVICE))
            .getRunningAppProcesses()) {
      if (procInfo.pid == pid) {
        processName = procInfo.processName;
        break;
      }
    }
    return processName;
  }

  public static int parseIntOrZero(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      // Null, empty, non-numeric or out-of-range text all yield 0, the same as a real "0".
      return 0;
    }
  }
}
