/*
 * Single-method callback interface that hands an ImageObject to its implementer.
 */
package com.dorleno.utils;

import com.dorleno.entity.ImageObject;

public interface ImageCallback {

    void onImageLoaded(ImageObject imageObject);
}
