/*
 * Plain mutable holder for a hasMore flag and three string lists, with no behavior.
 */
package uk.co.tallatro.www.TallatroHD;

import java.util.List;

public class DirListStruct {
    public boolean hasMore;
    public List<String> displayNameList;
    public List<String> fileNameList;
    public List<String> typeList;
}
