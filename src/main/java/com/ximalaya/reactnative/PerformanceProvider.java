/*
 * Supplies the CPU and memory readings that GlobalConfig passes on.
 */
package com.ximalaya.reactnative;

public interface PerformanceProvider {
    double getCpuUsage();

    double getMemoryUsage();
}
