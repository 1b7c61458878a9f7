/*
 * Checks that SQLBaseParser.onParamsObject turns each ${name,Type} marker into "?" and records it
 * in a Guava Table. Each row of the table is keyed by the marker's position from 0 and holds the
 * column name under "colName" and the VARTYPE under "colType".
 */
package com.easy;

import com.easy.component.utils.sql.SQLBaseParser;
import com.easy.constant.VARTYPE;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import org.junit.Test;

import static org.junit.Assert.*;

public class SQLBaseParserTest {

    @Test
    public void onParamsObjectReplacesParametersWithMarks() throws Exception {
        Table<Integer, String, Object> table = HashBasedTable.create();
        // Markers are numbered in order of appearance, so a is row 0 and b is row 1.
        assertEquals("SELECT * FROM t WHERE a = ? AND b = ?",
                SQLBaseParser.onParamsObject("SELECT * FROM t WHERE a = ${a,Integer} AND b = ${b,Date}", table));
        assertEquals("a", table.get(0, "colName"));
        assertEquals(VARTYPE.Integer, table.get(0, "colType"));
        assertEquals("b", table.get(1, "colName"));
        assertEquals(VARTYPE.Date, table.get(1, "colType"));
    }

    @Test
    public void typeNamesIgnoreCaseAndFallBack() throws Exception {
        Table<Integer, String, Object> table = HashBasedTable.create();
        // Type names match regardless of case; the unknown name Money falls back to NString, and a
        // marker with no type gets String.
        SQLBaseParser.onParamsObject("${a,Long} ${b,bigdecimal} ${c,Money} ${d}", table);
        assertEquals(VARTYPE.Long, table.get(0, "colType"));
        assertEquals(VARTYPE.BigDecimal, table.get(1, "colType"));
        assertEquals(VARTYPE.NString, table.get(2, "colType"));
        assertEquals("d", table.get(3, "colName"));
        assertEquals(VARTYPE.String, table.get(3, "colType"));
    }
}
