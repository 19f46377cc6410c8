/*
 * Axis engine configuration factory for client use. It registers bean serializers and
 * deserializers for each class found under the Polarion web service types package. The classpath
 * scan runs once, when the class is initialised, and its result is reused by every configuration.
 * getClientEngineConfig returns a fresh BasicClientConfig carrying these mappings, and the server
 * side is not supported.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.ConfigurationException;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.EngineConfigurationFactory;
import org.apache.axis.configuration.BasicClientConfig;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Factory for dynamically generating SOAP type mappings for all the complex
 * Polarion types found on the classpath.
 */
public class PolarionEngineConfigurationFactory implements EngineConfigurationFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Creates a new factory instance. */
    public static EngineConfigurationFactory newFactory(Object param) {
        // The parameter is ignored, and each call returns a new factory.
        return new PolarionEngineConfigurationFactory();
    }

    private static final String POLARION_TYPE_PACKAGE = "com.polarion.alm.ws.client.types";

    /**
     * Initialised once per class load, so the classpath scan is not repeated for each
     * configuration.
     */
    private static final UnmodifiableList<Class<?>> POLARION_TYPES = getPolarionTypes();

    private static UnmodifiableList<Class<?>> getPolarionTypes() {
        // The scan result is closed by try-with-resources once its classes have been loaded into
        // Class objects.
        try (ScanResult scanResult = new ClassGraph().acceptPackages(POLARION_TYPE_PACKAGE).scan()) {
            return CollectionUtils.asUnmodifiable(scanResult.getAllStandardClasses().loadClasses());
        }
    }

    @Override
    public EngineConfiguration getClientEngineConfig() {
        BasicClientConfig cfg = new BasicClientConfig();
        registerPolarionTypeMapping(cfg);
        return cfg;
    }

    private static void registerPolarionTypeMapping(EngineConfiguration cfg) {
        TypeMapping typeMapping;
        try {
            typeMapping = cfg.getTypeMappingRegistry().getTypeMapping(null);
        } catch (ConfigurationException e) {
            CCSMAssert.fail("Unable to obtain TypeMapping", e);
            // The return is required because typeMapping is unassigned on this path.
            return;
        }
        for (Class<?> polarionType : POLARION_TYPES) {
            // Classes without an Axis type description cannot be bound to an XML type, so they are
            // skipped with a warning.
            TypeDesc typeDesc = TypeDesc.getTypeDescForClass(polarionType);
            if (typeDesc == null) {
                LOGGER.warn("Unable to obtain TypeDesc for {}", polarionType);
                continue;
            }
            QName xmlType = typeDesc.getXmlType();
            // A class and XML type pair that is already registered keeps its existing mapping.
            if (!typeMapping.isRegistered(polarionType, xmlType)) {
                typeMapping.register(polarionType, xmlType,
                        BeanSerializerFactory.createFactory(BeanSerializerFactory.class, polarionType, xmlType),
                        BeanDeserializerFactory.createFactory(BeanDeserializerFactory.class, polarionType, xmlType));
            }
        }
    }

    @Override
    public EngineConfiguration getServerEngineConfig() {
        // Only client configurations are produced, and any call here throws.
        throw new UnsupportedOperationException();
    }
}
