/*
 * Native writer of recorded video and audio frames into a file set by setRecordInfo; its library
 * is loaded when the class is first initialised, before any native call.
 */
package player;

public class VideoRecorder {

    private String recordPath;

    static {
        System.loadLibrary("videoRecorder");
    }

    public native boolean setRecordInfo(String recordPath, int framerate, int width,
                                        int height, int codecType);

    public native void recordFrame(byte[] frame, int frameLen, boolean isKEY_FRAME,
                                   byte[] aframe, int frameLen2);

    public native boolean endRecording();

    public native void releaseNatveResource();
}
