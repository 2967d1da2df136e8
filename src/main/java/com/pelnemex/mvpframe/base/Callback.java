/*
 * Listener with one method that receives a single value of type T.
 */
package com.pelnemex.mvpframe.base;

public interface Callback<T>{
    void accept(T t);
}
