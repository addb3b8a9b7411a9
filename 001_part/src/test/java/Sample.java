// Holds the strings that ClassUtilTest replaces in its class file.
public class Sample {
	public static String whole() {
		return "keyPressed";
	}

	public static String inside() {
		return "onkeyPressed";
	}
}
