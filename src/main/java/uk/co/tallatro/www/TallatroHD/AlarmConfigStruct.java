/*
 * Plain mutable holder for alarm settings: five on/off switches and an integer sensitivity, with
 * no behavior.
 */
package uk.co.tallatro.www.TallatroHD;

public class AlarmConfigStruct {
    public boolean alarmSwitch;
    public boolean alarmRecordSwitch;
    public boolean alarmOverwriteSwitch;
    public boolean alarmMotionSwitch;
    public int alarmSensitivity;
    public boolean alarmNotificationSwitch;
}
