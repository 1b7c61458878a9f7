/*
 * Sets an Integer field by converting the incoming value with fastjson's TypeUtils.castToInt.
 */
package com.easy.component.utils.field.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;

public class IntegerConvert extends FieldTypeConvert {

    public IntegerConvert(Field field) {
        super(field);
    }

    @Override
    protected void onSetValue(
            Field field, Object source, Object value) throws Exception {
        field.set(source,
                TypeUtils.castToInt(value));
    }

}
