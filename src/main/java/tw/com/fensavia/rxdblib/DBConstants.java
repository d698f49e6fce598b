/*
 * Holds the channel count, 4, that sizes the channel checkbox arrays.
 */
package tw.com.fensavia.rxdblib;

public class DBConstants {
	public static final int CHANNEL_NUMBER = 4;
}
