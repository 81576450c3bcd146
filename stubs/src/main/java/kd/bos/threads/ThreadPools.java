// Stand-in for the platform class of this name: named pools. Each submitted task runs at once,
// one at a time in the order given, because the stand-in's views and store are not made for
// several writers; its Future then holds the task's real result or the exception it threw.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool() {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                return submit(task, RequestContext.get());
            }

            @Override
            public synchronized <T> Future<T> submit(Callable<T> task, RequestContext context) {
                RequestContext caller = RequestContext.get();
                FutureTask<T> future = new FutureTask<>(task);
                RequestContext.set(context);
                try {
                    future.run();
                } finally {
                    RequestContext.set(caller);
                }
                return future;
            }
        };
    }
}
