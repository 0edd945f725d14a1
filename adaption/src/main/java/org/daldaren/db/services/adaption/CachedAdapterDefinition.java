package org.daldaren.db.services.adaption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable cache entry for adapter definitions.
 * <p>
 * This is a flat structure compared to the factory definitions,
 * containing only what's needed for building adapters at runtime.
 * <p>
 * Variant-specific fields:
 * <ul>
 * <li>BASE_TYPE: typeResourceId, targetInterface, bundleSymbolicName, sourceFile</li>
 * <li>RESOURCE: typeResourceId, targetInterface, adapterClass, constructor, parameters, bundle, source</li>
 * <li>TYPE: typeResourceId, targetInterface, adapterClass, constructor, parameters, bundle, source</li>
 * <li>ADAPTER_CLASS: typeResourceId, targetInterface, adapterClass, contextClass, bundle, source</li>
 * <li>INSTALLER: installerClassName, bundle, source</li>
 * </ul>
 */
public class CachedAdapterDefinition implements Serializable {

    /**
     * Java serialization checks this value; entries written with the same value still read back
     * after fields change, with new fields left at their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The type of adapter definition.
     */
    public AdapterType type;

    /**
     * For BASE_TYPE: the base type resource ID.
     * For RESOURCE: the resource ID.
     * For TYPE: the type resource ID.
     * For ADAPTER_CLASS: the type resource ID.
     */
    public long typeResourceId;

    /**
     * The target interface or class ID (what this adapter creates).
     * Null for INSTALLER.
     */
    public String targetInterface;

    /**
     * The adapter class that creates the target object.
     * Null for BASE_TYPE.
     */
    public String adapterClass;

    /**
     * The adapter context class for loader-based creation.
     * Only set for ADAPTER_CLASS type.
     */
    public String contextClass;

    /**
     * Constructor identifier for this adapter.
     * Null for BASE_TYPE, ADAPTER_CLASS, and INSTALLER.
     */
    public String constructor;

    /**
     * Parameter definitions for the adapter.
     * Empty list for adapters with no parameters.
     */
    public List<CachedParameterDefinition> parameters = new ArrayList<>();

    /**
     * The bundle containing this adapter definition.
     */
    public String bundleSymbolicName;

    /**
     * For INSTALLER: the installer class name.
     * Null for other types.
     */
    public String installerClassName;

    /**
     * The source file where this adapter is defined.
     */
    public String sourceFile;

    /**
     * Default constructor for serialization.
     */
    public CachedAdapterDefinition() {
    }

    /**
     * Creates a BASE_TYPE definition.
     *
     * @param typeResourceId the base type resource ID
     * @param targetInterface the target interface class name
     * @param bundleSymbolicName the containing bundle
     * @param sourceFile the source file
     * @return the cached definition
     */
    public static CachedAdapterDefinition forBaseType(long typeResourceId, String targetInterface,
            String bundleSymbolicName, String sourceFile) {
        // Each factory sets only its variant's fields; the rest keep their defaults, null for
        // strings and an empty list for parameters.
        CachedAdapterDefinition def = new CachedAdapterDefinition();
        def.type = AdapterType.BASE_TYPE;
        def.typeResourceId = typeResourceId;
        def.targetInterface = targetInterface;
        def.bundleSymbolicName = bundleSymbolicName;
        def.sourceFile = sourceFile;
        return def;
    }

    /**
     * Creates a TYPE definition.
     *
     * @param typeResourceId the type resource ID
     * @param targetInterface the target interface class name
     * @param adapterClass the adapter implementation class name
     * @param constructor the constructor identifier
     * @param parameters the parameter descriptors
     * @param bundleSymbolicName the containing bundle
     * @param sourceFile the source file
     * @return the cached definition
     */
    public static CachedAdapterDefinition forType(long typeResourceId, String targetInterface,
            String adapterClass, String constructor, List<CachedParameterDefinition> parameters,
            String bundleSymbolicName, String sourceFile) {
        CachedAdapterDefinition def = new CachedAdapterDefinition();
        def.type = AdapterType.TYPE;
        def.typeResourceId = typeResourceId;
        def.targetInterface = targetInterface;
        def.adapterClass = adapterClass;
        def.constructor = constructor;
        // A null argument becomes an empty list, so parameters is never null. A non-null list is
        // stored as given, so later changes by the caller show up in this entry.
        def.parameters = parameters != null ? parameters : new ArrayList<>();
        def.bundleSymbolicName = bundleSymbolicName;
        def.sourceFile = sourceFile;
        return def;
    }

