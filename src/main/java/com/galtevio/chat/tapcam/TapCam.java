package com.galtevio.chat.tapcam;

public class TapCam {

	/**
	 * Package-private, so only classes in this package can read it.
	 */
	static final int TARGET_OUTPUT_SIZE = 168;

	public static final String CONTENT_TYPE_TAP_VIDEO = "video/mp4";
}
