/*
 * Plays and records an RTP audio/video session whose networking, decoding and drawing happen in
 * native methods, while this class supplies threads, audio devices and the GL renderer. The GL
 * thread calls onSurfaceCreated and onDrawFrame, which hand the screen and image sizes to
 * initScreen2 and redraw the stored background bitmap; callers change the sizes through
 * setDisplayInfo and a flag read on the next frame. Audio playback, microphone sending and video
 * recording each run on their own thread, started with a volatile "should run" flag and stopped by
 * clearing it and polling an "is running" flag every 100 ms until the thread clears it. A one-shot
 * timer tells the controller when no RTP has arrived five seconds after startPlayVideo.
 */
package player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RtpPlayer implements GLSurfaceView.Renderer {

    /**
     * Message.arg1 code that rtpMessageHandler turns into onReceiveBufferOverflow.
     */
    private static final int RTP_PLAYER_MESSAGE_RECEIVE_BUFFER_OVERFLOW = 1;

    /**
     * The renderer passes these to initScreen2 as the screen size. VideoView sets them; they stay 0
     * until it does.
     */
    public static int height=0;
    public static int width=0;

    /**
     * 64 * 32 = 2048 samples, the lower bound the constructor puts on the record buffer length.
     */
    private static final int audioSendBufLen = 64 * 32;

    /**
     * 8000 Hz mono 16-bit PCM, used by both the AudioTrack and the AudioRecord.
     */
    private static final int sampleRate = 8000;

    /**
     * Milliseconds before the startPlayVideo timer checks rtpReceived.
     */
    private static final long RTP_RECEIVE_TIMEOUT = 5000;

    /**
     * Static, so every instance shares them; an imageWidth of 0 makes onSurfaceCreated fall back
     * to 320x240 for all four.
     */
    private static int imageWidth = 0, imageHeight = 0, imageTargetWidth = 0, imageTargetHeight = 0;

    /**
     * Capacity of videoRecordingBuf; a fetchVideo length above it is not recorded.
     */
    private static final int maxVideoLen = 40960;

    private byte[] audioBuf;

    /**
     * Sample count of the last fetchAudioData call, used to write just that many samples to the
     * AudioTrack.
     */
    private int audioBufLen;

    private Timer receiveTimer = null;

    private boolean videoIsPlaying = false;

    /**
     * Set by setDisplayInfo and cleared by onDrawFrame once it has re-run initScreen2 and redrawn
     * bmp.
     */
    private boolean shouldResizeDisplayInfo = false;

    private volatile boolean audioTransferThreadIsRunning = false;

    private volatile boolean audioTransferThreadShouldRun = false;

    private volatile boolean audioThreadIsRunning = false;

    private Timer bufMonitorTimer = null;

    private volatile boolean audioThreadShouldRun = false;

    private AudioTrack audioTrack;

    private AudioRecord recorder;

    /**
     * At least 2048 shorts, though AudioTransferThread reads only up to 1024 samples into it per
     * pass.
     */
    private short[] audioRecordBuffer;

    /**
     * 4000 samples, half a second at 8000 Hz, sized apart from minPlayBufSize.
     */
    private short[] audioPlayBuffer;

    private RtpPlayerView displayView;

    /**
     * Allocated once by the first recording thread and reused by later recordings.
     */
    private byte[] videoRecordingBuf;

    private int videoFrameLen;

    private volatile boolean videoRecordingThreadIsRunning;

    private volatile boolean videoRecordingThreadShouldRun;

    /**
     * Set from endRecording as the recording thread ends; stopRecordingVideo returns it.
     */
    private boolean recordingVideoSuccess;

    /**
     * Last bitmap given to setBackgroundBitMap; kept so it can be drawn again after initScreen2
     * rebuilds the screen.
     */
    private Bitmap bmp;

    private VideoRecorder videoRecorder;

    /**
     * Read by the recording thread on every pass; the native side sets it when fetchVideo hands out
     * a frame.
     */
    private volatile boolean isKeyFrame;

    private String sessionId = "";

    /**
     * Until a controller is set, the RTP timeout check returns without calling anything.
     */
    public void setUIController(RtpPlayerControllerInterface controller) {
        uiController = controller;
    }


    /**
     * The view is made first with this object as its renderer, then the playback track and
     * microphone recorder are built; nothing plays or records until a start method runs.
     */
    public RtpPlayer(Context ctx) {

        displayView = new RtpPlayerView(ctx);

        displayView.setRenderer(this);

        //初始化播放缓冲区
        int minPlayBufSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
        audioPlayBuffer = new short[4000];
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minPlayBufSize, AudioTrack.MODE_STREAM);

        //初始化录音缓冲区
        int minRecordBufSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;

        // Example: a minimum of 512 gives 512 * 4 = 2048, kept; a minimum of 400 gives 1600,
        // raised to 2048. The same number sizes the short array and is passed to AudioRecord as
        // its buffer size.
        minRecordBufSize = minRecordBufSize < audioSendBufLen ? audioSendBufLen : minRecordBufSize;

        audioRecordBuffer = new short[minRecordBufSize];

        recorder = new AudioRecord(AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minRecordBufSize);
    }


    public GLSurfaceView getView() {
        return displayView;
    }

    protected void throwInvalidAddress() throws PlayerSettingException {
        throw new PlayerSettingException();
    }

    protected void throwNoSpace() throws NoSpaceException {
        throw new NoSpaceException();
    }

    /**
     * Zooms about the touch point (x, y), measured from the top-left, keeping that point fixed; y
     * is flipped to a bottom origin with the static height. Scales below 1 reset and scales above
     * 2 are ignored. Example: x=100, y=50, height=400, s=2 gives x0 = 100 - 200 = -100 and y0 =
     * 350 - 700 = -350.
     */
    public void scaleScreen(int x, int y, float s) {
        if (s < 1) {
            resetScreenScale();
        } else {
            if (s > 2) {
                return;
            }
            float h = RtpPlayer.height;
            int x0 = (int) (x - x * s);
            int y0 = (int) (h - y - (h - y) * s);
            adjustScreen(x0, y0, s);
        }
    }

    public void resetScreenScale() {
        adjustScreen(0, 0, 1);
    }

    /**
     * Draws the bitmap at once as packed RGB and also keeps it in bmp, so the GL callbacks can
     * draw it again after a resize or a new surface.
     */
    public void setBackgroundBitMap(Bitmap bitmap) {
        int width, height;
        byte[] rgb;
        bmp = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        rgb = getRGBByBitmap(bitmap);
        displayBitMap(rgb, width, height);
    }

    /**
     * Only stores the sizes and raises the flag; they take effect on the next onDrawFrame, on the
     * GL thread.
     */
    public void setDisplayInfo(int imageWidth, int imageHeight, int imageTargetWidth,
                               int imageTargetHeight) {
        RtpPlayer.imageWidth = imageWidth;
        RtpPlayer.imageHeight = imageHeight;
        RtpPlayer.imageTargetWidth = imageTargetWidth;
        RtpPlayer.imageTargetHeight = imageTargetHeight;
        shouldResizeDisplayInfo = true;
    }

    /**
     * Drops alpha and writes three bytes per pixel in R, G, B order; 0xFF102030 becomes 0x10,
     * 0x20, 0x30. Returns null for a null array.
     */
    private static byte[] convertColorToByte(int color[]) {
        if (color == null) {
            return null;
        }

        byte[] data = new byte[color.length * 3];
        for (int i = 0; i < color.length; i++) {
            data[i * 3] = (byte) ((color[i] >> 16) & 0xFF);
            data[i * 3 + 1] = (byte) ((color[i] >> 8) & 0xFF);
            data[i * 3 + 2] = (byte) (color[i] & 0xFF);
        }
        return data;
    }

    /**
     * Reads every pixel row by row with a stride of width, so the result is width * height * 3
     * bytes; a null bitmap gives null.
     */
    public static byte[] getRGBByBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        else {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            return convertColorToByte(argb);
        }
    }

    /**
     * The timer is armed before videoStart, and its task runs once on the timer's own thread, so
     * onReceiveRtpTimeout is called off the UI thread.
     */
    public void startPlayVideo() {
        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Lock shared with stopPlayVideo, so that only one of them cancels the timer and
                // clears the field.
                synchronized (RtpPlayer.this) {
                    if (receiveTimer != null) {
                        receiveTimer.cancel();
                        receiveTimer = null;
                    }
                }
                if (uiController == null) {
                    return;
                }
                if (!rtpReceived()) {
                    uiController.onReceiveRtpTimeout();
                }
            }
        }, RTP_RECEIVE_TIMEOUT);
        videoStart();
        videoIsPlaying = true;
    }

    /**
     * Cancelling the timer first keeps a timeout from being reported after the stop; the sizes are
     * reset to 320x240 for the next drawn frame.
     */
    public void stopPlayVideo() {
        synchronized (this) {
            if (receiveTimer != null) {
                receiveTimer.cancel();
                receiveTimer = null;
            }
        }
        videoStop();
        videoIsPlaying = false;
        setDisplayInfo(320, 240, 320, 240);
    }

    public boolean videoIsPlaying() {
        return videoIsPlaying;
    }

    /**
     * Returns false without starting a thread when the AudioRecord failed to initialise.
     */
    public boolean startTransferringAudio() {
        boolean transferSchedule = false;
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            transferSchedule = true;
            audioTransferThreadShouldRun = true;
            new Thread(new AudioTransferThread()).start();
        }
        return transferSchedule;
    }

    /**
     * Blocks the caller, checking every 100 ms until the thread has stopped the recorder; an
     * interrupt ends the wait early.
     */
    public void stopTransferringAudio() {
        audioTransferThreadShouldRun = false;
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        } while (audioTransferThreadIsRunning);
    }

    public boolean audioIsTransferring() {
        return audioTransferThreadIsRunning;
    }

    public void startPlayAudio() {
        audioThreadShouldRun = true;
        new Thread(new AudioThread()).start();
    }

    /**
     * Blocks the same way as stopTransferringAudio until AudioThread has stopped the track.
     */
    public void stopPlayAudio() {
        audioThreadShouldRun = false;
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        } while (audioThreadIsRunning);
    }

    public boolean audioIsPlaying() {
        return audioThreadIsRunning;
    }

    /**
     * Replaces any earlier timer, then every 5 seconds, starting after 5, posts an overflow
     * message when the native buffer holds 100 or more packets. Posting through rtpMessageHandler
     * moves the controller call off the timer thread.
     */
    private void startMonitoringBuffer() {
        if (bufMonitorTimer != null) {
            bufMonitorTimer.cancel();
            bufMonitorTimer = null;
        }
        bufMonitorTimer = new Timer();
        bufMonitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getBufferPacketAmount() >= 100) {
                    Message message = new Message();
                    message.arg1 = RTP_PLAYER_MESSAGE_RECEIVE_BUFFER_OVERFLOW;
                    rtpMessageHandler.sendMessage(message);
                }
            }
        }, 5000, 5000);
    }

    private void stopMonitoringBuffer() {
        if (bufMonitorTimer != null) {
            bufMonitorTimer.cancel();
            bufMonitorTimer = null;
        }
    }

    public void disableMonitoringBuffer() {
    }

    /**
     * Frees native state and the audio devices when the object is collected. Releasing them
     * earlier relies on the caller.
     */
    @Override
    public void finalize() {
        releaseNativeResource();
        audioTrack.release();
        recorder.release();
    }

    private RtpPlayerControllerInterface uiController = null;

    /**
     * Built without a Looper argument during construction, so it is bound to the constructing
     * thread's Looper and the controller callback runs there.
     */
    Handler rtpMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case RTP_PLAYER_MESSAGE_RECEIVE_BUFFER_OVERFLOW:
                    uiController.onReceiveBufferOverflow();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the GL thread; a pending size change is applied before drawing, and the background
     * is drawn again because initScreen2 starts the screen fresh.
     */
    public void onDrawFrame(GL10 gl) {
        if (shouldResizeDisplayInfo) {
            initScreen2(width, height, imageWidth, imageHeight, imageTargetWidth, imageTargetHeight);
            shouldResizeDisplayInfo = false;
            if (bmp != null) {
                int width, height;
                byte[] rgb;
                width = bmp.getWidth();
                height = bmp.getHeight();
                rgb = getRGBByBitmap(bmp);
                displayBitMap(rgb, width, height);
            }
        }
        displayView();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    /**
     * Uses the static screen width and height, which stay 0 until VideoView sets them.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (imageWidth == 0) {
            imageWidth = 320;
            imageHeight = 240;
            imageTargetWidth = 320;
            imageTargetHeight = 240;
        }
        initScreen2(width, height, imageWidth, imageHeight, imageTargetWidth, imageTargetHeight);
        if (bmp != null) {
            int width, height;
            byte[] rgb;
            width = bmp.getWidth();
            height = bmp.getHeight();
            rgb = getRGBByBitmap(bmp);
            displayBitMap(rgb, width, height);
        }
    }

    /**
     * Only configures a recorder; VideoRecordingThread records with it.
     */
    public boolean setVideoRecordingVideo(String recordPath, int framerate, int width, int height,
                                          int codecType) {
        if (videoRecorder == null)
            videoRecorder = new VideoRecorder();
        return videoRecorder.setRecordInfo(recordPath, framerate, width, height, codecType);
    }

    /**
     * Returns at once; videoIsRecording is true from here on, so a stop right after is not lost.
     */
    public void startRecordingVideo() {
        videoRecordingThreadShouldRun = true;
        videoRecordingThreadIsRunning = true;
        new Thread(new VideoRecordingThread()).start();
    }

    /**
     * Blocks until the recording thread finishes; the returned value belongs to this recording
     * only once that thread has set it and cleared videoRecordingThreadIsRunning.
     */
    public boolean stopRecordingVideo() {
        videoRecordingThreadShouldRun = false;
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        } while (videoRecordingThreadIsRunning);
        return recordingVideoSuccess;
    }

    public boolean videoIsRecording() {
        return videoRecordingThreadIsRunning;
    }

    public native void disableVideoEncrypt();

    public native int getNetworkQuality();

    public native void displayView();

    public native void transferVoice(short[] content, int length);

    public native void setLocalVideoIpAndPort(String ip, int port) throws PlayerSettingException;

    public native void setLocalAudioIpAndPort(String ip, int port) throws PlayerSettingException;

    public native void setVideoPassword(byte[] sessionID, int id);

    public native void setVideoIpAndPort(String ip, int port);

    public native void setAudioIpAndPort(String ip, int port);

    public native int getCodecType();

    public native void setSessionId(String sessionid);

    public native void resetConnectonInfo();

    protected native void displayBitMap(byte[] pixels, int w, int h);

    public native byte[] catchBMPScreen();

    protected native void adjustScreen(int x, int y, float s);

    protected native void resetScreen();

    protected native void initScreen(int screenWidth, int screenHeight, int imageWidth,
                                     int imageHeight);

    protected native void initScreen2(int screenWidth, int screenHeight, int imageWidth,
                                      int imageHeight, int imageTargetWidth, int imageTargetHeight);

    public native boolean firstFrameDecoded();

    protected native void videoStart();

    protected native void videoStop();

    public native void setBufferPlayFlag(int flag);

    public native void setReTransmissionFlag(int flag);

    protected native void releaseNativeResource();

    protected native boolean rtpReceived();

    public native void clearVideoCache();

    protected native int fetchAudioData(short[] audioBuf, int audioBufLen);

    protected native int fetchAudio(byte[] audioBuf, int audioBufLen);

    protected native int fetchVideo(byte[] videoBuf, int videoBufLen);

    public native void setCallId(String sessionId);

    /**
     * Between the native start and stop calls, each pass pulls one video frame and, once a key
     * frame has been seen, one audio chunk, handing both to videoRecorder.
     */
    class VideoRecordingThread implements Runnable {

        public void run() {
            if (videoRecordingBuf == null)
                videoRecordingBuf = new byte[maxVideoLen];

            byte[] aBuf = new byte[4000];
            boolean startAudioRecording = false;

            if (videoRecorder == null)
                videoRecorder = new VideoRecorder();

            startRecordingVideoNative();

            while (videoRecordingThreadShouldRun) {
                // audio is only recorded once a key frame has been seen
                if (isKeyFrame) {
                    startAudioRecording = true;
                }

                int videoFrameLen = fetchVideo(videoRecordingBuf, maxVideoLen);

                // Empty, failed or oversize fetches are skipped rather than written.
                if (videoFrameLen > 0 && videoFrameLen <= maxVideoLen) {
                    videoRecorder.recordFrame(videoRecordingBuf, videoFrameLen, isKeyFrame, null, 0);
                }

                if (startAudioRecording) {
                    int audioFrameLen = fetchAudio(aBuf, 4000);
                    if (audioFrameLen > 0) {
                        // Audio goes in a call of its own, with a null video frame and the
                        // key-frame flag set to true.
                        videoRecorder.recordFrame(null, 0, true, aBuf, audioFrameLen);
                    }
                }

            }

            // The recorder is closed and dropped before the running flag is cleared, so
            // stopRecordingVideo reads the final result and the next setVideoRecordingVideo
            // creates a fresh recorder.
            stopRecordingVideoNative();
            recordingVideoSuccess = videoRecorder.endRecording();
            videoRecorder.releaseNatveResource();
            videoRecorder = null;
            videoRecordingThreadIsRunning = false;
        }

    }

    protected native void startRecordingVideoNative();

    protected native void stopRecordingVideoNative();

    protected native int getBufferPacketAmount();

    /**
     * Pulls up to 4000 decoded samples at a time from native code and writes them to the track;
     * the track is stopped only after the loop sees the flag cleared.
     */
    class AudioThread implements Runnable {
        public void run() {
            audioThreadIsRunning = true;
            audioTrack.play();
            while (audioThreadShouldRun) {
                audioBufLen = fetchAudioData(audioPlayBuffer, audioPlayBuffer.length);
                if (audioBufLen > 0) {
                    audioTrack.write(audioPlayBuffer, 0, audioBufLen);
                }
            }
            audioTrack.stop();
            audioThreadIsRunning = false;
        }
    }

    /**
     * Reads up to 1024 samples per pass from the microphone and sends them with transferVoice;
     * reads of zero or an error code are skipped.
     */
    class AudioTransferThread implements Runnable {
        public void run() {
            audioTransferThreadIsRunning = true;
            recorder.startRecording();
            while (audioTransferThreadShouldRun) {
                int result = recorder.read(audioRecordBuffer, 0, 1024);
                if (result > 0) {
                    transferVoice(audioRecordBuffer, result);
                }
            }
            recorder.stop();
            audioTransferThreadIsRunning = false;
        }
    }

}
