/*
 * Lists the value kinds that DatabaseTypeConvert.Create maps to converters; Null has no case
 * there.
 */
package com.easy.constant;

public enum VARTYPE {
	BigDecimal, Boolean, Byte, Bytes, Date, Double, Float, Integer, Long, NString, Null, Object, Short, String, Time, Timestamp
}
