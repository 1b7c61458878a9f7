/*
 * Measures wall-clock time between addTrace and endTrace for a string key on one shared instance.
 * Start times live in a concurrent map; endTrace does not remove them, so repeated endTrace calls
 * measure from the same start, and addTrace with an existing key restarts it.
 */
package com.easy.component.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Traceer {

    /**
     * SimpleDateFormat is not thread-safe, which is why endTrace formats inside a block
     * synchronized on it.
     */
    protected final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    private static Traceer service;

    private static synchronized void init() {
        if (service == null) {
            service = new Traceer();
        }
    }

    public static Traceer getInstance() {
        if (service == null) {
            init();
        }
        return service;
    }

    private Map<String, Long> traceMap = new ConcurrentHashMap<String, Long>();


    public void addTrace(String name) {
        traceMap.put(name, System.currentTimeMillis());
    }

    /**
     * The end time is taken before the lookup. An unknown key yields a message, not an exception.
     * A start at 1000 ms and end at 1250 ms reports elapsed:250.
     */
    public String endTrace(String name) {
        Long endTime = System.currentTimeMillis();
        if (!traceMap.containsKey(name)) {
            return String.format("未找到跟踪关键字:%1$s", name);
        }
        Long startTime = traceMap.get(name);
        synchronized (dateFormat) {
            return String.format("start:%1$s end:%2$s elapsed:%3$d",
                    dateFormat.format(new Date(startTime)),
                    dateFormat.format(new Date(endTime)),
                    (endTime - startTime));
        }
    }
}
