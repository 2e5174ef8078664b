/*
 * Declares a callback that is invoked once login has finished.
 */
package com.telnevex.unfriend.interfaces;

public interface LoginInterface {
    void onLogInComplete();
}
