package kd.hrmp.hrpi.business.task;

import java.util.HashMap;
import java.util.Map;

/**
 * Test support: an interface of another application that hrpi_numberreuseinf names for the
 * employee number reuse upgrade (registered in the tests' mservice/services.properties). It keeps
 * the numbers it was told of and answers success.
 */
public class NumberReuseAdapter {

    private static volatile Map<String, Object> lastParam;

    /**
     * Takes the old and new numbers ({"data": [{"oriNumber", "newNumber"}]}) as a business
     * application would.
     */
    public Map<String, Object> renumber(Map<String, Object> param) {
        lastParam = param;
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }

    static Map<String, Object> lastParam() {
        return lastParam;
    }
}
