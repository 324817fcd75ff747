/*
 * Background thread with its own Android Looper that runs posted Runnables one at a time, in
 * arrival order. It creates its Handler on itself, then sets its ready flag and notifies the
 * shared readySignal object so the creating thread can stop waiting. post forwards each runnable
 * to that Handler as a message with what set to 0.
 */
package com.aldero.toolkit.pdf;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread
{
    private Handler             _handler = null;
    private boolean             _ready = false;
    private Object              _readySignal = null;
    
    // Constructor
    public MuPdfWorkerThread(Object readySignal)
    {
        _readySignal = readySignal;
    }
    
    public synchronized boolean isReady()
    {
        return _ready;
    }
    
    public synchronized void post(Runnable runnable)
    {
        // The handler stays null until run has created it; a post made before then is dropped,
        // leaving only a log entry.
        if (_handler == null)
        {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        }
        else
        {
            Message msg = _handler.obtainMessage();
            msg.what = 0; // Post a runnable
            msg.obj = runnable;
            _handler.sendMessage(msg);
        }
    }
    
    @SuppressLint("HandlerLeak")
	@Override public void run()
    {
        setName("MuPdfWorkerThread");
        Looper.prepare();
       
        // Created after Looper.prepare so it binds to this thread's looper; messages with any what
        // value other than 0 are ignored.
        _handler = new Handler() {
            public void handleMessage(Message message)
            {
                switch (message.what)
                {
                case 0: // Post a runnable
                    Runnable runnable = (Runnable)message.obj;
                    runnable.run();
                    break;
                default:
                    break;
                }
            }
        };
        
        // The flag is set before notifying, so the waiting constructor's loop sees true when it
        // wakes.
        _ready = true;
        synchronized (_readySignal)
        {
            _readySignal.notify();
        }
    
        // Blocks here processing messages for the life of the thread; nothing in this class quits
        // the looper.
        Looper.loop();
    }
}
