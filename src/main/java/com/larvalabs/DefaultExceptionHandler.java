package com.larvalabs;

/**
 * Logs uncaught exceptions before handing them to the handler that was in place before it.
 * Creating one installs it as the default handler; destroy() puts the previous one back.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler mPrevious = Thread.getDefaultUncaughtExceptionHandler();

    public DefaultExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void uncaughtException(Thread thread, Throwable throwable) {
        Util.error("Uncaught exception in thread " + thread.getName(), throwable);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }

    public void destroy() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(mPrevious);
        }
    }
}
