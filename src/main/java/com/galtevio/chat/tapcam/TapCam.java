package com.galtevio.chat.tapcam;

public class TapCam {

	/**
	 * Package-private, so only classes in this package can read it.
	 */
	static final int TARGET_OUTPUT_SIZE = 168;

	public static final String CONTENT_TYPE_TAP_VIDEO = "video/mp4";

	/**
	 * Analytics events of one tap's way from recording to sending.
	 */
	public static final String FUNNEL_STARTED = "Tap funnel started";
	public static final String FUNNEL_CANCELED = "Tap funnel canceled";
	public static final String FUNNEL_FAILED = "Tap funnel failed";
	public static final String FUNNEL_SUCCEEDED = "Tap funnel succeeded";
}
