package com.easy.component.utils;

import com.easy.intf.FieldHandler;

import java.lang.reflect.Field;

/**
 * Hands the fields a model's class declares to a FieldHandler.
 */
public class ClassMapper {

    /**
     * Fields come in declaration order, and the walk stops at the first action that returns true.
     */
    public static <T> void onFieldMapper(T model, FieldHandler handler) throws Exception {
        for (Field field : model.getClass().getDeclaredFields()) {
            if (handler.action(field)) {
                break;
            }
        }
    }
}
