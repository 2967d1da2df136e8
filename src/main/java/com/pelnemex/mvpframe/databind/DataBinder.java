/*
 * Marker interface with no methods, parameterised by a delegate type and a data type.
 */
package com.pelnemex.mvpframe.databind;

import com.pelnemex.mvpframe.base.IDelegate;

public interface DataBinder<T extends IDelegate, D> {
}
