package com.easy.component.utils.field.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;

/**
 * Used for both java.sql.Date and java.util.Date fields, and conversion is left entirely to
 * castToDate.
 */
public class DateConvert extends FieldTypeConvert {

    public DateConvert(Field field) {
        super(field);
    }

    @Override
    protected void onSetValue(
            Field field, Object source, Object value) throws Exception {
        field.set(source,
                TypeUtils.castToDate(value));
    }

}
