package kd.bos.algo.util;

public class ConfigUtil {

	/**
	 * Reads a system property; the default stands when it is unset or not a number.
	 */
	public static int getInteger(String key, int defaultValue) {
		try {
			return Integer.parseInt(System.getProperty(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
