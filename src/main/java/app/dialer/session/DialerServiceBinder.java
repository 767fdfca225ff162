/*
 * Binds to the dialer service and hands out its local instance, letting a caller block briefly
 * until the connection arrives. bind starts the binding and marks the object bound. The connection
 * callback stores the service and notifies the shared lock, and getService polls that field while
 * waiting on the same lock. unbind and a disconnect clear the bound state.
 */
package app.dialer.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

public class DialerServiceBinder{
    /**
     * volatile so a thread looping in getService sees the instance written by the connection
     * callback without holding the lock.
     */
    public volatile DialerService service;
    public volatile boolean bound;
    public Context context;
    public Object lock;
    public ServiceConnection connection;

    public DialerServiceBinder(Context context) {
        service=null;
        bound=false;
        this.context=null;
        lock=new Object();
        connection=new ServiceConnection(){
            public void onServiceConnected(final ComponentName name, final IBinder service2) {
                service = ((DialerService.LocalBinder)service2).getService();
                Log.d("DialerServiceBinder", "Service connected");
                synchronized (lock) {
                    try {
                        // notify wakes at most one thread waiting in getService; any other waiter
                        // notices the service at its next 200 ms timeout.
                        lock.notify();
                        Log.d("DialerServiceBinder", "Releasing Service Lock");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            public void onServiceDisconnected(final ComponentName name) {
                Log.d("DialerServiceBinder", "Service disconnected");
                // Clearing both fields makes getService return null until bind is called again.
                service = null;
                bound = false;
            }
        };
        this.context=context;
    }

    public DialerServiceBinder bind()
    {
        // A second bind while bound does nothing. bound is set as soon as bindService returns
        // without throwing, before the connection arrives, so getService may still have to wait.
        if (!this.bound)
            try
            {
                Log.d("DialerServiceBinder", "Requested for binding service");
                this.context.bindService(new Intent(this.context, DialerService.class), this.connection, Context.BIND_AUTO_CREATE);
                this.bound = true;
                Log.d("DialerServiceBinder", "Requested for binding service");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        return this;
    }

    public void unbind()
    {
        if (this.bound)
        {
            this.context.unbindService(this.connection);
            this.bound = false;
            Log.d("DialerServiceBinder", "Service unbinded");
        }
    }

    public DialerService getService()
    {
        if (this.bound)
        {
            Log.d("DialerServiceBinder", "Read bounded service");
            int i = 0;
            // Waits in 200 ms steps and re-checks service after each wake. It gives up after 20
            // rounds, about 4 seconds, and then returns whatever service holds, possibly null;
            // when not bound it returns null at once.
            while (this.service == null)
            {
                Log.d("DialerServiceBinder", "Service not yet connected");
                synchronized (this.lock)
                {
                    try
                    {
                        this.lock.wait(200);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                    i++;
                    if (i == 20)
                        return this.service;
                }
            }
            Log.d("DialerServiceBinder", "Returning service object");
            return this.service;
        }
        return null;
    }
}