    /**
     * Creates a RESOURCE definition.
     *
     * @param resourceId the resource ID
     * @param targetInterface the target interface class name
     * @param adapterClass the adapter implementation class name
     * @param constructor the constructor identifier
     * @param parameters the parameter descriptors
     * @param bundleSymbolicName the containing bundle
     * @param sourceFile the source file
     * @return the cached definition
     */
    public static CachedAdapterDefinition forResource(long resourceId, String targetInterface,
            String adapterClass, String constructor, List<CachedParameterDefinition> parameters,
            String bundleSymbolicName, String sourceFile) {
        CachedAdapterDefinition def = new CachedAdapterDefinition();
        def.type = AdapterType.RESOURCE;
        // The resource ID shares the typeResourceId field; only the type field tells a RESOURCE
        // entry from a TYPE entry.
        def.typeResourceId = resourceId;
        def.targetInterface = targetInterface;
        def.adapterClass = adapterClass;
        def.constructor = constructor;
        // Same null-to-empty rule as forType; the caller's list is kept, not copied.
        def.parameters = parameters != null ? parameters : new ArrayList<>();
        def.bundleSymbolicName = bundleSymbolicName;
        def.sourceFile = sourceFile;
        return def;
    }

    /**
     * Creates an ADAPTER_CLASS definition.
     *
     * @param typeResourceId the type resource ID
     * @param targetInterface the target interface class name
     * @param adapterClass the adapter class name
     * @param contextClass the adapter context class name
     * @param bundleSymbolicName the containing bundle
     * @param sourceFile the source file
     * @return the cached definition
     */
    public static CachedAdapterDefinition forAdapterClass(long typeResourceId, String targetInterface,
            String adapterClass, String contextClass, String bundleSymbolicName, String sourceFile) {
        CachedAdapterDefinition def = new CachedAdapterDefinition();
        // This is the only variant that sets contextClass; constructor stays null and parameters
        // stays empty.
        def.type = AdapterType.ADAPTER_CLASS;
        def.typeResourceId = typeResourceId;
        def.targetInterface = targetInterface;
        def.adapterClass = adapterClass;
        def.contextClass = contextClass;
        def.bundleSymbolicName = bundleSymbolicName;
        def.sourceFile = sourceFile;
        return def;
    }

    /**
     * Creates an INSTALLER definition.
     *
     * @param installerClassName the installer class name
     * @param bundleSymbolicName the containing bundle
     * @param sourceFile the source file
     * @return the cached definition
     */
    public static CachedAdapterDefinition forInstaller(String installerClassName,
            String bundleSymbolicName, String sourceFile) {
        // typeResourceId stays 0 and targetInterface stays null, so the INSTALLER layout holds
        // only installer, bundle and source.
        CachedAdapterDefinition def = new CachedAdapterDefinition();
        def.type = AdapterType.INSTALLER;
        def.installerClassName = installerClassName;
        def.bundleSymbolicName = bundleSymbolicName;
        def.sourceFile = sourceFile;
        return def;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // targetInterface and adapterClass are always printed, as "null" when unset; parameters is
        // never printed.
        sb.append("CachedAdapterDefinition[type=").append(type);
        sb.append(", targetInterface=").append(targetInterface);
        sb.append(", adapterClass=").append(adapterClass);
        // An ID of 0 is left out, which hides it for INSTALLER and also for any other variant
        // whose ID really is 0.
        if (typeResourceId != 0)
            sb.append(", typeResourceId=").append(typeResourceId);
        if (contextClass != null)
            sb.append(", contextClass=").append(contextClass);
        if (constructor != null)
            sb.append(", constructor=").append(constructor);
        if (installerClassName != null)
            sb.append(", installerClassName=").append(installerClassName);
        sb.append(", bundle=").append(bundleSymbolicName);
        sb.append(", source=").append(sourceFile);
        sb.append("]");
        return sb.toString();
    }
}
