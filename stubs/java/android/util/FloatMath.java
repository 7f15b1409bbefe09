package android.util;

/**
 * Stand-in for the FloatMath class that Android dropped after API 22: the three calls PooperView
 * makes, in float.
 */
public class FloatMath {

	public static float cos(float value) {
		return (float) Math.cos(value);
	}

	public static float sin(float value) {
		return (float) Math.sin(value);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
