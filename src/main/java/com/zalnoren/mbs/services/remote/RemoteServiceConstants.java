package com.zalnoren.mbs.services.remote;

/**
 * Constants related to the RemoteService
 * 
 */
public interface RemoteServiceConstants {
    
    /** Service property of the xml-rpc-server service instructing to support
     * storage / use of session parameters on client and exported object side. When not
     * present or value equals <code>false</code>, the session is not supported.
     */
    public static final String REMOTE_SESSION_ARGUMENTS_ENABLED =
        "remote.session.arguments.enabled";

    /** Service property of the xml-rpc-server service instructing to support
     * config methods remotely. It should contain the value of the constants:
     * <code>MUST_BE_CREATED(2)</code>, <code>MAY_BE_CREATED(1)</code>,
     * <code>CANNOT_BE_CREATED(0)</code>. In case of <code>MUST_BE_CREATED(2)</code>,
     * the config cannot be retrieved as local config object and must be used
     * only via the XmlRpcAdmin service, <code>MAY_BE_CREATED(1)</code> indicates
     * that it will be possible to use the config as local too and
     * <code>CANNOT_BE_CREATED</code> - the config does not support XML-RPC. When not present,
     * default is <code>CANNOT_BE_CREATED(0)</code>.
     */
    public static final String REMOTE_CONFIGS_SUPPORTED =
        "remote.configs.supported";

    /** Service property of the xml-rpc-server service instructing to support
     * intents remotely. If the REMOTE_INTENTS_SUPPORTED is set, it should contain the supported
     * intent classes as String[]. On client side <code>Intent intent = new Intent(XmlRpcAdmin.getService(...).getConfig(id), clazz);</code>
     * shall be used trough XML-RPC to invoke the intents remote.
     */
    public static final String REMOTE_INTENTS_SUPPORTED =
        "remote.intents.supported";

    /**
     * Service property of the xml-rpc-server service that filters the exported methods
     */
    public static final String CONFIG_EXPORTED_METHODS =
        "remote.exported.methods";
    
    /**
     * Service property of the xml-rpc-server service that ignores whether a service and its configs are started or stopped.
     */
    public static final String CONFIG_EXPORTED_METHODS_IGNOREPS =
        "remote.exported.methods.ignorePlatformState";
    
    /**
     * Configuration attribute control the service ID of the service to be exported from the config
     */
    public static final String ATTR_CONFIG_SERVICE =
        "remote.config.service";
    
    /**
     * Configuration attribute controlling whether this service config is global, i.e. not cleared for each new connection
     */
    public static final String ATTR_CONFIG_GLOBAL =
        "remote.config.global";
    
    /**
     * Service registration / helper property controlling the IDs of the configurations to export FROM THIS SERVICE. 
     * The actual configuration will have to be walked at the startup of the service for which the export property 
     * will be set - so the configuration should be present before the service is registered. From the many possible 
     * approaches, PID should be used always for reference to the configuration (no name). Special attention should
     * be given to historical compatibility in cases where new configurations are dynamically registered.
     */
    public static final String SERVICE_EXPORTED_CONFIGS =
        "service.exported.configs";
    
    /**
     * Service property of a service instance indicating that the available intents can be used.
     * Used mostly for non-MBS services. MBS services can relay on accessing com.zalnoren.mbs.services.intent.IntentFactory
     * service to determine whether an intent is supported or not.
     * 
     * WARNING: Must be used just as built-in intents are supported. Usage is NOT recommended.
     */
    public static final String SERVICE_EXPORTED_INTENTS =
        "service.exported.intents";

    /**
     * Service property of CONFIG type registration. Used just as SERVICE_EXPORTED_INTENTS. 
     */
    public static final String SERVICE_EXPORTED_INTENTS_EXTRA =
        "service.exported.intents.extra";

    public final static String SERVICE_EXPORTED_INTERFACES =
        "service.exported.interfaces";
    
    /**
     * Service property of the xml-rpc-server service that filters the access to the service by role.
     */
    public static final String CONFIG_SECURE_ROLE =
        "service.secure.rolefilter";
    
    /**
     * Service property of the xml-rpc-server service
     * that filters the access to the service either through a LAN role (Allows access to the service only from the lan)
     * or with a remote IP filter, defining a list of IPs that are allowed to access the service. This means, IPs where the lan role
     * is false, service will be accessible only from lan and remotely from the listed there.
     * 
     * If empty: no limitations. If lan is used or not depending on the other settings.
     */
    public static final String CONFIG_SECURE_IP =
        "service.secure.ipfilter";
    
    /**
     * Service property of the xml-rpc-server service
     * that filters the access to the service to guarantee HTTPS connection
     */
    public static final String CONFIG_SECURE_HTTPS =
        "service.secure.https";
    
    /**
     * Service property of the xml-rpc-server service
     * that filters the access to the service using custom LDAP filters
     */
    public static final String CONFIG_SECURE_CUSTOM =
        "service.secure.custom";
    
    /**
     * used for the internal http service + cdproxy - those are not stopped or started but their releated services are.
     */
    public static final String SERVLET_INIT_IGNOREPS =
        "mbs.http.ignorePlatformState";

}
