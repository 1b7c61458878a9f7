/*
 * Base class for per-field setters. Create picks a subclass from the field's declared type, and
 * the public onSetValue skips null values and passes the stored field to the subclass's protected
 * onSetValue. Only boxed Integer and Boolean are matched, so primitive int and boolean fields get
 * ObjectConvert.
 */
package com.easy.component.utils.field.convert;

import java.lang.reflect.Field;
import java.sql.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FieldTypeConvert {
    protected final static Logger logger =
            LoggerFactory.getLogger(FieldTypeConvert.class);

    private Field field;

    protected abstract void onSetValue(
            Field field, Object source, Object value) throws Exception;

    public static FieldTypeConvert Create(Field field) {
        FieldTypeConvert response = null;
        Class<?> fieldType = field.getType();
        // Both java.sql.Date and java.util.Date share DateConvert, which picks the cast by the
        // exact field type.
        if (fieldType.equals(Date.class)
                || fieldType.equals(java.util.Date.class)) {
            response = new DateConvert(field);
        } else if (fieldType.equals(Integer.class)) {
            response = new IntegerConvert(field);
        } else if (fieldType.equals(Boolean.class)) {
            response = new BooleanConvert(field);
        } else {
            response = new ObjectConvert(field);
        }
        logger.debug(String.format("FieldSet:%1$s to %2$s",
                field.getName(),
                fieldType.getTypeName()));
        return response;
    }

    public FieldTypeConvert(Field field) {
        this.field = field;
    }

    public void onSetValue(
            Object source, Object value) throws Exception {
        // A null value leaves the field's current value unchanged.
        if (value != null) {
            onSetValue(this.field, source, value);
        }
    }

}
