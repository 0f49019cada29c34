package com.galtevio.settings;

/**
 * Base for settings identified by an int key fixed at construction.
 */
abstract class Setting {
	
	private final int key;

	Setting(int key) {
		this.key = key;
	}
	
	/**
	 * @return - the key to associate with the setting
	 */
	protected int getKey() {
		return key;
	}
	
}
