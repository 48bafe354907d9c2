/*
 * Turns configuration keys, read first from JVM system properties and later from setProperty
 * calls, into settings for tracing, monitoring, CPIC, DNS caching, RFC connect timeout and session
 * timeouts, and keeps the accepted values in one static Properties table. readSystemProperties
 * feeds each supported key through setSystemProperty, which tries processInternalProperty and then
 * processPublicProperty, and stores the value only after it has been applied, so each handler
 * still sees the previously stored value while it runs. Monitoring switches are mirrored as bits
 * in jcoMode. The rest of the class routes stateful sequences to per-scope contexts, builds
 * records, metadata, function templates and units, and passes destination and repository queries
 * to their managers. Platform-specific parts such as contexts, shared storage and connection
 * management are left abstract for subclasses.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoInterface;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.SharedStorage;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.GUID;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.SecretKey;

public abstract class JCoRuntime extends JCoInterface
{
  /**
   * Upper bound in seconds for both DNS cache TTL properties: 24 * 3600 = 86400, which is one day;
   * 0 is the lower bound.
   */
  static final int NI_MAX_EXPIRE_TIME = 24 * 3600;


  /**
   * setSystemProperty never stores this key itself, because setRuntimeTrace records the level that
   * Trace actually accepted.
   */
  static final String   JCO_TRACE_LEVEL = "jco.trace_level";
  static final String   JCO_TRACE_PATH  = "jco.trace_path";

  /**
   * Only "0" and "1" are accepted for this switch, and a real change flips MONITOR_JARM in jcoMode
   * and the middleware monitoring flag.
   */
  public static final String   JCO_JARM  = "jco.jarm";
  public static final String   JCO_JDSR  = "jco.jdsr";
  /**
   * Passed unchecked to Dsr.setDsrComponentName; readSystemProperties does not read this key, so
   * it can only be set through setPropertyValue.
   */
  static final String   JCO_JDSR_COMP_NAME  = "jco.jdsr.comp_name";
  
  /**
   * Parsed by parseTimeValue with minutes as the default unit; zero is accepted and negative
   * values are rejected with code 131.
   */
  static final String   JCO_SESSION_TIMEOUT = "jco.session_timeout";
  /**
   * Same format as the session timeout, but here zero is rejected as well, since an interval must
   * be strictly positive.
   */
  static final String   JCO_SESSION_TIMEOUT_CHECK_INTERVAL = "jco.session_timeout.check_interval";

  /**
   * Enables the monitoring data provider. Possible values are "0" (provider disabled) and "1" (provider enabled).
   * Default value is "0"
   * 
   * @see #JCO_IGNORE_JDSR_PROVIDER_ERROR
   */
  static final String  JCO_JDSR_PROVIDER = "jco.jdsr_provider";

  /**
    * Tells JCo how to handle monitoring data provider exceptions.
    * Possible values are "0" (rethrow exceptions) and "1" (ignore exceptions).
    * Default value is "1"
    * @see #JCO_JDSR_PROVIDER
    */
  static final String  JCO_IGNORE_JDSR_PROVIDER_ERROR = "jco.ignore_jdsr_error";


  /**
   * Tells JCo if the authorization tracing feature should be used. Possible values are "0" (do not trace) and
   * "1" (trace).
   * Default value is "1" (trace).
   */
  static final String JCO_AUTHORIZATION_TRACING = "jco.authorization_tracing";

  /**
   * Configures the maximum number of CPIC conversations. The value must be greater than zero.
   */
  static final String JCO_CPIC_MAX_CONV     = "jco.cpic_maxconv";

  /**
   * Configures the period(interval) between keep-alive packets which are sent
   * to communication partner over JCO connection. The value is in seconds.
   * The default value is <code>300</code> (5 minutes).
   */
  static final String JCO_CPIC_KEEP_ALIVE_PERIOD = "jco.cpic_keep_alive_period";

  /**
   * Keep-alive timeout passed to the CPIC layer. The default value is <code>100</code>.
   * The option is valid only when the 'period' value is greater than '0'.
   */
  static final String JCO_CPIC_KEEP_ALIVE_TIMEOUT = "jco.cpic_keep_alive_timeout";

  /**
   * Configures the reply timeout of the keep-alive packets. The value is in seconds.
   * The default value is <code>0</code>, which turns the reply check off.
   */
  static final String JCO_CPIC_KEEP_ALIVE_REPLY_TIMEOUT = "jco.cpic_keep_alive_reply_timeout";

  /**
   * Configures the time a failed name resolution result is cached at the client side.
   * Possible values are between <code>0</code> and <code>86400</code> s (24 h).
   */
  static final String JCO_NI_DNS_NEGATIVE_CACHE_TTL = "jco.ni.dnscache.negative.ttl";

  /**
   * Configures the time a name resolution result is cached at the client side.
   * Possible values are between <code>0</code> and <code>86400</code> s (24 h).
   */
  static final String JCO_NI_DNS_CACHE_TTL = "jco.ni.dnscache.ttl";

  /**
   * Configures the local address used by CPIC. Empty values are ignored.
   */
  static final String JCO_NI_LOCAL_ADDRESS  = "jco.ni.local_address";

  /**
   * CPIC trace level. <code>0</code> switches the trace off, higher values write
   * a <code>CPIC*.trc</code> file into the JRFC or JCo trace path.
   */
  static final String CPIC_TRACE    = "cpic.trace";

  /**
   * Whether CPIC traces may be activated remotely. Possible values are '0' and '1'.
   */
  static final String CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION = "cpic.trace.accept_remote_activation";

  /**
   * Switches the RFC trace on for values greater than '0'. Negative values are ignored.
   */
  static final String JRFC_TRACE  = "jrfc.trace";

  /**
   * Directory used for RFC traces. CPIC traces are written there, too.
   */
  static final String JRFC_TRACE_PATH    = "jrfc.trace_path";

  /**
   * Connect timeout for RFC connections.
   * Value is in seconds between '1' and '3600'. Default value is '60 sec'.
   */
  static final String  JRFC_CLIENT_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";
               
  /**
   * This flag allows non-ABAP partners.
   * Default value is '0'. If set to '1', JCo will allow non-ABAP middleware to be used as a communication partner.
   * Works for internal use only.
   */
  static final String JCO_ALLOW_NON_ABAP_PARTNER = "jco.allow_non_abap_partner";

  /**
   * Delta management setting passed to the middleware. Default value is '1'.
   */
  static final String   JCO_DELTA_MANAGEMENT  = "jco.delta_management";

  /**
   * Sets the JCo program name, which must not be null or empty.
   */
  static final String JCO_PROGRAM_NAME = "jco.program_name";

  /**
   * Only validated to be 0 or 1; the branch for it forwards the value nowhere, so its only effect
   * in this class is to be stored once it passes.
   */
  static final String JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION = "jco.use_repository_roundtrip_optimization";

  //// End of property names section

  /**
   * Internal monitoring mode bits. MONITOR_JARM = 1 corresponds to jco.jarm = 1.
   * Internal mode and external property jco.jarm are unified during runtime.
   */
  private int jcoMode = 0;

  /**
   * The mode bits are distinct powers of two, so they combine with OR: Jarm plus ignored provider
   * errors gives 1 | 16 = 17, and all three monitors give MONITOR_ON = 7.
   */
  static final int MONITOR_JARM = 1;

  /**
   * Internal mode bit. MONITOR_JDSR = 2 corresponds to jco.jdsr = 1
   * Internal mode and external property jco.jdsr are unified during runtime.
   */
  static final int MONITOR_JDSR = 2;

  /**
   * Internal mode bit. MONITOR_JDSR_PROVIDER = 4 corresponds to jco.jdsr_provider = 1.
   * Internal mode and external property jco.jdsr_provider are unified during runtime.
   */
  static final int MONITOR_JDSR_PROVIDER = 4;

  /**
   * indicates whether any monitoring is on (Jarm or Dsr or Provider)
   */
  static final int MONITOR_ON = MONITOR_JARM|MONITOR_JDSR|MONITOR_JDSR_PROVIDER;

  /**
   * Internal mode bit. JCO_IGNORE_JDSR_ERROR = 16 corresponds to jco.ignore_jdsr_error = 1
   * Internal mode and external property jco.ignore_jdsr_error are unified during runtime.
   */
  static final int JCO_IGNORE_JDSR_ERROR = 16;

  /**
   * Configuration properties
   */
  protected static Properties properties = new Properties();

  /**
   * Human readable line break string (platform dependent).
   */
  public static final String CRLF = System.getProperty("line.separator");

  /**
   * Size saving representations of common data types.
   */
  public static final char[]  EMPTY_CHAR_ARRAY  = new char[0];
  /**
   * Zero-length arrays cannot be changed, so one shared instance per element type can be handed
   * out instead of allocating new empty arrays.
   */
  public static final byte[]  EMPTY_BYTE_ARRAY  = new byte[0];
  public static final int[]   EMPTY_INT_ARRAY   = new int[0];
  public static final Object[] EMPTY_OBJ_ARRAY  = new Object[0];
  public static final String[] EMPTY_STR_ARRAY  = new String[0];
  public static final Serializable[] EMPTY_SER_ARRAY  = new Serializable[0];

  /**
   * Empty string constant.
   */
  public static final String EMPTY_STRING = "";

  /**
   * Big-endian zero values for DecFloat16 and DecFloat34 data types.
   */
  public static final byte[] DECF16_ZERO = createZeroDecFloat(DecFloatType.DECFLOAT16_BE);
  /**
   * Both zero patterns are built once during class initialization by createZeroDecFloat: 8 bytes
   * for the 16-digit type and 16 bytes for the 34-digit type.
   */
  public static final byte[] DECF34_ZERO = createZeroDecFloat(DecFloatType.DECFLOAT34_BE);

  /**
   * JCo version string
   */
  static final String VERSION = "3.0.18 (2018-03-23)";

  /**
   * Written only by processInternalProperty; it stays false unless jco.allow_non_abap_partner is
   * exactly 1.
   */
  private static boolean isNonAbapPartnerAllowed = false;

  /**
   * Defaults to on; no code in this class writes it.
   */
  static boolean authorizationTracingEnabled = true;

  /**
   * Once true, failures while reading or applying system properties are no longer written as
   * critical traces.
   */
  static boolean nativeLibraryLoadFailure = false;
  static String  nativeLibraryPath;
  static String  nativeLibraryVersionInfo;

  /**
   * Static, so one group is created at class load and shared by every runtime instance.
   */
  static ThreadGroup jcoThreadGroup = new ThreadGroup("JCoThreads");

  /**
   * SessionReference manager responsible to keep session specific information (such as contexts).
   */
  SessionReferenceProvider sessionRefProvider = null;

  /**
   * Instance of JCoMiddleware
   */
  JCoMiddleware middlewareInstance = null;

  /**
   * Repository Manager: manages and caches metadata repositories
   */
  RepositoryManager repositoryManager = null;


  /**
   * Only the repository manager is created here; middlewareInstance and sessionRefProvider stay
   * null until a subclass sets them, yet setMiddlewarePropertyValue and the PATH traces in the
   * sequence methods dereference them.
   */
  JCoRuntime()
  {
    repositoryManager = new RepositoryManager();
  }

  /**
   * Reflects the last accepted value of jco.allow_non_abap_partner.
   */
  public static boolean isNonAbapPartnerAllowed()
  {
    return isNonAbapPartnerAllowed;
  }

  protected abstract void initialize();

  @Override
  protected abstract DefaultDestinationManager getDestinationManager();

  /**
   * May return null until a subclass has set middlewareInstance; the jarm, jdsr, provider,
   * delta-management and connect-timeout branches of processPublicProperty call through it.
   */
  protected JCoMiddleware getMiddlewareInstance()
  {
    return middlewareInstance;
  }

  /**
   * Method to retrieve current JCo version
   */
  @Override
  public String getVersion()
  {
    // The version request is traced at INFO level before the constant is returned.
    if (Trace.isOn(Trace.INFO, true))
    {
      Trace.fireTrace(Trace.INFO, "[JCoAPI] JCo version is "+VERSION);
    }
    return VERSION;
  }

  /**
   * Same constant as getVersion, but without the trace entry.
   */
  static String getRuntimeVersion()
  {
    return VERSION;
  }


  /**
   * Applies each supported key once, in a fixed order and with defaults; a null default means the
   * key is applied only when the JVM property exists.
   */
  protected void readSystemProperties()
  {
    try
    {
      // The trace path is read before the level: when the path arrives no level is stored yet, so
      // it is only kept, and the level branch then calls setRuntimeTrace with that stored path.
      setSystemProperty(JCO_TRACE_PATH,                           null);
      setSystemProperty(JCO_TRACE_LEVEL,                          null);
      // These defaults equal the values processPublicProperty assumes when nothing is stored, so
      // reading "0" for jco.jarm at start-up changes no monitoring state.
      setSystemProperty(JCO_JARM,                                "0");
      setSystemProperty(JCO_JDSR,                                "0");
      setSystemProperty(JCO_JDSR_PROVIDER,                       "0");
      setSystemProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR,          "1");

      // jrfc.trace_path comes before cpic.trace because the CPIC branch builds its file name from
      // the stored jrfc.trace_path, falling back to jco.trace_path.
      setSystemProperty(JRFC_TRACE_PATH,                          null);
      setSystemProperty(CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION,      null);
      setSystemProperty(CPIC_TRACE,                               null);
      setSystemProperty(JRFC_TRACE,                               null);
      setSystemProperty(JRFC_CLIENT_CONNECT_TIMEOUT,             "60");

      //By default, period is 5 minutes.
      setSystemProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT, "100");
      // The timeout is applied just before the period: at that point no period is stored, so the
      // timeout branch only validates, and this call then sets up keep-alive once with period 300
      // and the stored timeout 100; the reply timeout is not read here and counts as 0.
      setSystemProperty(JCO_CPIC_KEEP_ALIVE_PERIOD,  "300");

      setSystemProperty(JCO_SESSION_TIMEOUT,                      null);
      setSystemProperty(JCO_SESSION_TIMEOUT_CHECK_INTERVAL,       null);

      setSystemProperty(JCO_DELTA_MANAGEMENT,                     "1");

      setSystemProperty(JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION, "0");
    }
    catch(final RuntimeException ex)
    {
      // Reports a RuntimeException that escapes the individual calls, but only while the native
      // library has loaded; setSystemProperty already catches every Throwable per key.
      if (!nativeLibraryLoadFailure)
      {
        Trace.fireTraceCritical("[JCoAPI] Exception while reading system properties:", ex);
      }
    }
  }

  /**
   * Reads one JVM property with a fallback default, applies it and stores it; a failure of one key
   * is traced and does not stop the keys that follow.
   */
  void setSystemProperty(final String key, final String defValue)
  {
    String propertyValue = null;
    try
    {
      // With a null default and no JVM property, propertyValue stays null and the key is neither
      // applied nor stored.
      propertyValue = System.getProperty(key, defValue);
      if (propertyValue!= null)
      {
        // Internal keys are tried first; a key that neither handler knows is traced as unknown
        // but, like any other, still stored below.
        if (!processInternalProperty(key, propertyValue) && !processPublicProperty(key, propertyValue))
        {
          Trace.fireTraceCritical("[JCoAPI] Encountered unknown system property: "+key+'='+propertyValue);
        }
        // The level is left out because setRuntimeTrace has already stored the level Trace
        // accepted, which may differ from the one requested.
        if (! JCO_TRACE_LEVEL.equals(key))
        {
          properties.setProperty(key, propertyValue);
        }
      }
    }
    catch(final Throwable t)
    {
      // When error tracing is off, tracing is switched to level 1 in the working directory before
      // the failure is reported.
      if (!Trace.isOn(Trace.ERROR, true))
      {
        setRuntimeTrace(1, ".");
      }
      if (!nativeLibraryLoadFailure)
      {
        Trace.fireTraceCritical("[JCoAPI] Exception while setting system property to JCo property: "+key+'='+propertyValue, t);
      }
    }
  }

  /**
   * Handles the keys that are not public; returns true whenever the key matched, even if an empty
   * local address was ignored, and throws JCoRuntimeException with code 131 for bad values or 108
   * for internal failures.
   */
  private boolean processInternalProperty(final String key, final String value)
  {
    boolean isInternalProperty = true;

    if (JCO_ALLOW_NON_ABAP_PARTNER.equals(key))
    {
      int valueInt = 0;
      try
      {
        // Only the integers 0 and 1 pass: "true" fails here with code 131, and "2" parses but
        // fails the range check below.
        valueInt = Integer.parseInt(value);
      }
      catch(final NumberFormatException ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+JCO_ALLOW_NON_ABAP_PARTNER+" is not an integer", ex);
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                          "Value "+value+" for property "+JCO_ALLOW_NON_ABAP_PARTNER+" caused "+ex.getMessage(), ex);
      }
      if (valueInt != 0 && valueInt != 1)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Allowed values for property "+JCO_ALLOW_NON_ABAP_PARTNER+" are 0 or 1 only");
      }
      isNonAbapPartnerAllowed = (valueInt == 1);
    }
    else if (JCO_PROGRAM_NAME.equals(key))
    {
      if (value == null || value.length() == 0)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value for property "+JCO_PROGRAM_NAME+" is null or an empty string");
      }
      // Stored in a static field of AbSysInfo, so every later use of that field sees the new name.
      AbSysInfo.programName = value;
    }
    else if (JCO_NI_LOCAL_ADDRESS.equals(key))
    {
      //only set the value if its not NULL or empty string
      if(value != null && value.length() > 0)
      {
        try
        {
          // A non-zero return code from the CPIC layer becomes an internal error with the code in
          // its message.
          int rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicLocalAddress(value);
          if (rc != 0)
          {
            throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                              "Value \""+value+"\" for property "+JCO_NI_LOCAL_ADDRESS+" caused an internal CPIC error (rc="+rc+")");
          }
        }
        catch(final JCoRuntimeException jre)
        {
          // Rethrown unchanged so the rc error above is not rewrapped by the generic handler
          // below.
          throw jre;
        }
        catch(final Exception ex)
        {
          throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                            "Value \""+value+"\" for property "+JCO_NI_LOCAL_ADDRESS+" caused "+ex.getMessage(), ex);
        }
      }
    }
    else
    {
      isInternalProperty = false;
    }
    return isInternalProperty;
  }

  /**
   * Validates and applies one public key; returns false for unknown keys so callers can still
   * store them, and throws JCoRuntimeException for invalid values. Handlers compare against the
   * value already in properties, which callers update only after this returns.
   */
  private boolean processPublicProperty(String key, final String value)
  {
    boolean isPropertyDefined = true;
    if (JCO_TRACE_LEVEL.equals(key))
    {
      try
      {
        // The level is combined with the stored path; any failure, including one inside
        // setRuntimeTrace, is reported as a non-integer level.
        setRuntimeTrace(Integer.parseInt(value), properties.getProperty(JCO_TRACE_PATH));
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException( 131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                       "Value "+value+" for property "+JCO_TRACE_LEVEL+" is not an integer", ex);
      }
    }
    else if (JCO_TRACE_PATH.equals(key))
    {
      try
      {
        // A path given after a level re-applies tracing with the stored level; without a level the
        // path is only remembered for a later level.
        String traceLevel = properties.getProperty(JCO_TRACE_LEVEL);
        if (traceLevel != null)
        {
          setRuntimeTrace(Integer.parseInt(traceLevel), value);
        }
        else
        {
          properties.setProperty(JCO_TRACE_PATH, value);
        }
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException( 131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                       "Value \""+value+"\" for property "+JCO_TRACE_PATH+" is not a valid path",ex );
      }
    }
    else if (JCO_JARM.equals(key))
    {
      // Only the exact strings "0" and "1" pass; " 1" or "true" are rejected with code 131.
      if(!("0".equals(value) || "1".equals(value)))
      {
        throw new JCoRuntimeException( 131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                            new StringBuilder("Allowed values for property ").append(JCO_JARM).append(" are 0 or 1 only").toString());
      }
      // Acts only on a change against the stored value, which defaults to "0", so repeating the
      // current value leaves Jarm, the middleware and jcoMode untouched.
      if(!properties.getProperty(JCO_JARM, "0").equals(value))
      {
        Jarm.setState(value);
        // The jarm, jdsr and provider branches all set this same middleware key, so whichever
        // switch changed last decides its value.
        setMiddlewarePropertyValue("jco.middleware.monitoring", value);
        if("0".equals(value))
        {
          // Clearing only this bit keeps the other monitoring bits: mode 3 becomes 2.
          jcoMode &= ~MONITOR_JARM; 
        }
        else
        {
          jcoMode |= MONITOR_JARM;
        }
      }
    }
    else if (JCO_JDSR.equals(key))
    {
      if(!("0".equals(value) || "1".equals(value)))
      {
        throw new JCoRuntimeException( 131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                            new StringBuilder("Allowed values for property ").append(JCO_JDSR).append(" are 0 or 1 only").toString());
      }
      // Same change detection as for Jarm, using the stored jco.jdsr value.
      if(!properties.getProperty(JCO_JDSR, "0").equals(value))
      {
        Dsr.setState(value);
        setMiddlewarePropertyValue("jco.middleware.monitoring", value);
        if("0".equals(value))
        {
          jcoMode &= ~MONITOR_JDSR; 
        }
        else
        {
          jcoMode |= MONITOR_JDSR;
        }
      }
    }
    else if(JCO_JDSR_COMP_NAME.equals(key)) {
    	// Any value, including null from setPropertyValue, is passed on without checks.
    	Dsr.setDsrComponentName(value);
    }
    else if(JCO_JDSR_PROVIDER.equals(key))
    {
      // A null value counts as "0"; any value other than "0" or "1" is accepted silently and
      // changes nothing.
      if (value == null || value.equals("0"))
      {
        // The bit and the middleware flag change only on a real switch from a stored "1" to "0";
        // the branch below does the same for "0" to "1".
        if(properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("1"))
        {
          jcoMode &= ~MONITOR_JDSR_PROVIDER;
          setMiddlewarePropertyValue("jco.middleware.monitoring", "0"); 
        }
      }
      else if (value.equals("1"))
      {
        if(properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("0"))
        {
          jcoMode |= MONITOR_JDSR_PROVIDER;
          setMiddlewarePropertyValue("jco.middleware.monitoring", "1"); 
        }
      }
    }
    else if(JCO_IGNORE_JDSR_PROVIDER_ERROR.equals(key))
    {
      // readSystemProperties supplies "1" by default while the comparison default here is "0", so
      // that first read counts as a change and sets JCO_IGNORE_JDSR_ERROR; this switch never
      // touches the middleware.
      if (value == null || value.equals("0"))
      {
        if(properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("1"))
        {
          jcoMode &= ~JCO_IGNORE_JDSR_ERROR;
        }
      }
      else if (value.equals("1"))
      {
        if(properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("0"))
        {
          jcoMode |= JCO_IGNORE_JDSR_ERROR;
        }
      }
    }
    else if (JCO_SESSION_TIMEOUT.equals(key))
    {
      try
      {
        // Plain numbers count as minutes: "30" gives 30 * 60000 = 1800000 ms, while "90 s" gives
        // 90 * 1000 = 90000 ms.
        long valueLong = parseTimeValue(value, 60000);
        if (valueLong < 0)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "A value less than zero for property "+JCO_SESSION_TIMEOUT+" is not allowed");
        }
        // Zero passes the check above and is handed on unchanged.
        SessionTimeoutChecker.setTimeout(valueLong);
      }
      catch(final JCoRuntimeException jre)
      {
        throw jre;
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+JCO_SESSION_TIMEOUT+" is not a valid value", ex);
      }
    }
    else if (JCO_SESSION_TIMEOUT_CHECK_INTERVAL.equals(key))
    {
      try
      {
        // Same parsing as for the timeout, so "2" means two minutes, but zero is rejected as an
        // interval.
        long valueLong = parseTimeValue(value, 60000);
        if (valueLong <= 0)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "A value less than or equal to zero for property "+JCO_SESSION_TIMEOUT_CHECK_INTERVAL+" is not allowed");
        }
        SessionTimeoutChecker.setTimeoutCheckInterval(valueLong);
      }
      catch(final JCoRuntimeException jre)
      {
        throw jre;
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+JCO_SESSION_TIMEOUT_CHECK_INTERVAL+" is not a valid value", ex);
      }
    }
    else if (CPIC_TRACE.equals(key))
    {
      try
      {
        // Level 0 switches CPIC tracing off with the literal file name "NULL"; positive levels
        // need a fresh file name built below.
        int valueInt = Integer.parseInt(value);
        if (valueInt < 0)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "A value less than zero for property "+CPIC_TRACE+" is not allowed");
        }
        int rc = 0;
        if (valueInt == 0)
        {
          rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicTrace(valueInt, "NULL");
        }
        else
        {
        	String path;
                //CPIC trace path follows jrfc.trace_path or, if not set, jco.trace_path
        	path = properties.getProperty(JRFC_TRACE_PATH);
        	if(path == null) {
      		  path = properties.getProperty(JCO_TRACE_PATH);
        	}
		StringBuilder filename;
		// The trace path is used only if it names an existing directory; otherwise the bare file
		// name is relative to the working directory.
		if (path != null && path.length() > 0 && new File(path).isDirectory())
		{
		  // The timestamp pattern yields 16 characters, so "CPIC" + 16 + ".trc" is 24 characters;
		  // the extra 25 leaves room for that plus one separator.
		  filename = new StringBuilder(path.length()+25); //25 more than max. name length which may be added
		  filename.append(path);
		  // A separator is added only when the path does not already end with a slash or
		  // backslash, so "dir" and "dir/" lead to the same file.
		  char last = path.charAt(path.length()-1);
		  //unify file path (check whether the path is not terminated with a file separator and add the separator if necessary)
		  if (last != '\\' && last != '/')
		  {
              filename.append(System.getProperty("file.separator"));
		  }
		}
		else
		{
		  filename = new StringBuilder(24); //prevent unnecessary array copying
		}
		filename.append("CPIC");
		// The millisecond timestamp gives each activation its own file name instead of reusing an
		// earlier one.
		filename.append( new SimpleDateFormat("yyMMdd'_'HHmmssSSS").format(new Date()) );
                filename.append(".trc");

                rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicTrace(valueInt, filename.toString());
        }

		// rc stays 0 unless the CPIC call reports an error, which becomes an internal error naming
		// the level.
		if (rc != 0)
		{
		  throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
							"Value "+valueInt+" for property "+CPIC_TRACE+" caused an internal CPIC error (rc="+rc+")");
		}
      }
      catch(final JCoRuntimeException jre)
      {
        throw jre;
      }
      catch(final NumberFormatException ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+CPIC_TRACE+" is not an integer", ex);
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                          "Value "+value+" for property "+CPIC_TRACE+" caused "+ex.getMessage(),ex);
      }
    }
    else if (CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION.equals(key))
    {
      try
      {
        int valueInt = Integer.parseInt(value);
        if(valueInt != 0 && valueInt != 1)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Allowed values for property "+CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION+" are 0 or 1 only");
        }
        // Only 0 or 1 reach the CPIC layer, and the return code is checked as for cpic.trace.
        int rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicAcceptRemoteTrace(valueInt);
        if (rc != 0)
        {
          throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                            "Value "+valueInt+" for property "+CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION+" caused an internal CPIC error (rc="+rc+")");
        }
      }
      catch(final JCoRuntimeException jre)
      {
        throw jre;
      }
      catch(final NumberFormatException ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION+" is not an integer", ex);
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                          "Value "+value+" for property "+CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION+" caused "+ex.getMessage(),ex);
      }
    }
    else if (JCO_CPIC_MAX_CONV.equals(key))//parallel CPIC
    {
      try
      {
        // Must be positive; the limit is passed to the CPIC layer without checking a return code.
        int valueInt = Integer.parseInt(value);
        if (valueInt <= 0)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "A value less than or equal to zero for property "+JCO_CPIC_MAX_CONV+" is not allowed");
        }
        JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicMaxConv(valueInt);
      }
      catch(final JCoRuntimeException jre)
      {
        throw jre;
      }
      catch(final NumberFormatException ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+JCO_CPIC_MAX_CONV+" is not an integer", ex);
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                          "Value "+value+" for property "+JCO_CPIC_MAX_CONV+" caused "+ex.getMessage(),ex);
      }
    }
    else if (JCO_CPIC_KEEP_ALIVE_PERIOD.equals(key))
    {
      try
      {
        // The three keep-alive settings form one group: a change to any of them re-reads the other
        // two stored values and calls setupRegKeepAlive with all three.
        int valueInt = Integer.parseInt(value);
        if (valueInt < 0)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "A value less than zero for property "+ JCO_CPIC_KEEP_ALIVE_PERIOD + " is not allowed");
        }
        int keepAliveTimeout, keepAliveReplyTimeout;
        try
        {
          String       strKeepAliveTimeout = properties.getProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT);
          // A missing stored value falls back to timeout 100 and reply timeout 0; a stored but
          // non-numeric one makes this key fail with code 131.
          keepAliveTimeout = (strKeepAliveTimeout!=null)? Integer.parseInt(strKeepAliveTimeout) : 100;/*default is 100 */
        }
        catch(final Exception e)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                            "Value for property "+JCO_CPIC_KEEP_ALIVE_TIMEOUT+" caused "+e.getMessage(), e);

        }
        try
        {
          String strKeepAliveReplyTimeout = properties.getProperty(JCO_CPIC_KEEP_ALIVE_REPLY_TIMEOUT);
          keepAliveReplyTimeout = (strKeepAliveReplyTimeout!=null)? Integer.parseInt(strKeepAliveReplyTimeout) : 0; /*default is zero*/
        }
        catch(final Exception e)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                            "Value for property "+JCO_CPIC_KEEP_ALIVE_REPLY_TIMEOUT+" caused "+e.getMessage(), e);
        }

        // Example: period 300, reply timeout 0 and timeout 100 give keep-alive on, reply check
        // off, reply wait 0, period 300 and timeout 100; a period of 0 turns keep-alive off.
        JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive((valueInt > 0), (keepAliveReplyTimeout>0) , keepAliveReplyTimeout /* timeout to wait reply*/, valueInt /*period*/, keepAliveTimeout);
      }
      catch(final JCoRuntimeException jre)
      {
        throw jre;
      }
      catch(final NumberFormatException ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+JCO_CPIC_KEEP_ALIVE_PERIOD+" is not an integer", ex);
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                          "Value "+value+" for property "+JCO_CPIC_KEEP_ALIVE_PERIOD+" caused "+ex.getMessage(),ex);
      }
    }
    else if (JCO_CPIC_KEEP_ALIVE_TIMEOUT.equals(key))
    {
      try
      {
        int valueInt = Integer.parseInt(value);
        if (valueInt < 0)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "A value less than zero for property "+ JCO_CPIC_KEEP_ALIVE_TIMEOUT + " is not allowed");
        }
        // Without a stored period the timeout is only validated and then stored; it takes effect
        // when the period is applied.
        String strKeepAlivePeriod = properties.getProperty(JCO_CPIC_KEEP_ALIVE_PERIOD);
        if (strKeepAlivePeriod != null){
            int keepAlivePeriod, keepAliveReplyTimeout;
            try{
                keepAlivePeriod = Integer.parseInt(strKeepAlivePeriod);
            }catch(final Exception e){
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                                "Value for property "+JCO_CPIC_KEEP_ALIVE_PERIOD+" caused "+e.getMessage(), e);
            }
            try{
                String strKeepAliveReplyTimeout = properties.getProperty(JCO_CPIC_KEEP_ALIVE_REPLY_TIMEOUT);
                keepAliveReplyTimeout =  (strKeepAliveReplyTimeout!=null)? Integer.parseInt(strKeepAliveReplyTimeout) : 0; /*default is zero*/
            }catch(final Exception e){
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                                "Value for property "+JCO_CPIC_KEEP_ALIVE_REPLY_TIMEOUT+" caused "+e.getMessage(), e);
            }
            JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive((keepAlivePeriod > 0), (keepAliveReplyTimeout>0) , keepAliveReplyTimeout /* timeout to wait reply*/, keepAlivePeriod /*period*/, valueInt /* timeout */);
        }
      }
      catch(final JCoRuntimeException jre)
      {
        throw jre;
      }
      catch(final NumberFormatException ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+JCO_CPIC_KEEP_ALIVE_TIMEOUT+" is not an integer", ex);
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                          "Value "+value+" for property "+JCO_CPIC_KEEP_ALIVE_TIMEOUT+" caused "+ex.getMessage(),ex);
      }
    }
    else if (JCO_CPIC_KEEP_ALIVE_REPLY_TIMEOUT.equals(key))
    {
      try
      {
        int valueInt = Integer.parseInt(value);
        if (valueInt < 0)
        {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "A value less than zero for property "+ JCO_CPIC_KEEP_ALIVE_REPLY_TIMEOUT + " is not allowed");
        }
        // Same rule as for the timeout: the reply timeout reaches CPIC only when a period is
        // stored, and any value above 0 turns the reply check on.
        String strKeepAlivePeriod = properties.getProperty(JCO_CPIC_KEEP_ALIVE_PERIOD);
        if (strKeepAlivePeriod != null){
            int keepAlivePeriod, keepAliveTimeout;
            try{
                keepAlivePeriod = Integer.parseInt(strKeepAlivePeriod);
            }catch(final Exception e){
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                                "Value for property "+JCO_CPIC_KEEP_ALIVE_PERIOD+" caused "+e.getMessage(), e);
            }
            try{
                String strKeepAliveTimeout = properties.getProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT);
                keepAliveTimeout =  (strKeepAliveTimeout!=null)? Integer.parseInt(strKeepAliveTimeout) : 100; /*default is 100*/
            }catch(final Exception e){
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                                "Value for property "+JCO_CPIC_KEEP_ALIVE_TIMEOUT+" caused "+e.getMessage(), e);
            }
            JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive((keepAlivePeriod > 0), (valueInt>0) , valueInt /* timeout to wait reply*/, keepAlivePeriod /*period*/, keepAliveTimeout);
        }
      }
      catch(final JCoRuntimeException jre)
      {
        throw jre;
      }
      catch(final NumberFormatException ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+JCO_CPIC_KEEP_ALIVE_REPLY_TIMEOUT+" is not an integer", ex);
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                          "Value "+value+" for property "+JCO_CPIC_KEEP_ALIVE_REPLY_TIMEOUT+" caused "+ex.getMessage(),ex);
      }
    }
    else if (JRFC_TRACE.equals(key))
    {
      try
      {
        // Negative levels return true before anything is applied, so the key counts as known and
        // is stored; 0 turns the RFC trace off and any positive level turns it on.
        int jrfcTraceInt = Integer.parseInt(value);
        //check if the value is in an allowed range
        if(jrfcTraceInt < 0) return true;
        JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setRfcTrace(jrfcTraceInt > 0);
      }
      catch(final NumberFormatException ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+JRFC_TRACE+" is not an integer", ex);
      }
    }
    else if (JRFC_TRACE_PATH.equals(key))
    {
      //nothing to set, the value is only stored
      return true;
    }
    else if (JRFC_CLIENT_CONNECT_TIMEOUT.equals(key))
    {
        try{
            // Range 1..3600 seconds; the RFC runtime gets seconds, the middleware properties get
            // the original string, and CPIC gets milliseconds, so 60 becomes 60000.
            int valueInt = Integer.parseInt(value);
            if(valueInt < 1 || valueInt > 3600){
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                        "Value "+value+" for property "+JRFC_CLIENT_CONNECT_TIMEOUT+" is not in the allowed range of [1..3600]");
            }

            RfcRuntime rfcRuntime = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance();
            rfcRuntime.setRfcConnectTimeout(valueInt);
            getMiddlewareInstance().getProperties().setProperty(JRFC_CLIENT_CONNECT_TIMEOUT, value);
            //CPIC connect timeout is in millis!
            int rc = rfcRuntime.setCpicConnectTimeout(valueInt*1000);
            if (rc != 0){
              throw new JCoRuntimeException(
                  108, "JCO_ERROR_INTERNAL",
                  "Value " + valueInt + " for property " + JRFC_CLIENT_CONNECT_TIMEOUT
                      + " caused an internal CPIC error (rc=" + rc + ")");
            }
        }
        catch(final JCoRuntimeException jre){
         throw jre;
        }
        catch(final Exception ex){
         // Every other failure, including one from the middleware or the RFC runtime, is reported
         // as a non-integer value.
         throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Value "+value+" for property "+JRFC_CLIENT_CONNECT_TIMEOUT+" is not an integer", ex);
        }
    }
    else if (JCO_DELTA_MANAGEMENT.equals(key))
    {
      // Passed to the middleware without validation.
      setMiddlewarePropertyValue(key,value);
    }
    else if(JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION.equals(key))
    {
      int iv = 0;
      try{
        iv = Integer.parseInt(value);
      }catch(Exception ex){
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                  "Value "+value+" for property "+JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION+" is not an integer", ex);
      }
      if(iv!=0 && iv!=1){
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                  "Allowed values for property "+JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION+" are 0 or 1 only");
      }
    }
    else if (JCO_NI_DNS_CACHE_TTL.equals(key) || JCO_NI_DNS_NEGATIVE_CACHE_TTL.equals(key))
    {
      try
      {
          int valueInt = Integer.parseInt(value);
          //check if the value is in an allowed range
          if(valueInt < 0 || valueInt > NI_MAX_EXPIRE_TIME)
          {
              throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
            		                        "Value "+value+" for property "+key+" is not in the allowed range of [0.."+NI_MAX_EXPIRE_TIME+"]");
          }
          int rc;
          //both keys differ in length
          if(JCO_NI_DNS_CACHE_TTL.length() == key.length()){
              rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setDNSCacheTTL(valueInt);
          }else{
              rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setDNSNegativeCacheTTL(valueInt);
          }
          // Only negative return codes count as errors here, unlike the CPIC branches, which
          // reject any non-zero code.
          if(rc < 0)
          {
              throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                                "Value "+valueInt+" for property "+key+" caused an internal NI error (rc="+rc+")");
          }
      }
      catch(final JCoRuntimeException jre)
      {
        throw jre;
      }
      catch(final NumberFormatException ex)
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                          "Value "+value+" for property "+key+" is not an integer", ex);
      }
      catch(final Exception ex)
      {
        throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                          "Value "+value+" for property "+key+" caused "+ex.getMessage(),ex);
      }
    }
    else
    {
      isPropertyDefined = false;
    }
    return isPropertyDefined;
  }


  /**
   * Method to set a controlled property (such as jco.trace_level or jco.trace_path)
   */
  @Override
  protected void setPropertyValue(String key, String value)
  {
    // Known keys are applied first and stored only if no exception was thrown; unknown keys are
    // stored exactly as given, without validation.
    if (processPublicProperty(key, value))
    {
      //trace level and path are stored by setRuntimeTrace
      if (!JCO_TRACE_LEVEL.equals(key) && !JCO_TRACE_PATH.equals(key))
      {
        // Level and path are left out because setRuntimeTrace has stored them already, the level
        // possibly adjusted by Trace.
        if (Trace.isOn(Trace.PATH))
        {
          Trace.fireTrace(Trace.PATH, "[JCoAPI] JCo.setProperty("+key+", "+value+')', Trace.isOn(Trace.PATH2));
        }
        properties.setProperty(key, value);
      }
    }
    else
    {
      properties.setProperty(key, value);
    }
  }

  SessionReferenceProvider getSessionReferenceProvider()
  {
    return sessionRefProvider;
  }

  /**
   * Builds the DecFloat encoding of zero: 8 bytes for both 16-digit layouts and 16 bytes for both
   * 34-digit layouts; any other type gets a zero-length array.
   */
  private static byte[] createZeroDecFloat(final DecFloatType type)
  {
    int len = 0;
    if (type == DecFloatType.DECFLOAT16_BE || type == DecFloatType.DECFLOAT16_LE)
    {
        len = 8;
    }
    else if (type == DecFloatType.DECFLOAT34_BE || type == DecFloatType.DECFLOAT34_LE)
    {
        len = 16;
    }
    byte result[] = new byte[len];
    DecFloat.fromString(type, "0.0", result, 0, result.length);
    return result;
  }

  protected abstract Context getRuntimeContext(String scopeType);

  protected abstract Context getRuntimeContext(String scopeType, boolean create);

  protected abstract void releaseRuntimeContext(Context ctx);

  /**
   * Begins a stateful call sequence for the given destination within the current session scope.
   * Stateful communication to registered RFC server programs is rejected outside of DW.
   */
  @Override
  protected void beginSequence(final JCoDestination destination)
  {
    // A null destination is allowed and selects the context for a null scope type.
    if (destination != null)
    {
      // Only InternalDestination instances are accepted; any other implementation is refused
      // before any context is touched.
      if(!(destination instanceof InternalDestination))
      {
        throw new IllegalArgumentException(destination.getClass().getName()+" is not allowed. Use the JCoDestinationManager to obtain a destination instance.");
      }
      if (!Environment.inDW() && destination.getType() == 'R')
      {
        throw new JCoRuntimeException(136, "Stateful communication to registered RFC server programs is not supported");
      }
    }
    InternalDestination internalDestination = (InternalDestination)destination;
    String scopeType = internalDestination==null? null : internalDestination.getScopeType();
    if (Trace.isOn(Trace.PATH))
    {
      // The trace entry reads the current session reference, so sessionRefProvider has to be set
      // whenever PATH tracing is on.
      JCoSessionReference sessionReference = sessionRefProvider.getCurrentSessionReference(scopeType);
      Trace.fireTrace(Trace.PATH, new StringBuilder(150).append("[JCoAPI] JCoContext.begin(")
                                     .append(internalDestination!=null? internalDestination.getDestinationID() : "")
                                     .append(scopeType!=null? ") for scope "+scopeType : ")")
                                     .append(sessionReference!=null? " in session ID "+sessionReference.getID() : " in invalid session")
                                     .toString());
    }
    // Delegates to the context of the destination's scope; endSequence and isStateful look up the
    // same scope, so a sequence is ended and queried where it was begun.
    getRuntimeContext(scopeType).beginSequence(internalDestination);
  }

  @Override
  protected void endSequence(final JCoDestination destination) throws JCoException
  {
    // Same type check as beginSequence, but the destination type is not checked here, and a null
    // destination passes.
    if(destination != null && !(destination instanceof InternalDestination))
    {
      throw new IllegalArgumentException(destination.getClass().getName()+" is not allowed. Use the JCoDestinationManager to obtain a destination instance.");
    }
    InternalDestination internalDestination = (InternalDestination)destination;
    String scopeType = internalDestination==null? null : internalDestination.getScopeType();
    if (Trace.isOn(Trace.PATH))
    {
      JCoSessionReference sessionReference = sessionRefProvider.getCurrentSessionReference(scopeType);
      Trace.fireTrace(Trace.PATH, new StringBuilder(150).append("[JCoAPI] JCoContext.end(")
                                     .append(internalDestination!=null? internalDestination.getDestinationID() : "")
                                     .append(scopeType !=null? ") for scope "+scopeType : ")")
                                     .append(sessionReference!=null? " in session ID "+sessionReference.getID() : " in invalid session")
                                     .toString());
    }
    getRuntimeContext(scopeType).endSequence(internalDestination);
  }

  @Override
  protected boolean isStateful(final JCoDestination destination)
  {
    if(destination != null && !(destination instanceof InternalDestination))
    {
      throw new IllegalArgumentException(destination.getClass().getName()+" is not allowed. Use the JCoDestinationManager to obtain a destination instance.");
    }
    InternalDestination internalDestination = (InternalDestination)destination;
    String scopeType = internalDestination==null? null : internalDestination.getScopeType();
    // The result is whether the scope's context holds a transaction for this destination; it is
    // computed before tracing so the trace can show it.
    boolean isStateful = getRuntimeContext(scopeType).isInTx(internalDestination);

    if (Trace.isOn(Trace.PATH))
    {
      JCoSessionReference sessionReference = sessionRefProvider.getCurrentSessionReference(scopeType);
      Trace.fireTrace(Trace.PATH, new StringBuilder(170).append("[JCoAPI] JCoContext.isStateful(")
                                     .append(internalDestination!=null? internalDestination.getDestinationID() : "")
                                     .append(scopeType!=null? ") for scope "+scopeType : ")")
                                     .append(sessionReference!=null? " in session ID "+sessionReference.getID() : " in invalid session")
                                     .append(" returns ").append(isStateful)
                                     .toString());
    }
    return isStateful;
  }

  /**
   * Returns the combined monitoring bits, for example 5 when Jarm and the provider are on.
   */
  int getInternalMode()
  {
    return jcoMode;
  }


  protected abstract <V extends Serializable> SharedStorage<String, V> createSharedStorage(String id);

  protected abstract <V extends Serializable> boolean removeSharedStorage(SharedStorage<String, V> storage);

  /**
   * Overridable factory; the base version creates a plain MetaDataStorage for the repository and
   * destination name.
   */
  protected MetaDataStorage createMetaDataStorage(final BasicRepository repository, final String destinationName, final boolean localCache)
  {
    return new MetaDataStorage(repository, destinationName, localCache);
  }

  abstract boolean startAutoJob(AutoJobRunner.AutoJob autoJob);

  protected abstract ConnectionManager createConnectionManager();

  protected abstract void updateDestinationDataProvider(final DestinationDataProvider provider);

  protected abstract void updateServerDataProvider(final ServerDataProvider provider);

  abstract void updateSessionRefProvider(final SessionReferenceProvider provider);

  /*
   * data provider monitoring section
   */
  public abstract void startTask(final String name);
  public abstract void endTask();
  /**
   * The base version reports task monitoring as off; startTask and endTask are left to subclasses.
   */
  public boolean isTaskMonitorOn(){
    return false;
  }


  @Override
  protected void addTraceListener(final JCoTraceListener listener)
  {
    Trace.addTracelistener(listener);
  }

  @Override
  protected void removeTraceListener(final JCoTraceListener listener)
  {
    Trace.removeTraceListener(listener);
  }

  @Override
  protected void setRuntimeTrace(int level, String path)
  {
    // Trace.setJCoTrace returns the level it actually set, and that value, not the argument, is
    // stored.
    level = Trace.setJCoTrace(level);
    properties.setProperty(JCO_TRACE_LEVEL, String.valueOf(level));
    // A null path removes the stored path; either way previousPath receives the old value so that
    // a change can be detected.
    String previousPath = (String)( path!=null? properties.setProperty(JCO_TRACE_PATH, path) : properties.remove(JCO_TRACE_PATH) );
    // The path change is reported only while tracing is on and Trace.firstTraceEntry is null;
    // setting the same path again reports nothing.
    if (level > 0 && Trace.firstTraceEntry == null && ( (path != null && !path.equals(previousPath)) || (path==null && previousPath!=null) ))
    {
      StringBuilder sb = new StringBuilder(256);
      sb.append("[JCoAPI] INFO: JCo trace path is ");
      if (previousPath == null)
      {
        sb.append("set to ");
      }
      else
      {
        sb.append("changed from ").append('"').append(previousPath).append("\" to ");
      }
      if (path != null)
      {
        sb.append('"').append(path).append('"');
      }
      else
      {
        sb.append("<null>");
      }
      //append the call stack, starting at the com.sap.conn.jco.JCo frame if there is one
      StackTraceElement[] stack = new Throwable().getStackTrace();
      // Frame 0 is setRuntimeTrace itself, so the search starts at 1 and stops at the first frame
      // of the public JCo class.
      if (stack != null && stack.length > 1)
      {
        int i = 1;
        while (!stack[i].getClassName().equals("com.sap.conn.jco.JCo"))
        {
          if (++i >= stack.length)
          {
            break;
          }
        }
        // Without such a frame, frame 0 is printed as well and the whole stack follows from index
        // 1; with one, printing starts there, so a JCo frame at index 3 prints frames 3 onward.
        if (i == stack.length)
        {
          sb.append(CRLF).append('\t').append(stack[0]);
          i = 1;
        }
        do
        {
          sb.append(CRLF).append("\tinvoked at ").append(stack[i]);
        }
        while(++i < stack.length);
        sb.append(CRLF);
      }
      // Fired at ERROR level whatever level was just set.
      Trace.fireTrace(Trace.ERROR, sb.toString(), false);
    }
  }

  @Override
  protected int getTraceLevel()
  {
    return Trace.toExternalTraceLevel(Trace.internalLogLevel);
  }

  @Override
  protected String getTracePath()
  {
    return properties.getProperty(JCO_TRACE_PATH);
  }

  /**
   * Looks the key up in three forms: the full key, the part after the last dot, and that part in
   * upper case; for "jco.trace_level" these are "jco.trace_level", "trace_level" and
   * "TRACE_LEVEL".
   */
  public static String findProperty(String key, final Properties props)
  {
    String value = null;
    String sval;
    Object objValue = props.get(sval = key);
    if (objValue == null)
    {
      objValue = props.get(sval = sval.substring(sval.lastIndexOf('.')+1));
      if (objValue == null)
      {
        objValue = props.get(sval = sval.toUpperCase(Locale.ENGLISH));
      }
    }
    if (objValue != null)
    {
      // Values are trimmed, and true or yes, or false or no, in any case become "1" or "0"; an
      // empty or blank value returns null just like a missing one.
      value = objValue.toString().trim();
      if ((value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")))
      {
        value = "1";
      }
      else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"))
      {
        value = "0";
      }
    }
    return value!=null && value.length()>0? value : null;
  }

  /**
   * Uses the same three key forms as findProperty, but removes only the first form that is
   * present.
   */
  public static void removeProperty(String key, final Properties props)
  {
    if (props.containsKey(key))
    {
      props.remove(key);
    }
    else
    {
      key = key.substring(key.lastIndexOf('.')+1);
      if (props.containsKey(key))
      {
      props.remove(key);
      }
      else
      {
        key = key.toUpperCase(Locale.ENGLISH);
        if (props.containsKey(key))
        {
          props.remove(key);
        }
      }
    }
  }

  /**
   * Accepts "1", "true" or "yes" in any case after trimming; null and every other value, such as
   * "on", give false.
   */
  public static boolean toBoolean(String arg)
  {
    if (arg == null) return false;
    arg = arg.trim().toLowerCase(Locale.ENGLISH);
    return arg.equals("1")||arg.equals("true")||arg.equals("yes");
  }

  @Override
  protected JCoCustomRepository createCustomRepository(final String name)
  {
    return new CustomRepository(name);
  }

  @Override
  protected JCoStructure createStructure(final JCoRecordMetaData recordMetaData)
  {
    return new DefaultStructure(recordMetaData);
  }

  @Override
  protected JCoStructure createStructure(final JCoTable table, final int row)
  {
	// The table's current row is saved and restored around the copy, so copying row 5 leaves the
	// cursor where the caller had it.
	int pos = table.getRow();
    DefaultStructure s = new DefaultStructure(table.getRecordMetaData());
    table.setRow(row);
    s.copyFrom(table);
    table.setRow(pos);
    return s;
  }

  @Override
  protected JCoTable createTable(final JCoRecordMetaData tableMetaData)
  {
    return new DefaultTable(tableMetaData);
  }

  @Override
  protected JCoAbapObject constructAbapObject(final JCoClassMetaData classMetaData, final Map<String, Object> initialValues)
  {
    DefaultAbapObject newInstance = new DefaultAbapObject(classMetaData);
    // Attributes not declared in the class metadata are skipped without error, and the object is
    // marked initialized only after all values are set.
    for(final String attributeName : initialValues.keySet())
    {
      if(classMetaData.hasField(attributeName))
      {
        newInstance.setValue(attributeName, initialValues.get(attributeName));
      }
    }
    newInstance.setInitialized();
    return newInstance;
  }

  @Override
  protected JCoListMetaData createListMetaData(final JCoListMetaData listMetaData)
  {
    return new DefaultListMetaData(listMetaData);
  }

  @Override
  protected JCoListMetaData createListMetaData(final String name, final int initialCapacity)
  {
    return new DefaultListMetaData(name, initialCapacity);
  }

  @Override
  protected JCoListMetaData createListMetaData(final String name)
  {
    return new DefaultListMetaData(name);
  }

  @Override
  protected JCoRecordMetaData createRecordMetaData(final JCoRecordMetaData recordMetaData)
  {
    return new DefaultRecordMetaData(recordMetaData);
  }

  @Override
  protected JCoRecordMetaData createRecordMetaData(final String name)
  {
    return new DefaultRecordMetaData(name);
  }

  @Override
  protected JCoRecordMetaData createRecordMetaData(final String name, final int initialCapacity)
  {
    return new DefaultRecordMetaData(name, initialCapacity);
  }

  @Override
  protected DefaultClassMetaData createClassMetaData(final JCoClassMetaData classMetaData)
  {
    return new DefaultClassMetaData(classMetaData);
  }

  @Override
  protected DefaultClassMetaData createClassMetaData(final String name, final String[] parentClasses, final String[] implementedInterfaces, final int initialCapacity)
  {
    return new DefaultClassMetaData(name, parentClasses, implementedInterfaces, initialCapacity);
  }

  /**
   * Every parameter list must be null or locked; a single unlocked list makes this throw
   * IllegalArgumentException.
   */
  protected JCoFunctionTemplate createFunctionTemplate(final String name, final JCoListMetaData importParameterList, final JCoListMetaData exportParameterList, final JCoListMetaData changingParameterList, final JCoListMetaData tableParameterList, final AbapExceptionModel[] exceptions, final boolean supportsASXML)
  {
    boolean isLocked = (importParameterList == null || importParameterList.isLocked()) &&
        (changingParameterList == null || changingParameterList.isLocked()) &&
        (exportParameterList == null || exportParameterList.isLocked()) &&
        (tableParameterList == null || tableParameterList.isLocked());
    if (isLocked)
    {
      return new AbapFunctionTemplate(name, importParameterList, exportParameterList, changingParameterList, tableParameterList, exceptions, supportsASXML);
    }
    throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");
  }

  @Override
  protected JCoFunctionTemplate createFunctionTemplate(final String name, final JCoListMetaData importParameterList, final JCoListMetaData exportParameterList, final JCoListMetaData changingParameterList, final JCoListMetaData tableParameterList, final AbapException[] exceptions, final boolean supportsASXML)
  {
    // Each AbapException becomes a model holding only its key and message; a null array stays
    // null.
    AbapExceptionModel[] exceptionList = null;
    if(exceptions != null)
    {
      exceptionList = new AbapExceptionModel[exceptions.length];
      for(int i=0; i < exceptions.length; i++)
      {
        exceptionList[i] = new AbapExceptionModel(exceptions[i].getKey(), exceptions[i].getMessage());
      }
    }
    boolean isLocked = (importParameterList == null || importParameterList.isLocked()) &&
        (changingParameterList == null || changingParameterList.isLocked()) &&
        (exportParameterList == null || exportParameterList.isLocked()) &&
        (tableParameterList == null || tableParameterList.isLocked());
    if (isLocked)
    {
      return new AbapFunctionTemplate(name, importParameterList, exportParameterList, changingParameterList, tableParameterList, exceptionList, supportsASXML);
    }
    throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");
  }

  @Override
  protected JCoFunctionUnit createFunctionUnit(final String unitId, final JCoBackgroundUnitAttributes unitAttributes)
  {
	 AbapFunctionUnit unit = new AbapFunctionUnit(unitAttributes);
	 // The string is decoded as hex into the raw ID bytes; unlike createUnitIdentifier, no length
	 // is checked here.
	 byte[] bID = Codecs.Hex.decode(unitId);
	 unit.setID(bID);
     return unit;
  }

  @Override
  protected JCoFunctionUnit createFunctionUnit(final JCoBackgroundUnitAttributes unitAttributes)
  {
   AbapFunctionUnit unit = new AbapFunctionUnit(unitAttributes);
    // Without a given ID, the RFC runtime supplies a new UUID as the unit's ID bytes.
    byte[] bID = getRfcRuntimeInstance().createUUID();
    unit.setID(bID);
    return unit;
  }

  @Override
  protected JCoRequestUnit createRequestUnit(final String unitId, final JCoBackgroundUnitAttributes unitAttributes)
  {
    AbapRequestUnit unit = new AbapRequestUnit(unitAttributes);
    // Same hex decoding as for function units, again without a length check.
    byte[] bID = Codecs.Hex.decode(unitId);
    unit.setID(bID);
    return unit;
  }

  @Override
  protected JCoRequestUnit createRequestUnit(final JCoBackgroundUnitAttributes unitAttributes)
  {
    AbapRequestUnit unit = new AbapRequestUnit(unitAttributes);
     byte[] bID = getRfcRuntimeInstance().createUUID();
     unit.setID(bID);
     return unit;
  }

  @Override
  protected JCoBackgroundUnitAttributes createBackgroundUnitAttributes()
  {
    return new AbapBackgroundUnitAttributes();
  }

  @Override
  protected JCoUnitIdentifier createUnitIdentifier(final String unitStringID, final JCoUnitIdentifier.Type type)
  {
	  // A null type is rejected with code 131 before the ID is decoded.
	  if(type == null) throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Unit type equal to null is not allowed in createUnitIdentifier");
	  byte[] unitIdBytes = Codecs.Hex.decode(unitStringID);
	  // The hex string must decode to exactly 16 bytes, that is 32 hex digits; any other length
	  // fails with code 131.
	  if(unitIdBytes.length != 16) throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Unit ID is not allowed. Only unit IDs with 16 bytes are supported. ["+unitStringID+"]");
	  AbapFunctionUnit.UnitIdentifier unitIdentifier = new AbapFunctionUnit.UnitIdentifier();
	  unitIdentifier.update(unitIdBytes, type);
	  return unitIdentifier;
  }


  @Override
  protected JCoThroughput createThroughput()
  {
    return new DefaultThroughput();
  }

  @Override
  protected String getMiddlewarePropertyValue(final String key)
  {
    return getMiddlewareInstance().getProperty(key);
  }

  @Override
  protected void setMiddlewarePropertyValue(final String key, final String value)
  {
    getMiddlewareInstance().setProperty(key, value);
  }


  /**
   * Method to retrieve JCo property information
   */
  @Override
  protected String getPropertyValue(final String key)
  {
    // The DNS TTLs are read live from the RFC runtime; a negative result or an exception is traced
    // as a warning, and the stored value is returned instead.
    if(JCO_NI_DNS_CACHE_TTL.equals(key)
       || JCO_NI_DNS_NEGATIVE_CACHE_TTL.equals(key))
    {
        int ttl = -1;
        try
        {
            //both keys differ in length
            if(JCO_NI_DNS_CACHE_TTL.length() == key.length())
            {
                ttl = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getDNSCacheTTL();
            }
            else
            {
                ttl = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getDNSNegativeCacheTTL();
            }
            if(ttl >= 0)
            {
                return Integer.toString(ttl);
            }
            else if(Trace.isOn(Trace.WARNING))
            {
              Trace.fireTrace(Trace.WARNING, "[JCoAPI] Internal NI error occurred while retrieving the current value for property "+key+" (rc="+ttl+')');
            }
        }
        catch (final Exception ex)
        {
          if(Trace.isOn(Trace.WARNING))
          {
            Trace.fireTrace(Trace.WARNING, "[JCoAPI] Exception occurred while retrieving the current value for property "+key+':', ex);
          }
        }
    }
    // All other keys come only from the stored properties, so an unknown key gives null.
    return properties.getProperty(key);
  }

  /**
   * Supports parsing of time intervals in String format, such as "30ms", "42 msec", "5 min".
   * The accepted format is <numeric part><ZERO_OR_MORE_WHITE_SPACES><unit designator>.
   * Valid designator values (case sensitive):
   * <p>
   * <table border="1">
   * <tr><th>Value</th><th>Means</th></tr>
   * <tr><td>h</td><td>hours</td></tr>
   * <tr><td>hr</td><td>hours</td></tr>
   * <tr><td>hrs</td><td>hours</td></tr>
   * <tr><td>hour</td><td>hours</td></tr>
   * <tr><td>hours</td><td>hours</td></tr>
   * <tr><td>m</td><td>minutes</td></tr>
   * <tr><td>min</td><td>minutes</td></tr>
   * <tr><td>minute</td><td>minutes</td></tr>
   * <tr><td>minutes</td><td>minutes</td></tr>
   * <tr><td>s</td><td>seconds</td></tr>
   * <tr><td>sec</td><td>seconds</td></tr>
   * <tr><td>second</td><td>seconds</td></tr>
   * <tr><td>seconds</td><td>seconds</td></tr>
   * <tr><td>ms</td><td>milliseconds</td></tr>
   * <tr><td>msec</td><td>milliseconds</td></tr>
   * <tr><td>millisecond</td><td>milliseconds</td></tr>
   * <tr><td>milliseconds</td><td>milliseconds</td></tr>
   * </table>
   * <p>
   * If no time unit designator is found, the value is multiplied by defaultMillisFactor.
   * @param timeValue  a String to be parsed as a time interval
   * @param defaultMillisFactor  default number of milliseconds in a time unit, if time unit designator cannot be parsed
   * @return the time interval represented by the String, in milliseconds
   * @see Long#parseLong(String)
   */
  protected long parseTimeValue(String timeValue, final int defaultMillisFactor)
    throws NumberFormatException
  {
    // Scans backwards past a trailing unit. Example "5 min": the last digit is at index 0, the
    // unit " min" trims to "min", the factor is 60000, and "5" parses to 300000 ms.
    if (timeValue != null)
    {
      int tokenIndex = timeValue.length()-1;
      // A value ending in a digit, such as "42", skips unit handling and is multiplied by
      // defaultMillisFactor.
      if (tokenIndex >= 0 && !Character.isDigit(timeValue.charAt(tokenIndex)))
      {
        //skip non-digits
        while (--tokenIndex >= 0 && !Character.isDigit(timeValue.charAt(tokenIndex)));
        // If there is no digit at all, as in "abc", parsing below fails with
        // NumberFormatException.
        if (tokenIndex >= 0)
        {
          String unit = timeValue.substring(++tokenIndex).trim();
          if (unit.length() > 0)
          {
            int millisFactor = 0;
            // Designators are case sensitive: "MIN" or "Sec" match nothing and leave millisFactor
            // at 0.
            switch(unit.charAt(0))
            {
              case 'h': //hours ?
                if (unit.length() == 1 || unit.equals("hr") || unit.equals("hrs") || unit.equals("hours") || unit.equals("hour"))
                {
                  millisFactor = 60*60*1000;
                }
                break;
              case 'm':
                if (unit.length() == 1) //minutes ?
                {
                  millisFactor = 60*1000;
                }
                else if (unit.equals("ms") || unit.equals("msec") || unit.equals("milliseconds") || unit.equals("millisecond"))
                {
                  millisFactor = 1;
                }
                else if (unit.equals("min") || unit.equals("minutes") || unit.equals("minute"))
                {
                  millisFactor = 60*1000;
                }
                break;
              case 's': //seconds?
                if (unit.length() == 1 || unit.equals("sec") || unit.equals("seconds") || unit.equals("second"))
                {
                  millisFactor = 1000;
                }
                break;
            }
            // An unknown unit such as "10 x" falls through, and parsing the whole string then
            // throws NumberFormatException.
            if (millisFactor > 0)
            {
              // Only the characters before the unit are parsed, so the space in "5 min" is cut off
              // together with the unit.
              timeValue = timeValue.substring(0, tokenIndex);
              return Long.parseLong(timeValue) * millisFactor;
            }
          }
        }
      }
    }
    // A null value also ends up here, and Long.parseLong throws NumberFormatException for it.
    return Long.parseLong(timeValue) * defaultMillisFactor;
  }

  protected abstract String getRuntimeParameter(String key);

  public static String getProfileParameter(final String key)
  {
    // Static shortcut to the current runtime's subclass lookup.
    return JCoRuntimeFactory.getRuntime().getRuntimeParameter(key);
  }

  protected abstract boolean registerNativeMethods(Class<?> nativeMethodProvider);

  public static boolean registerNatives(Class<?> nativeMethodProvider)
  {
    return JCoRuntimeFactory.getRuntime().registerNativeMethods(nativeMethodProvider);
  }

  public abstract RfcRuntime getRfcRuntimeInstance();

  protected abstract AbstractServerManager getJCoServerFactoryInstance();

  /**
   * Method to retrieve the JCo server manager of the current runtime.
   */
  public static AbstractServerManager getJCoServerManager()
  {
    return JCoRuntimeFactory.getRuntime().getJCoServerFactoryInstance();
  }

  /**
   * Checks whether <code>className</code> was called directly by one of the friendly classes,
   * or whether the call runs within JUnit.
   */
  protected static boolean checkAccess(final Set<String> friendlyClasses, final String className)
  {
    // Frame i + 1 is the caller of frame i, so access is granted when some frame of className was
    // called directly from a friendly class.
    StackTraceElement[] stack = new Throwable().getStackTrace();
    for (int i=0; i<stack.length-1; ++i)
    {
        if(stack[i].getClassName().equals(className) && friendlyClasses.contains(stack[i+1].getClassName()))
        {
            return true;
        }
    }
    // Otherwise, a JUnit runner frame anywhere on the stack also grants access.
    for (int i=0; i<stack.length; ++i)
    {
        if(stack[i].getClassName().equals("org.junit.runner.JUnitCore") ||
                stack[i].getClassName().equals("org.junit.internal.runners.TestClassRunner"))
        {
            return true;
        }
    }
    return false;
  }

  /**
   * Returns an encrypted, Base64 encoded form of the given string, keyed by the process ID.
   */
  static String createSecureString(String str)
  {
    // Null maps to null; any failure is traced, and the fixed text "encryption failed" is returned
    // instead of an exception.
    if (str == null) return null;
    try
    {
      if (!Environment.inJTS())
      {
        // Outside JTS the process ID is used as the AES key, and all bits of byte 6 of the result
        // are then inverted before Base64 encoding.
        byte[] buffer = Codecs.AES.encrypt(str, (SecretKey)GUID.getProcessID());
        str = null; //help GC
        buffer[6] ^= 0xFFFFFFFF;
        return Codecs.Base64.encode(buffer);
      }
      // Inside JTS the UTF-8 bytes are XORed with the bytes of the process ID instead.
      byte[] buffer = str.getBytes("UTF-8");
      str = null; //help GC
      byte[] key = (byte[])GUID.getProcessID();
      // The key index starts at the middle and runs downward, wrapping from 0 to the last index:
      // an 8-byte key is used in the order 4, 3, 2, 1, 0, 7, 6 and so on.
      for (int i = 0, k = key.length >> 1; i < buffer.length; ++i, k--)
      {
        buffer[i] ^= key[k];
        if (k == 0)
        {
          k = key.length;
        }
      }
      return Codecs.Base64.encode(buffer);
    }
    catch (final Throwable th)
    {
      Trace.fireTraceCritical("[JCoAPI] Exception occurred while creating a secure string:", th);
    }
    return "encryption failed";
  }

  static void setRuntimeInterface(final JCoInterface runtimeInterface)
  {
    JCoInterface.setRuntime(runtimeInterface);
  }

  @Override
  protected List<String> getDestinationIDs()
  {
    // Destination queries are answered by the subclass's destination manager; repository queries
    // below go to repositoryManager.
    return getDestinationManager().getDestinationIDs();
  }

  @Override
  protected List<String> getCustomDestinationIDs(final String destinationID)
  {
    return getDestinationManager().getCustomDestinationIDs(destinationID);
  }

  @Override
  protected String getRepositoryDestinationID(final String destinationID)
  {
    return getDestinationManager().getRepositoryDestinationID(destinationID);
  }

  @Override
  protected JCoDestinationMonitor getDestinationMonitor(final String destinationId)
  {
    return getDestinationManager().getDestinationMonitor(destinationId);
  }

  @Override
  protected JCoDestinationMonitor getRepositoryDestinationMonitor(final String destinationId)
  {
    return getDestinationManager().getRepositoryDestinationMonitor(destinationId);
  }

  @Override
  protected JCoRepository getRepository(final String repositoryId)
  {
    return repositoryManager.getRepository(repositoryId);
  }

  @Override
  protected List<String> getRepositoryIDs()
  {
    return repositoryManager.getRepositoryIDs();
  }

  @Override
  protected abstract ConnectionMonitor getConnectionMonitor();

  protected RepositoryManager getRepositoryManager()
  {
    return repositoryManager;
  }

  @Override
  protected JCoRepositoryQueryResult queryMetaDataSet(final JCoRepository repository, final List<String> functions, final List<String> types, final List<String> classes) throws JCoException
  {
    // Only AbapRepository instances can be queried; any other implementation fails with a
    // JCoException with code 131.
    if(repository instanceof AbapRepository)
    {
      return ((AbapRepository)repository).lookupMetadata(functions, types, classes);
    }
    throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only Repositories created by JCo runtime are allowed in lookupMetadata. Encountered instance is " + repository.getClass().getName());
  }
}
