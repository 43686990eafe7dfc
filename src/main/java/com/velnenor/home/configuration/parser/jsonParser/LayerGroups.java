/*
 * Group keys inside each layer's JSON object; the declaration order sets the order in which
 * StageLayerJsonParser parses the groups.
 */
package com.velnenor.home.configuration.parser.jsonParser;

public enum LayerGroups {
    ICONS("icons"),

    WIDGETS("widgets"),

    ADVANCED_WIDGETS("advanced-widgets"),

    FOLDERS("folders");

    final String mGroup;

    private LayerGroups(final String group) {
        this.mGroup = group;
    }

    public String getGroup() {
        return this.mGroup;
    }
}
