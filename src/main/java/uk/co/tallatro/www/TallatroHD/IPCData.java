/*
 * Application subclass that holds objects shared across the app: the connection manager, the
 * current camera settings, a queue of AttrOperation requests, the current RtpPlayer and an exit
 * flag. Each is a plain reference set and read through a paired accessor. The one exception is the
 * camera setting, which is copied when stored.
 */
package uk.co.tallatro.www.TallatroHD;

import android.app.Application;

import java.util.Queue;

import player.RtpPlayer;

public class IPCData extends Application {
    /**
     * Static, so the exit flag is shared by every instance rather than held per object.
     */
    private static boolean isProgramExit = false;
    private ConnectionManager manager = null;
    private CameraSetting setting = null;
    private Queue<AttrOperation> operationQueue = null;
    private RtpPlayer player = null;

    public void setExit(boolean aFlag) {
        isProgramExit = aFlag;
    }

    public boolean isExit() {
        return isProgramExit;
    }

    public void setConnectionManager(ConnectionManager aManager) {
        manager = aManager;
    }

    public ConnectionManager getConnectionManager() {
        return manager;
    }


    public void setCameraSetting(CameraSetting aSetting) {
        setting = new CameraSetting(aSetting);
    }

    public CameraSetting getCameraSetting() {
        return setting;
    }

    public Queue<AttrOperation> getOperations() {
        return operationQueue;
    }

    public void setOperations(Queue<AttrOperation> operations) {
        operationQueue = operations;
    }

    public void setCurrentPlayer(RtpPlayer aPlayer) {
        player = aPlayer;
    }

    public RtpPlayer getCurrentPlayer() {
        return player;
    }
}
