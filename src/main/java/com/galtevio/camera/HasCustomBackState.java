package com.galtevio.camera;

/** If the view wants the Camera tab to know about it's state */
public interface HasCustomBackState {

	/** @return true if we have handled the back button in some way */
	boolean onBackPressed();
}
