/*
 * Posts tasks to the main thread's looper from any calling thread.
 */
package free.turbo.unlimited.unblockvpn.catvpn.ad;

import android.os.Handler;
import android.os.Looper;

class MainThreadRunner {

    public static void post(Runnable task){
        new Handler(Looper.getMainLooper()).post(task);
    }

}
