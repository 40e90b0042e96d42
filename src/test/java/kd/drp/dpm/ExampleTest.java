/*
 * Runs Example.main against a freshly reset store and view, captures everything it prints, and
 * checks the output for a refused dpm_policy form carrying its message and for four result-type
 * lines.
 */
package kd.drp.dpm;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

/** J0: the start shows the policy refused by the licence check and the dialog's result types. */
public class ExampleTest {

    @Test
    public void startShowsRefusalAndResultTypes() throws Exception {
        // Resetting first keeps state left by other tests out of the run.
        ORM.reset();
        FormView.reset();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is swapped for a UTF-8 buffer; the finally restores it even when main throws, so
        // later tests print normally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Example.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The buffer is decoded with the charset it was written in, so the Chinese text compares
        // exactly.
        String text = printed.toString("UTF-8");
        // The whole output is the failure message, so a miss shows what was printed.
        assertTrue(text, text.contains("dpm_policy opened: false, shown: [请购买促销管理特性分组]"));
        for (String type : new String[]{"dpm_result_present: 买赠", "dpm_result_fullfree: 满免", "dpm_result_reductions: 直减", "dpm_result_rebate: 折扣"}) {
            assertTrue(text, text.contains("result type " + type));
        }
    }
}
