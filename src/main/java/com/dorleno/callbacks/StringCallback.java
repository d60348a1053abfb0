/*
 * Single-method callback that receives one String result.
 */
package com.dorleno.callbacks;

public interface StringCallback {
    public void onResult(String s);
}
