/*
 * Holds one camera's stream settings: audio on/off, resolution, compression format, bitrate and
 * visual effect, plus frame sizes, a frame rate and a pTime value. The setters for resolution,
 * format, bitrate and visual effect keep only their listed constants and replace anything else
 * with a fixed default. Because every constructor path also uses listed values, those four fields
 * always hold a listed code. The copy constructor carries over only the audio state and those four
 * coded fields, so sizes, frame rate and pTime read 0 in a copy.
 */
package uk.co.tallatro.www.TallatroHD;

public class CameraSetting {

    /**
     * Resolution codes 0 to 2 accepted by setVideoResolution; any other code is stored as QVGA.
     */
    public static final int VIDEO_RESOLUTION_QQVGA = 0;
    public static final int VIDEO_RESOLUTION_QVGA = 1;
    public static final int VIDEO_RESOLUTION_VGA = 2;
    /**
     * Compression format codes; setVideoCompressFormat stores MPEG4 for any value other than these
     * two.
     */
    public static final int VIDEO_COMPRESS_FORMAT_MPEG4 = 16;
    public static final int VIDEO_COMPRESS_FORMAT_H264 = 17;
    /**
     * Bitrates that setBitrate keeps as given; each constant equals the number in its name.
     */
    public static final int VIDEO_BITRATE_0 = 0;
    public static final int VIDEO_BITRATE_32 = 32;
    public static final int VIDEO_BITRATE_64 = 64;
    public static final int VIDEO_BITRATE_128 = 128;
    public static final int VIDEO_BITRATE_192 = 192;
    public static final int VIDEO_BITRATE_256 = 256;
    /**
     * Visual effect levels 1 to 5; AttrOperation turns each into a fixed parameter string when the
     * effect changes.
     */
    public static final int VISUAL_EFFECT1 = 1;
    public static final int VISUAL_EFFECT2 = 2;
    public static final int VISUAL_EFFECT3 = 3;
    public static final int VISUAL_EFFECT4 = 4;
    public static final int VISUAL_EFFECT5 = 5;
    private boolean audioIsOpen;
    private int videoResolution;
    private int videoCompressFormat;
    private int bitrate;
    private int visualEffect;

    /**
     * Frame sizes in current, target and origin forms. Neither constructor sets them, so each
     * reads 0 until its setter is called.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoTargetWidth;
    private int videoTargetHeight;
    private int videoOriginWidth;
    private int videoOriginHeight;
    /**
     * Set to 5 only by the default constructor; a copy made by the copy constructor holds 0.
     */
    private int framerate;

    /**
     * Stored and returned unchanged; neither constructor sets it.
     */
    private int pTime;

    /**
     * The defaults for resolution, format, bitrate and visual effect match the setters' fallbacks,
     * so a fresh instance agrees with one fed invalid codes.
     */
    CameraSetting() {
        audioIsOpen = false;
        videoResolution = CameraSetting.VIDEO_RESOLUTION_QVGA;
        videoCompressFormat = CameraSetting.VIDEO_COMPRESS_FORMAT_MPEG4;
        bitrate = CameraSetting.VIDEO_BITRATE_256;
        framerate = 5;
        visualEffect = CameraSetting.VISUAL_EFFECT3;
    }

    /**
     * Copies through the validating setters, so the copy holds only listed codes.
     * IPCData.setCameraSetting stores a copy made here, so later edits to the caller's object do
     * not reach the stored one. Passing null throws a NullPointerException.
     */
    CameraSetting(CameraSetting setting) {
        this.setAudioState(setting.getAudioState());
        this.setVideoResolution(setting.getVideoResolution());
        this.setBitrate(setting.getBitrate());
        this.setVideoCompressFormat(setting.getVideoCompressFormat());
        this.setVisualEffect(setting.getVisualEffect());

    }

    public void setPTime(int pTime) {
        this.pTime = pTime;
    }


    public int getPTime() {
        return pTime;
    }

    public void setAudioState(boolean state) {
        audioIsOpen = state;
    }

    public boolean getAudioState() {
        return audioIsOpen;
    }

