/*
 * Null-safe string checks shared by the plug-ins. Blank means null, empty or whitespace only;
 * empty means null or of length zero.
 */
package kd.bos.qing.plugin.util;

public class StringUtils {

	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
