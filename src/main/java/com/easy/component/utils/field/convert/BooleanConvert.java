/*
 * Sets a Boolean field from a loosely typed value. Integer values map by sign: positive is true,
 * zero or negative is false. Other values are compared by string form: "0", F, N give false and
 * "1", T, Y give true, letters ignoring case. Anything else goes to fastjson's castToBoolean.
 */
package com.easy.component.utils.field.convert;

import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;

public class BooleanConvert extends FieldTypeConvert {

    public BooleanConvert(Field field) {
        super(field);
    }

    @Override
    protected void onSetValue(
            Field field, Object source, Object value) throws Exception {
        if (value instanceof Integer) {
            Integer iValue = (Integer) value;
            if (iValue > 0) {
                field.set(source, true);
            } else {
                field.set(source, false);
            }
        } else {
            // Long or Short values take this string path, so Long 1 becomes true while Long 5
            // falls through to castToBoolean.
            String sValue = value.toString();
            if ("0".equals(sValue)
                    || "F".equalsIgnoreCase(sValue)
                    || "N".equalsIgnoreCase(sValue)) {
                field.set(source, false);
            } else if ("1".equals(sValue)
                    || "T".equalsIgnoreCase(sValue)
                    || "Y".equalsIgnoreCase(sValue)) {
                field.set(source, true);
            } else {
                field.set(source,
                        TypeUtils.castToBoolean(value));
            }
        }
    }

}
