// Holds the strings that ClassUtilTest and the patch replace in its class file.
public class Sample {
	public static String whole() {
		return "keyPressed";
	}

	public static String inside() {
		return "onkeyPressed";
	}

	/**
	 * "：paint" is one of the patch's search strings. Its replacement is shorter, so the class is
	 * rebuilt.
	 */
	public static String colon() {
		return "：paint";
	}
}
