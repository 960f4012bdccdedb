/*
 * Runs the example scenario file through the host runner, then checks the two dates its first
 * steps return and that the step 2 call was written to the captured output.
 */
package kd.scm.srm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.HostRunner;

/** The README's example scenario, run through the host runner. */
public class ExampleScenarioTest {

    @Test
    public void exampleComputesTheTemplatesFirstRunDates() throws Exception {
        // The path is relative, so the test must run with the project root as the working
        // directory.
        String text = new String(Files.readAllBytes(Paths.get("example/template-start.json")), StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream autoflushes and writes UTF-8, so the buffer can be decoded with the same
        // charset when the log is checked.
        List<Object> results = HostRunner.run(JSON.parseObject(text), new PrintStream(out, true, "UTF-8"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2023-07-01", day.format(results.get(0)));
        // 2024-02-29 is a valid day only because 2024 is a leap year.
        assertEquals("2024-02-29", day.format(results.get(1)));
        assertTrue(out.toString("UTF-8").contains("step 2 call"));
    }
}
