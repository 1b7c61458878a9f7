/*
 * Fallback setter that converts the value to the field's declared type with fastjson's
 * TypeUtils.cast.
 */
package com.easy.component.utils.field.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;

public class ObjectConvert extends FieldTypeConvert {

    public ObjectConvert(Field field) {
        super(field);
    }

    @Override
    protected void onSetValue(
            Field field, Object source, Object value) throws Exception {
        Class<?> fieldType = field.getType();
        try {
            Object setValue = TypeUtils.cast(
                    value,
                    fieldType,
                    null);
            field.set(source, setValue);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }

}
