package com.ximalaya.ting.android.opensdk.player.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

/**
 * Stands in for the open SDK's AIDL interface IXmDataCallback (not in this tree): XmPlayerManager
 * tells it when its play list changes (onDataReady) and when a track of the list can't be played
 * for want of a URL (onError). Called in process, so asBinder is never used.
 */
public interface IXmDataCallback extends IInterface {

    void onDataReady(List<Track> trackList, boolean hasMoreData, boolean isCache) throws RemoteException;

    void onError(int code, String message, boolean isCache) throws RemoteException;
}
