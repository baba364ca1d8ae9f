package com.zalnoren.mbs.impl.services.benchmark;

import org.osgi.service.metatype.AttributeDefinition;

/**
 * This class is Attribute Definition implementation for metatype: a single
 * boolean attribute, as the benchmark collector switches are.
 */
public final class AD implements AttributeDefinition {

    private final String id;
    private final String name;
    private final String description;

    private AD(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * Creates a boolean AD.
     * @param id the unique identifier
     * @param name the human readable name
     * @param description the human readable description
     * @return the attribute definition
     */
    public static AttributeDefinition newEntry(String id, String name, String description) {
        return new AD(id, name, description);
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getCardinality() {
        return 0;
    }

    public int getType() {
        return BOOLEAN;
    }

    public String[] getOptionValues() {
        return null;
    }

    public String[] getOptionLabels() {
        return null;
    }

    public String validate(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)
            ? "" : "A boolean value is expected";
    }

    public String[] getDefaultValue() {
        return null;
    }
}
