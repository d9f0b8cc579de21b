package kd.hrmp.hrpi.business;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.launcher.Seeds;

/**
 * Test support: the tests of one run share the in-memory store; the other applications' base data
 * that the launcher's examples use (stubs/seed/base-data.json) is saved into it once.
 */
public final class TestData {

    private static boolean seeded;

    private TestData() {
    }

    /**
     * Saves the base data once per run.
     */
    public static synchronized void seedBaseData() {
        if (seeded) {
            return;
        }
        try {
            String json = new String(Files.readAllBytes(Paths.get("stubs/seed/base-data.json")), StandardCharsets.UTF_8);
            Seeds.load(JSON.parseObject(json, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("The base data can't be read", e);
        }
        seeded = true;
    }

    /**
     * The date of a "yyyy-MM-dd" text.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
