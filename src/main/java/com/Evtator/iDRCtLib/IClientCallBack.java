package com.Evtator.iDRCtLib;

/**
 * Told when the Bluetooth link to a reader comes up or goes down.
 */
public interface IClientCallBack {
    void onBtState(boolean connected);
}
