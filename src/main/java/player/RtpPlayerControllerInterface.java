/*
 * Callbacks RtpPlayer uses to report missing RTP or buffer overflow.
 */
package player;

public interface RtpPlayerControllerInterface {
    
    public void onReceiveRtpTimeout();
    
    public void onReceiveBufferOverflow();

}
