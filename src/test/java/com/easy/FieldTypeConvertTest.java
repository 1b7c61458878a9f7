/*
 * Checks how FieldTypeConvert fills a Boolean field from integers, text and null, through a helper
 * that sets the field on a fresh object and returns it.
 */
package com.easy;

import com.easy.component.utils.field.convert.FieldTypeConvert;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

public class FieldTypeConvertTest {

    static class Flag {
        Boolean value;
    }

    private static Boolean convert(Object value) throws Exception {
        Flag flag = new Flag();
        Field field = Flag.class.getDeclaredField("value");
        field.setAccessible(true);
        // Create picks the converter from the field's declared type, and onSetValue writes the
        // converted value into flag.
        FieldTypeConvert.Create(field).onSetValue(flag, value);
        return flag.value;
    }

    @Test
    public void booleanFieldsReadIntegersAndText() throws Exception {
        // Integers above zero give true, while zero and negatives give false; text is read
        // case-insensitively as Y/N, 1/0 or true; null stays null.
        assertEquals(Boolean.TRUE, convert(2));
        assertEquals(Boolean.FALSE, convert(0));
        assertEquals(Boolean.FALSE, convert(-1));
        assertEquals(Boolean.TRUE, convert("Y"));
        assertEquals(Boolean.FALSE, convert("n"));
        assertEquals(Boolean.TRUE, convert("1"));
        assertEquals(Boolean.FALSE, convert("0"));
        assertEquals(Boolean.TRUE, convert("true"));
        assertNull(convert(null));
    }
}