    /**
     * Stores the matching constant and falls back to QVGA; for example, 7 is stored as 1.
     */
    public void setVideoResolution(int resolution) {
        switch (resolution) {
            case CameraSetting.VIDEO_RESOLUTION_QQVGA:
                videoResolution = CameraSetting.VIDEO_RESOLUTION_QQVGA;
                break;
            case CameraSetting.VIDEO_RESOLUTION_QVGA:
                videoResolution = CameraSetting.VIDEO_RESOLUTION_QVGA;
                break;
            case CameraSetting.VIDEO_RESOLUTION_VGA:
                videoResolution = CameraSetting.VIDEO_RESOLUTION_VGA;
                break;
            default:
                videoResolution = CameraSetting.VIDEO_RESOLUTION_QVGA;
                break;
        }
    }

    public int getVideoResolution() {
        return videoResolution;
    }

    /**
     * Only 16 and 17 are kept; for example, 0 is stored as 16 (MPEG4).
     */
    public void setVideoCompressFormat(int format) {
        switch (format) {
            case CameraSetting.VIDEO_COMPRESS_FORMAT_MPEG4:
                videoCompressFormat = format;
                break;
            case CameraSetting.VIDEO_COMPRESS_FORMAT_H264:
                videoCompressFormat = format;
                break;
            default:
                videoCompressFormat = CameraSetting.VIDEO_COMPRESS_FORMAT_MPEG4;
                break;
        }
    }

    public int getVideoCompressFormat() {
        return videoCompressFormat;
    }

    /**
     * Any unlisted rate is stored as 256.
     */
    public void setBitrate(int rate) {
        // Matches are exact: 100 falls through to the default and becomes 256, while 0 is a listed
        // rate and stays 0.
        switch (rate) {
            case CameraSetting.VIDEO_BITRATE_0:
                bitrate = CameraSetting.VIDEO_BITRATE_0;
                break;
            case CameraSetting.VIDEO_BITRATE_32:
                bitrate = CameraSetting.VIDEO_BITRATE_32;
                break;
            case CameraSetting.VIDEO_BITRATE_64:
                bitrate = CameraSetting.VIDEO_BITRATE_64;
                break;
            case CameraSetting.VIDEO_BITRATE_128:
                bitrate = CameraSetting.VIDEO_BITRATE_128;
                break;
            case CameraSetting.VIDEO_BITRATE_192:
                bitrate = CameraSetting.VIDEO_BITRATE_192;
                break;
            case CameraSetting.VIDEO_BITRATE_256:
                bitrate = CameraSetting.VIDEO_BITRATE_256;
                break;
            default:
                bitrate = CameraSetting.VIDEO_BITRATE_256;
                break;
        }
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setVisualEffect(int effect) {
        // Any value outside 1 to 5, such as 0 or 6, is stored as VISUAL_EFFECT3.
        switch (effect) {
            case CameraSetting.VISUAL_EFFECT1:
                visualEffect = CameraSetting.VISUAL_EFFECT1;
                break;
            case CameraSetting.VISUAL_EFFECT2:
                visualEffect = CameraSetting.VISUAL_EFFECT2;
                break;
            case CameraSetting.VISUAL_EFFECT3:
                visualEffect = CameraSetting.VISUAL_EFFECT3;
                break;
            case CameraSetting.VISUAL_EFFECT4:
                visualEffect = CameraSetting.VISUAL_EFFECT4;
                break;
            case CameraSetting.VISUAL_EFFECT5:
                visualEffect = CameraSetting.VISUAL_EFFECT5;
                break;
            default:
                visualEffect = CameraSetting.VISUAL_EFFECT3;
                break;
        }
    }

    public int getVisualEffect() {
        return visualEffect;
    }

    /**
     * These width and height accessors store values as given, with no range checks.
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoTargetWidth() {
        return videoTargetWidth;
    }

    public void setVideoTargetWidth(int videoTargetWidth) {
        this.videoTargetWidth = videoTargetWidth;
    }

    public int getVideoTargetHeight() {
        return videoTargetHeight;
    }

    public void setVideoTargetHeight(int videoTargetHeight) {
        this.videoTargetHeight = videoTargetHeight;
    }

    public int getVideoOriginWidth() {
        return videoOriginWidth;
    }

    public void setVideoOriginWidth(int videoOriginWidth) {
        this.videoOriginWidth = videoOriginWidth;
    }

    public int getVideoOriginHeight() {
        return videoOriginHeight;
    }

    public void setVideoOriginHeight(int videoOriginHeight) {
        this.videoOriginHeight = videoOriginHeight;
    }
}
