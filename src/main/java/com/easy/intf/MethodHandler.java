/*
 * Callback that receives one reflected method and returns a boolean, possibly throwing.
 */
package com.easy.intf;

import java.lang.reflect.Method;

/**
 *@desc 方法处理回调
 */
public interface MethodHandler {

    boolean action(Method method) throws Exception;

}
