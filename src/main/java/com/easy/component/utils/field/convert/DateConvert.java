package com.easy.component.utils.field.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;

/**
 * Used for both java.sql.Date and java.util.Date fields; java.sql.Date fields get castToSqlDate,
 * the others castToDate.
 */
public class DateConvert extends FieldTypeConvert {

    public DateConvert(Field field) {
        super(field);
    }

    @Override
    protected void onSetValue(
            Field field, Object source, Object value) throws Exception {
        field.set(source, field.getType().equals(java.sql.Date.class)
                ? TypeUtils.castToSqlDate(value) : TypeUtils.castToDate(value));
    }

}
