/*
 * Callback that receives one reflected field and returns a boolean, possibly throwing.
 */
package com.easy.intf;

import java.lang.reflect.Field;

/**
 *@desc 字段处理回调
 */
public interface FieldHandler {

    boolean action(Field field) throws Exception;

}
