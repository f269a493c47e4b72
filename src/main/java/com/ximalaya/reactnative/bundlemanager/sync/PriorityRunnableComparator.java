/*
 * Orders Runnables so that, ascending, nulls come first, then any Runnable that is not a
 * TaskFuture, then TaskFutures ranked by their task's priority from highest to lowest. Two
 * non-TaskFutures, or two TaskFutures with equal priority, compare as 0, so their relative order
 * is left to whatever does the sorting.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import java.util.Comparator;

public class PriorityRunnableComparator implements Comparator<Runnable> {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Runnable leftRunnable, Runnable rightRunnable) {
        if (leftRunnable == null) {
            return rightRunnable == null ? 0 : -1;
        } else if (rightRunnable == null) {
            return 1;
        }

        if (leftRunnable instanceof TaskFuture) {
            if (rightRunnable instanceof TaskFuture) {
                TaskFuture leftFuture = (TaskFuture) leftRunnable;
                TaskFuture rightFuture = (TaskFuture) rightRunnable;
                //优先级大的排到前面
                return leftFuture.getTask().getPriority() > rightFuture.getTask().getPriority() ? -1
                        : leftFuture.getTask().getPriority() < rightFuture.getTask().getPriority() ? 1
                        : 0;
            } else {
                return 1;
            }
        } else {
            return rightRunnable instanceof TaskFuture ? -1 : 0;
        }

    }
}
