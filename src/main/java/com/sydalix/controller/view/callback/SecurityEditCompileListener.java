/*
 * A single callback that receives the completed entry as a string.
 */
package com.sydalix.controller.view.callback;

public interface SecurityEditCompileListener {
    void onNumCompleted(String pwd);
}
