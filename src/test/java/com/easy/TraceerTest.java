/*
 * Checks Traceer's start and end report for a named span, and its reply for an unknown key.
 */
package com.easy;

import com.easy.component.utils.Traceer;
import org.junit.Test;

import static org.junit.Assert.*;

public class TraceerTest {

    @Test
    public void endTraceReportsTheElapsedTime() throws Exception {
        Traceer.getInstance().addTrace("span");
        Thread.sleep(20);
        String report = Traceer.getInstance().endTrace("span");
        // The report holds the start and end times plus the elapsed milliseconds, which must be at
        // least the 20 ms slept; an unknown key returns a message instead of throwing.
        assertTrue(report, report.matches("start:\\S+ \\S+ end:\\S+ \\S+ elapsed:\\d+"));
        assertTrue(report, Integer.parseInt(report.substring(report.lastIndexOf(':') + 1)) >= 20);
        assertEquals("未找到跟踪关键字:unknown", Traceer.getInstance().endTrace("unknown"));
    }
}
