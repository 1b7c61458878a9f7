/*
 * Unit tests for DataFrameUtils.select, aggregate and transform on a small in-memory joinery
 * frame, with no database involved. Each test builds a fresh three-row frame whose k column groups
 * rows into A and B. The tests check which rows select keeps and its error on a missing column,
 * the order in which aggregate calls its function, and that transform leaves its source frame
 * unchanged.
 */
package com.easy;

import com.easy.util.DataFrameUtils;
import joinery.DataFrame;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class DataFrameUtilsTest {

    private static DataFrame<Object> frame() {
        // Rows 0 and 2 share the key A, so grouping by k yields the groups A and B.
        DataFrame<Object> frame = new DataFrame<>("k", "x", "y");
        frame.append(Arrays.<Object>asList("A", 1, 10));
        frame.append(Arrays.<Object>asList("B", 2, 20));
        frame.append(Arrays.<Object>asList("A", 3, 30));
        return frame;
    }

    @Test
    public void selectKeepsTheRowsTheFunctionAccepts() {
        // Rows 0 and 2 are kept, giving x values 1 and 3; with true the result is indexed 0 and 1.
        DataFrame<Object> selected = DataFrameUtils.select(frame(),
                (selector, values) -> "A".equals(selector.getValue("k")), true);
        assertEquals(Arrays.asList(0, 1), new ArrayList<>(selected.index()));
        assertEquals(Arrays.asList(1, 3), selected.col("x"));
        try {
            // Asking the selector for a column the frame lacks throws IllegalArgumentException
            // with a message naming that column.
            DataFrameUtils.select(frame(), (selector, values) -> selector.getValue("z") != null, false);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("列[z]不存在", e.getMessage());
        }
    }

    @Test
    public void aggregateDescribesEachCell() {
        List<String> calls = new ArrayList<>();
        // The function runs once per column per group, columns first: xA, xB, yA, yB. x is summed
        // (A 1 + 3 = 4, B 2) and y is counted (A 2, B 1).
        DataFrame<Object> result = DataFrameUtils.aggregate(frame().groupBy("k"), (selector, values) -> {
            calls.add(selector.getColumnName() + "" + selector.getGroupValue());
            if ("x".equals(selector.getColumnName())) {
                return values.stream().mapToInt(value -> (Integer) value).sum();
            }
            return values.size();
        }, true);
        assertEquals(Arrays.asList("xA", "xB", "yA", "yB"), calls);
        assertEquals(Arrays.asList(0, 1), new ArrayList<>(result.index()));
        assertEquals(Arrays.asList(4, 2), result.col("x"));
        assertEquals(Arrays.asList(2, 1), result.col("y"));

        List<Object> names = new ArrayList<>();
        // Without a grouping each remaining column is passed once, in column order.
        DataFrameUtils.aggregate(frame().drop("k"), (selector, values) -> {
            names.add(selector.getColumnName());
            return values.size();
        }, false);
        assertEquals(Arrays.asList("x", "y"), names);
    }

    @Test
    public void transformMakesRowsFromEachRow() {
        DataFrame<Object> source = frame();
        // setValue changes only the row handed to the function, so the result has y 11, 21, 31
        // while the source keeps 10, 20, 30.
        DataFrame<Object> transformed = DataFrameUtils.transform(source, (selector, values) -> {
            selector.setValue("y", (Integer) selector.getValue("y") + 1);
            return Collections.singletonList(selector.get());
        });
        assertEquals(Arrays.asList(11, 21, 31), transformed.col("y"));
        assertEquals(Arrays.asList(10, 20, 30), source.col("y"));
    }
}
