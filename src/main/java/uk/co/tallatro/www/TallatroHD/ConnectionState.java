/*
 * Tracks which connection operations are under way as ten independent boolean flags: open, close,
 * refresh, re-invite, reconnect, register, invite, info, bye and message. Every flag starts false
 * and changes only when its own setter is called. Nothing here ties the flags together, so setting
 * one never clears another, and any rule about allowed combinations lies outside this class.
 */
package uk.co.tallatro.www.TallatroHD;

/**
 * Package-private, so only classes in this package can create or query it.
 */
class ConnectionState {
    private boolean openInProgress = false;
    private boolean closeInProgress = false;
    private boolean refreshInProgress = false;
    private boolean reInviteInProgress = false;
    private boolean reConnectInProgress = false;
    private boolean registerInProgress = false;
    private boolean inviteInProgress = false;
    private boolean infoInProgress = false;
    private boolean byeInProgress = false;
    private boolean messageInProgress = false;

    public ConnectionState() {
    }

    /**
     * Each setter and query pair writes and reads one flag. For example, setOpenInProgress(true)
     * makes openIsInProgress() return true until setOpenInProgress(false) is called.
     */
    public void setOpenInProgress(boolean aFlag) {
        openInProgress = aFlag;
    }

    public boolean openIsInProgress() {
        return openInProgress;
    }

    public void setCloseInProgress(boolean aFlag) {
        closeInProgress = aFlag;
    }

    public boolean closeIsInProgress() {
        return closeInProgress;
    }

    public void setRefreshInProgress(boolean aFlag) {
        refreshInProgress = aFlag;
    }

    public boolean refreshIsInProgress() {
        return refreshInProgress;
    }

    public void setReInviteInProgress(boolean aFlag) {
        reInviteInProgress = aFlag;
    }

    public boolean reInviteIsInProgress() {
        return reInviteInProgress;
    }

    public void setReConnectInProgress(boolean aFlag) {
        reConnectInProgress = aFlag;
    }

    public boolean reConnectIsInProgress() {
        return reConnectInProgress;
    }

    public void setRegisterInProgress(boolean aFlag) {
        registerInProgress = aFlag;
    }

    /**
     * Query for the flag written by setRegisterInProgress.
     */
    public boolean registerInProgress() {
        return registerInProgress;
    }

    public void setInviteInProgress(boolean aFlag) {
        inviteInProgress = aFlag;
    }

    public boolean inviteIsInProgress() {
        return inviteInProgress;
    }

    public void setInfoInProgress(boolean aFlag) {
        infoInProgress = aFlag;
    }

    public boolean infoIsInProgress() {
        return infoInProgress;
    }

    public void setByeInProgress(boolean aFlag) {
        byeInProgress = aFlag;
    }

    public boolean byeIsInProgress() {
        return byeInProgress;
    }

    public void setMessageInProgress(boolean aFlag) {
        messageInProgress = aFlag;
    }

    public boolean messageIsInProgress() {
        return messageInProgress;
    }
}
