package com.zalnoren.mbs.impl.services.benchmark;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * This class is Object Class Definition implementation for metatype
 */
public final class OCD implements ObjectClassDefinition {
    
    private final String id;
    private final String name;
    private final String description;
    /**
     * Null until something is added; the List constructor keeps the caller's list itself, so the
     * caller's later changes show here.
     */
    private List definitions;

    public OCD(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }
        
    /**
     * Creates OCD for desired ID, name and description and list of ADs
     * @param id the unique identifier
     * @param name the human readable name
     * @param description the human readable description
     * @param definitions list of attribute definitions to be in this OCD
     */
    public OCD(String id, String name, 
            String description, List definitions) {
        this(id, name, description);
        this.definitions = definitions;
    }
    
    /**
     * Creates OCD for desired ID, name and description and array of ADs
     * @param id the unique identifier
     * @param name the human readable name
     * @param description the human readable description
     * @param definitions array of ADs
     */
    public OCD(String id, String name, 
            String description, AttributeDefinition[] definitions) {
        this(id, name, description);
        if (null != definitions) {
            // Copied because Arrays.asList is fixed-size and addAttributeDefinition must be able
            // to append. The copy also stops later writes to the array from showing here.
            this.definitions = new ArrayList(Arrays.asList(definitions));
        }
    }
        
    /**
     * Adds an AD to this OCD.
     *
     * @param def the attribute definition to be added to this OCD.
     */
    public void addAttributeDefinition(AttributeDefinition def) {
        if (null == definitions) {
            definitions = new ArrayList();
        }
        definitions.add(def);
    }
    
    /**
     * @inheritDoc
     */
    public final String getName() {
        return name;
    }

    /**
     * @inheritDoc
     */
    public final String getID() {
        return id;
    }

    /**
     * @inheritDoc
     */
    public final String getDescription() {
        return description;
    }

    /**
     * @inheritDoc
     */
    public final InputStream getIcon(int sizeInBits) 
    throws IOException {
        return null;
    }

    /**
     * @inheritDoc
     */
    public AttributeDefinition[] getAttributeDefinitions(int filter) {
        // The filter is ignored: all definitions come back for any filter. With none, null is
        // returned rather than an empty array.
        if (null == definitions || definitions.isEmpty()) {
            return null;
        }
        // A new array on each call, so callers cannot change the stored list through it.
        return (AttributeDefinition[]) 
            definitions.toArray(new AttributeDefinition[definitions.size()]);
    }
    
}
