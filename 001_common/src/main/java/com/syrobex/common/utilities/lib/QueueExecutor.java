package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class QueueExecutor extends AbstractExecutorService {

    private static final class QueueExecutionTask implements Runnable {

        private final Object mId;

        private final Queue<Runnable> mTasks;

        private final Map<Object, Queue<Runnable>> mTaskQueues;

        private final ReentrantLock mLock;

        private QueueExecutionTask(
                final Object id,
                final Queue<Runnable> tasks,
                final Map<Object, Queue<Runnable>> taskQueues,
                final ReentrantLock lock) {

            mId = Preconditions.checkNotNull(id);
            mTasks = Preconditions.checkNotNull(tasks);
            mTaskQueues = Preconditions.checkNotNull(taskQueues);
            mLock = Preconditions.checkNotNull(lock);
        }

        @Override
        public void run() {

            Runnable task = nextTask();

            while (task != null) {

                task.run();

                task = nextTask();
            }
        }

        private Runnable nextTask() {

            mLock.lock();
            try {

                return tryNextTask();

            } finally {
                mLock.unlock();
            }
        }

        private Runnable tryNextTask() {

            Runnable task = Thread.currentThread().isInterrupted() ? null : mTasks.poll();

            if (task == null) {
                mTaskQueues.remove(mId);
            }

            return task;
        }
    }

    public interface Identifiable extends Runnable {

        Object getId();
    }

    private final ExecutorService mExecutor;

    private final ReentrantLock mLock;

    private final Map<Object, Queue<Runnable>> mTaskQueues;

    private volatile boolean mIsOpen;

    public QueueExecutor(final ExecutorService executor) {

        mExecutor = Preconditions.checkNotNull(executor);

        mLock = new ReentrantLock();

        mTaskQueues = Maps.newHashMap();

        mIsOpen = true;
    }

    @Override
    public void shutdown() {

        close();
        mExecutor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {

        close();
        return mExecutor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {

        return mExecutor.isShutdown();
    }

    @Override
    public boolean isTerminated() {

        return mExecutor.isTerminated();
    }

    @Override
    public boolean awaitTermination(
            final long timeout,
            final TimeUnit unit) throws InterruptedException {

        return mExecutor.awaitTermination(timeout, unit);
    }

    @Override
    public void execute(final Runnable command) {

        Runnable task = newTask(Preconditions.checkNotNull(command));

        if (task != null) {
            mExecutor.execute(task);
        }
    }

    private Runnable newTask(final Runnable command) {

        if (command instanceof Identifiable) {
            return newIdentifiable((Identifiable) command);
        }

        return command;
    }

    private Runnable newIdentifiable(final Identifiable command) {

        mLock.lock();
        try {

            return tryNewIdentifiable(command);

        } finally {
            mLock.unlock();
        }
    }

    private Runnable tryNewIdentifiable(final Identifiable command) {

        Object id = command.getId();

        Queue<Runnable> existingQueue = mTaskQueues.get(id);

        if (existingQueue != null) {

            // a task with the same id is already running; it will pick this one up
            existingQueue.add(command);

            return null;
        }

        Queue<Runnable> newQueue = Lists.newLinkedList();
        newQueue.add(command);

        if (mIsOpen) {

            Queue<Runnable> previousQueue = mTaskQueues.put(id, newQueue);
            Preconditions.checkState(previousQueue == null, "A new queue should not be added if one is already present");
        }

        return new QueueExecutionTask(id, newQueue, mTaskQueues, mLock);
    }

    private void close() {

        mLock.lock();
        try {

            mIsOpen = false;
            mTaskQueues.clear();

        } finally {
            mLock.unlock();
        }
    }
}
