/*
 * Envelope that pairs one Global record with the batch of event items sent after it.
 */
package com.ximalaya.reactnative.services.statistics;

import com.ximalaya.reactnative.utils.NoProguard;

@NoProguard
public class StatData<T> {
    public Global global;
    public T[] datas;
}
