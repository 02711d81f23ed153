/*
 * Turns differences between an earlier and a current CameraSetting into a queue of camera
 * requests. generateOperation checks only the audio state and the visual effect. For each one that
 * changed, it builds an ipcam XML document holding a set method, the setting name and the new
 * value, then wraps it in an AttrOperation tagged text/xml. Audio goes into the queue first, then
 * visual effect, and callers read each entry back through the three getters.
 */
package uk.co.tallatro.www.TallatroHD;

import java.util.LinkedList;
import java.util.Queue;

public class AttrOperation {
    /**
     * setOperationInfo maps any method type other than METHOD_TYPE_MESSAGE to METHOD_TYPE_INFO, so
     * the stored type is always one of these two values.
     */
    public static final int METHOD_TYPE_MESSAGE = 0;
    public static final int METHOD_TYPE_INFO = 1;

    private int methodType;
    private String messageType;
    private String messageContent;

    // Returns null when no setting differs between the two.
    static Queue<AttrOperation> generateOperation(CameraSetting originSetting, CameraSetting thisSetting) {

        Queue<AttrOperation> opQueue = new LinkedList<AttrOperation>();

        // Counts the queued operations. Both settings must be non-null, or the first comparison
        // throws a NullPointerException.
        int nOp = 0;
        if (originSetting.getAudioState() != thisSetting.getAudioState()) {
            boolean state = thisSetting.getAudioState();
            // The new audio state is sent as value 1 when on and 0 when off.
            String messageString =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<ipcam>" +
                            "<operation>" +
                            "<method>" + "set" + "</method>" +
                            "<name>" + "audio input" + "</name>" +
                            "<params>" +
                            "<value>" + (state ? 1 : 0) +
                            "</value>" +
                            "</params>" +
                            "</operation>" +
                            "</ipcam>";
            AttrOperation tmpOp = new AttrOperation();
            tmpOp.setOperationInfo(AttrOperation.METHOD_TYPE_MESSAGE, "text/xml", messageString);
            opQueue.offer(tmpOp);
            nOp++;
        }

        if (originSetting.getVisualEffect() != thisSetting.getVisualEffect()) {
            int effect = thisSetting.getVisualEffect();
            String effectVal;
            // Each level maps to a fixed parameter string; for example, VISUAL_EFFECT4 sends
            // R=1#Q=5#B=256. An unknown value gets the same string as VISUAL_EFFECT3.
            switch (effect) {
                case CameraSetting.VISUAL_EFFECT1:
                    effectVal = "R=3#Q=1#B=128";
                    break;
                case CameraSetting.VISUAL_EFFECT2:
                    effectVal = "R=2#Q=5#B=128";
                    break;
                case CameraSetting.VISUAL_EFFECT3:
                    effectVal = "R=2#Q=1#B=192";
                    break;
                case CameraSetting.VISUAL_EFFECT4:
                    effectVal = "R=1#Q=5#B=256";
                    break;
                case CameraSetting.VISUAL_EFFECT5:
                    effectVal = "R=1#Q=1#B=256";
                    break;
                default:
                    effectVal = "R=2#Q=1#B=192";
                    break;
            }
            String infoString =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<ipcam>" +
                            "<operation>" +
                            "<method>" + "set" + "</method>" +
                            "<name>" + "visual effect" + "</name>" +
                            "<params>" +
                            "<value>" + effectVal +
                            "</value>" +
                            "</params>" +
                            "</operation>" +
                            "</ipcam>";

            AttrOperation tmpOp = new AttrOperation();
            // Visual effect requests are tagged as info operations, while audio requests are
            // tagged as message operations.
            tmpOp.setOperationInfo(AttrOperation.METHOD_TYPE_INFO, "text/xml", infoString);
            opQueue.offer(tmpOp);
            nOp++;
        }

        // Callers get null rather than an empty queue, so they need a null check before polling.
        if (nOp == 0)
            opQueue = null;
        return opQueue;
    }

    public void setOperationInfo(int methodType, String messageType, String messageContent) {
        if (methodType == AttrOperation.METHOD_TYPE_MESSAGE)
            this.methodType = AttrOperation.METHOD_TYPE_MESSAGE;
        else
            this.methodType = AttrOperation.METHOD_TYPE_INFO;
        this.messageType = messageType;
        this.messageContent = messageContent;
    }

    public int getMethodType() {
        return methodType;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessageContent() {
        return messageContent;
    }
}
