package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data of every saved form entry, given to a form template as {{#results}}.
 */
public class FormResults {

    private List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

    public FormResults() {
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }
}
