package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * A template from the config's "templates": its options and the components of a list row.
 */
public class SLTemplateModel {

    private SLTemplateOptionsModel options;
    private List<SLTemplateComponentModel> listComponents = new ArrayList<SLTemplateComponentModel>();

    public SLTemplateModel() {
    }

    public SLTemplateOptionsModel getOptions() {
        return options;
    }

    public List<SLTemplateComponentModel> getListComponents() {
        return listComponents;
    }
}
