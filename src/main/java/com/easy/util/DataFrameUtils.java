/*
 * Wraps joinery's row select, grouped aggregate and row transform so each callback can also read
 * cells by column name. One selector object is built per call and reused for every row or
 * aggregate cell, so it holds only the current invocation's state. Row selectors copy each row's
 * values before the user function runs. The aggregate selector works out which column and group
 * are being aggregated purely from how many times it has been called.
 */
package com.easy.util;

import joinery.DataFrame;
import joinery.impl.SparseBitSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DataFrameUtils {

    /**
     * Gives by-name access to the values of the row currently being visited.
     */
    public interface SelectorHandler<T>{

        void init(List<T> values);

        List<T> get();

        T getValue(Object columnName);

        void setValue(Object columnName, T value);

    }

    @SuppressWarnings("all")
    public static class DataRowSelector<T> implements SelectorHandler<T> {

        private List<T> dataList = new ArrayList<>();
        /**
         * Column name to its position in the row, in the order the frame's columns() iterates. For
         * columns a, b, c this is a→0, b→1, c→2.
         */
        private Map<Object, Integer> columnMap = new HashMap<>();

        public DataRowSelector(DataFrame<T> dataFrame){
            int i=0;
            for(Object columnName : dataFrame.columns()){
                columnMap.put(columnName, i++);
            }
        }

        @Override
        public void init(List<T> values) {
            // Clearing first matters because the same selector is reused for every row, so the
            // previous row's values must not linger.
            dataList.clear();
            dataList.addAll(values);
        }

        @Override
        public List<T> get() {
            // Returns a copy, so changes to the returned list do not reach the selector.
            List<T> response = new ArrayList<>();
            response.addAll(dataList);
            return response;
        }

        /**
         * A null column and a name absent from the frame both throw IllegalArgumentException
         * instead of returning null.
         */
        private Integer valid(Object columnName){
            if(columnName == null){
                throw new IllegalArgumentException("列不允许为空");
            }
            Integer index = columnMap.get(columnName);
            if(index == null || index < 0){
                throw new IllegalArgumentException(String.format("列[%1$s]不存在", columnName));
            }
            return index;
        }

        @Override
        public T getValue(Object columnName) {
            Integer index = valid(columnName);
            return dataList.get(index);
        }

        @Override
        public void setValue(Object columnName, T value) {
            Integer index = valid(columnName);
            // Writes only into the selector's own copy, not into the frame's row or the values
            // list passed to the function. The new value is visible only through later getValue or
            // get calls.
            dataList.set(index, value);
        }

    }

    @FunctionalInterface
    public interface RowSelectFunction<T> {

        Boolean apply(SelectorHandler<T> selector, List<T> values);

    }

    public static <T> DataFrame<T> select(DataFrame<T> dataFrame, RowSelectFunction<T> function, boolean resetIndex) {
        SelectorHandler<T> selector = new DataRowSelector<>(dataFrame);

        DataFrame<T> selected = dataFrame.select(new DataFrame.Predicate<T>() {
            @Override
            public Boolean apply(List<T> values) {
                // Must run before the user function so getValue reports this row and not the
                // previous one.
                selector.init(values);
                return function.apply(selector, values);
            }
        });

        if(resetIndex) {
            // Without resetIndex the result keeps the original row labels of the surviving rows.
            return selected.resetIndex();
        }

        return selected;
    }

    /**
     * Describes which column and group the current aggregate call is computing.
     */
    public interface AggregateHandler<T> {

        Integer getColumnIndex();

        Object getColumnName();

        Object getGroupColumn();

        Object getGroupValue();

    }

    /**
     * Relies on aggregate calling the callback once per cell, non-group column by column and,
     * inside a column, group by group. Example: with 3 groups, counter 7 gives column 7 / 3 = 2
     * and group 7 % 3 = 1.
     */
    @SuppressWarnings("all")
    public static class AggregateSelector<T> implements AggregateHandler<T> {

        private Map<Object, Integer> columnAllMap = new HashMap<>();
        /**
         * Non-group columns keyed by their running position among non-group columns only. For
         * columns k, x, y grouped by k this is 0→x, 1→y.
         */
        private Map<Integer, Object> columnAggMap = new HashMap<>();
        private List<Object> columnGroup = new ArrayList<>();
        /**
         * Group keys in the order groups() iterates them; getGroupValue indexes into this list.
         */
        private List<Object> groupList = new ArrayList<>();
        // 每次聚合调用递增一次：列 = counter / 分组数，分组 = counter % 分组数
        private AtomicInteger counter = new AtomicInteger(-1);

        /**
         * A building object for each aggregate call, so the counter restarts at -1 every time.
         */
        public AggregateSelector(DataFrame<T> dataFrame){
            Set<Object> originalColumns = dataFrame.columns();
            Set<Integer> groupColumns = dataFrame.groups().columns();

            int i=0;
            for(Object columnName : originalColumns){
                columnAllMap.put(columnName, i);
                // Grouping columns are identified by position, not name, because
                // groups().columns() yields column indexes.
                if(groupColumns.contains(i)) {
                    columnGroup.add(columnName);
                }else{
                    columnAggMap.put(columnAggMap.size(), columnName);
                }
                i++;
            }

            Iterator<Map.Entry<Object, SparseBitSet>> iterator = dataFrame.groups().iterator();
            while (iterator.hasNext()){
                Map.Entry<Object, SparseBitSet> entry = iterator.next();
                Object groupValue = entry.getKey();
                groupList.add(groupValue);
            }
        }

        /**
         * With the counter starting at -1, the first call yields 0, the index of the first cell.
         */
        public Integer next(){
            return counter.incrementAndGet();
        }

        @Override
        public Integer getColumnIndex() {
            // An ungrouped frame has no groups and is called once per column.
            return counter.get() / Math.max(groupList.size(), 1);
        }

        @Override
        public Object getColumnName() {
            // Returns null if the index runs past the non-group columns.
            return columnAggMap.get(getColumnIndex());
        }

        @Override
        public Object getGroupColumn() {
            // Returns the internal list itself, not a copy.
            return columnGroup;
        }

        @Override
        public Object getGroupValue() {
            // Only usable on a grouped frame: with no groups the size is 0 and the % throws
            // ArithmeticException.
            Integer rowIndex = counter.get() % groupList.size();
            return groupList.get(rowIndex);
        }

    }

    @FunctionalInterface
    public interface AggregateFunction<T> {

        T apply(AggregateHandler<T> selector, List<T> values);

    }

    public static <T> DataFrame<T> aggregate(DataFrame<T> dataFrame, AggregateFunction<T> function, boolean resetIndex) {

        AggregateSelector<T> selector = new AggregateSelector<>(dataFrame);

        DataFrame<T> dfAggregate = dataFrame.aggregate(new DataFrame.Aggregate<T, T>() {

            @Override
            public T apply(List<T> values) {
                // Advancing before the user function means the handler already describes the cell
                // whose values are passed in.
                selector.next();
                return function.apply(selector, values);
            }

        });

        if(resetIndex) {
            return dfAggregate.resetIndex();
        }

        return dfAggregate;
    }

    @FunctionalInterface
    public interface RowTrasformFunction<V, U> {
        /**
         * Returns a list of output rows produced from one input row.
         */
        List<List<U>> apply(SelectorHandler<V> selector, List<V> values);
    }

    public static <V, U> DataFrame<V> transform(DataFrame<U> dataFrame, RowTrasformFunction<U, V> function) {
        // Selector columns come from the input frame, so getValue reads input values by their
        // input column names.
        SelectorHandler<U> selector = new DataRowSelector<>(dataFrame);

        DataFrame<V> transformed = dataFrame.transform(new DataFrame.RowFunction<U, V>() {
            @Override
            public List<List<V>> apply(List<U> values) {
                selector.init(values);
                return function.apply(selector, values);
            }
        });

        // Unlike select and aggregate, the result is never re-indexed here.
        return transformed;
    }

}
