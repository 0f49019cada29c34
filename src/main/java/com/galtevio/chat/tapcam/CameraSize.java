/*
 * An immutable width and height pair for camera preview and video sizes.
 */
package com.galtevio.chat.tapcam;

class CameraSize {
    final int width;
    final int height;

    CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
