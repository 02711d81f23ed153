/*
 * Plain mutable holder for a code string, a flags string and three string lists, with no behavior.
 */
package uk.co.tallatro.www.TallatroHD;

import java.util.List;

public class AlarmEventListStruct {
    public String code;
    public List<String> type;
    public List<String> name;
    public List<String> displayName;
    public String flags;
}
