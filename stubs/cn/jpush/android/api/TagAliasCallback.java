/*
 * Stand-in for the push service SDK (not served): the callback that setAliasAndTags answers.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	public void gotResult(int code, String alias, Set<String> tags);
}
