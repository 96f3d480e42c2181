package com.sybase.odata.producer.util;

import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IJDBCHelper;
import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.osdl.OSDLModelBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class represents the information contained in the config file
 */
public class ProducerConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum AuthenticationType {
		DATABASE,
		NONE;
	}
	
	private DatabaseProduct dbProduct; 
	private String	connStr;
	private int 	connPoolMax;
	private int	connAuthExpiry;
	private String  serviceRoot;
	private int	maxFeedSize;
	private AuthenticationType authType;
	private boolean isReadOnly;
	private boolean isSecureOnly;
	private Properties props;
	private Model model;
	private String osdlFilename, modelConnString;
	private boolean xml4Atom;
	private boolean useV4OnDelete;
	private String odataAdmin;
	private int repeatRequestForDays;
	private String name;
	private boolean genServiceopColumnNames;
	private int csrfTokenTimeout;
	private String securityToken;
	private String acAllowOrigins, acAllowMethods;

	/**
	 * Constructor
	 * @param logger The producer logger.
	 * @param context The input context that knows how to load a resource.
	 * @param name
	 * @throws ConfigException
	 */
	public ProducerConfig(ProducerLogger logger, InputContext context, String name, String configName) throws ConfigException {
		
		if (name == null)
			throw new ConfigException(50002);

		this.props = loadConfigFile(context, name);
		this.name = configName;
		readConfigProps(context, logger);
	}

	/**
	 * Constructor that takes a Properties class which has all the configuration
	 * information in it already.
	 * @param logger
	 * @param context
	 * @param props
	 * @throws ConfigException
	 */
	public ProducerConfig(ProducerLogger logger, InputContext context,
							Properties props, String configName) throws ConfigException {
		this.props = props;
		this.name = configName;
		readConfigProps(context, logger);
	}

	public static String toString(Properties prop) {
		StringWriter w = new StringWriter();

		try {
			prop.store(w, null);
		} catch (IOException e) {
			return null;
		}
		return w.toString();
	}

	public static Properties fromString(String s) {
		StringReader r = new StringReader(s);
		Properties prop = new Properties();

		try {
			prop.load(r);
			r.close();
		} catch (IOException e) {
			return null;
		}
		return prop;
	}

	/**
	 * Load the name configuration file and return properties loaded.
	 * @param name
	 * @return
	 * @throws ConfigException
	 */
	public static Properties loadConfigFile(InputContext context, String name) throws ConfigException {
		String fname;
		Properties prop = new Properties();
		InputStream istream = null;
		
		fname = EnvVarSubstitution.substitute(name);
		istream = context.getResourceAsStream(fname);
		
		if (istream == null)
			throw new ConfigException(50003, fname);
		
		try {
			try {
				prop.load(istream);
			} finally {
				istream.close();
			}
		} catch (IOException e) {
			throw new ConfigException(50003, fname);
		}
		
		return prop;
	}

	public DatabaseProduct getDatabaseProduct() {
		return dbProduct;
	}

	public AuthenticationType getAuthenticationType() {
		return authType;
	}

	public boolean getIsSecureOnly() {
		return isSecureOnly;
	}

	public int getMaxFeedSize() {
		return maxFeedSize;
	}

	public String getODataAdmin() {
		return odataAdmin;
	}

	/**
	 * Get the names of all the producers defined in the properties.  Also validate
	 * all the ServiceRoot names while collecting.
	 * @param props
	 * @return
	 * @throws ConfigException
	 */
	public static String[] getProducerNames(Properties props)
									throws ConfigException {
		int nobjs = 0;
		String v, name;
		String dsr = validateServiceRoot(props.getProperty("ServiceRoot", "/odata"), null);

		v = props.getProperty("Producers");
		if (v == null)
			return null;

		String[] ary = v.trim().split(" *, *");
		String[] sra = new String[ary.length];
		for (int i = 0; i < ary.length; i++) {
			name = ary[i];
			if (name.length() > 0) {
				if (invalidProducerName(name))
					throw new ConfigException(50001,
												"Producers", name);
				
				String sr = validateServiceRoot(props.getProperty(name + "." +
									"ServiceRoot", dsr), name);
				sra[i] = sr;
				for (int j = 0; j < i; j++) {
					String jname = ary[j];
					if (jname.length() == 0)
						continue;
					if (name.equalsIgnoreCase(jname)) {
						throw new ConfigException(
								50023, name);
					}
					String jsr = sra[j];
					if (isSubpath(jsr, sr) || isSubpath(sr, jsr)) {
						throw new ConfigException(
									50025,
									sr);
					}
				}
				nobjs++;
			}
		}
		if (nobjs > 0) {
			return ary;
		} else {
			return null;
		}
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public static boolean invalidProducerName(String name) {
		return name == null || name.length() == 0 ||
				!name.matches("\\A[a-zA-Z0-9_]+\\z");
	}

	private static boolean isSubpath(String thispath, String otherpath) {
		if (thispath.startsWith(otherpath)) {
			int i = otherpath.length();
			if (thispath.length() == i || thispath.charAt(i) == '/') {
				return true;
			}
		}
		return false;
	}

	public boolean getIsCSRFTokenAllowed() {
		return !isReadOnly && authType == AuthenticationType.DATABASE;
	}

	public boolean getIsCSRFTokenEnabled() {
		return !isReadOnly && csrfTokenTimeout != 0;
	}

	public int getCSRFTokenTimeout() {
		return csrfTokenTimeout;
	}

	public int getRepeatRequestForDays() {
		return repeatRequestForDays;
	}

	public int getConnectionPoolMaximum() {
		return connPoolMax;
	}

	public int getConnectionAuthExpiry() {
		return connAuthExpiry;
	}

	public String getConnectionString() {
		return connStr;
	}

	public String getConnectionStringWithToken() {
		if (securityToken == null)
			return connStr;

		StringBuilder sb = new StringBuilder();
		sb.append(connStr);
		sb.append(";securitytoken=");
		sb.append(securityToken);
		return sb.toString();
	}

	/**
	 * Get the ServiceRoot, falling back to "/odata" when it does not
	 * validate.
	 * @param prop - the prop used to create this ProducerConfig object
	 * @param name - the producer name
	 * @return - ServiceRoot
	 */
	public static String getServiceRootNoCheck(Properties prop, String name) {
		String sr,
			   defServiceRoot = prop.getProperty("ServiceRoot", "/odata");
		
		try {
			if (name == null)
				sr = validateServiceRoot(defServiceRoot, name);
			else
				sr = validateServiceRoot(prop.getProperty(name + "." +
										"ServiceRoot", defServiceRoot), name);
		} catch (Exception e) {
			sr = "/odata";
		}
		return sr;
	}

	public String getServiceRoot() {
		return serviceRoot;
	}

	public Model getModel() {
		return model;
	}

	public String getOSDLFilename() {
		return osdlFilename;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public static boolean getIsSecureOnly(Properties props, String name) {
		String v = null;

		if (name != null) {
			v = props.getProperty(name + "." + "SecureOnly", "false");
		} else {
			v = props.getProperty("SecureOnly", "false");
		}
		return "true".equalsIgnoreCase(v);
	}

	public static String getAllowOrigins(Properties props, String name) {
		String allowOrigins = null;

		if (name != null)
			allowOrigins = props.getProperty(name + "." +
							"AccessControlAllowOrigins");
		if (allowOrigins == null)
			allowOrigins = props.getProperty("AccessControlAllowOrigins");

		return sanitizeAllowOrigins(allowOrigins);
	}

	public static String getAllowMethods(Properties props, String name) {
		String acam = null;

		if (name != null)
			acam = props.getProperty(name + "." +
							"AccessControlAllowMethods");
		if (acam == null)
			acam = props.getProperty("AccessControlAllowMethods",
									"GET, HEAD");

		return sanitizeAllowMethods(acam);
	}

	public String getModelConnectionString() {
		return modelConnString;
	}

	public boolean getXML4Atom() {
		return xml4Atom;
	}

	public boolean getUseV4OnDelete() {
		return useV4OnDelete;
	}

	public boolean getGenServiceopColumnNames() {
		return genServiceopColumnNames;
	}

	public String getACAllowOrigins() {
		return acAllowOrigins;
	}

	public String getACAllowMethods() {
		return acAllowMethods;
	}

	/**
	 * Try to get the internal propery.  First try the prefix name if available.
	 * @param key
	 * @return
	 */
	private String internalProp(String key) {
		String v = null;
		
		if (name != null) {
			v =  props.getProperty(name + "." + key);
			if (v != null)
				return v;
		}
		return props.getProperty(key);
	}

	private String internalProp(String key, String defaultVal) {
		String v = null;
		
		if (name != null) {
			v =  props.getProperty(name + "." + key);
			if (v != null)
				return v;
		}
		return props.getProperty(key, defaultVal);
	}

	private void readConfigProps(InputContext context, ProducerLogger logger)
										throws ConfigException {
		String v;

		validateProducerName(name);
		
		dbProduct = getDatabaseProduct(internalProp("DbProduct"));

		v = internalProp("Authentication", "database");
		v = v.trim();
		if ("none".equalsIgnoreCase(v)) {
			authType = AuthenticationType.NONE;
		} else if ("database".equalsIgnoreCase(v)) {
			authType = AuthenticationType.DATABASE;
		} else	{
			throw new ConfigException(50001, "Authentication", v);
		}

		connStr = internalProp("DbConnectionString");
		if (connStr == null)
			throw new ConfigException(50000, "DbConnectionString");

		if (dbProduct != DatabaseProduct.ASE)
			securityToken = internalProp("SecurityToken");

		connPoolMax = validateConnectionPoolMax(internalProp("ConnectionPoolMaximum"));
		
		connAuthExpiry = validateConnectionAuthExpiry(internalProp("ConnectionAuthExpiry"));
		
		maxFeedSize = validateMaxFeedSize(internalProp("PageSize", "100"));
		
		serviceRoot = validateServiceRoot(internalProp(
								"ServiceRoot", "/odata"), name);
		
		isReadOnly =
			validateBoolean(internalProp("ReadOnly"), "ReadOnly");
		
		isSecureOnly =
			validateBoolean(internalProp("SecureOnly", "false"),
									"SecureOnly");

		osdlFilename = internalProp("Model");
		v = internalProp("ModelString");
		if (osdlFilename != null && v != null) {
			throw new ConfigException(50053);
		}
		
		if (osdlFilename != null) {
			if (context == null)
				throw new ConfigException(50001, "Model", osdlFilename);
			
			/*
			 * Cleanse the file name first, then substitute environment
			 * variables.
			 */
			osdlFilename = Fortify.cleanse(osdlFilename);
			osdlFilename = EnvVarSubstitution.substitute(osdlFilename);
			
			InputStream input = context.getResourceAsStream(osdlFilename);
			if (input == null)
				throw new ConfigException(50003, osdlFilename);
	
			model = OSDLModelBuilder.buildModel(input, osdlFilename);
			
			modelConnString = internalProp("ModelConnectionString");
			if (modelConnString == null && logger != null) {
				logger.warning(20000);
			}
		} else if (v != null) {
			// Replace the &bel control character with an eol.
			String modelString = v.replaceAll("\u0007", "\n");
			StringReader r = new StringReader(modelString);

			model = OSDLModelBuilder.buildModel(r, "ModelString");

			modelConnString = internalProp("ModelConnectionString");
		} else {
			model = null;
			modelConnString = null;
		}

		acAllowOrigins = sanitizeAllowOrigins(
							internalProp("AccessControlAllowOrigins"));
		if (acAllowOrigins != null) {
			acAllowMethods = validateAllowMethods(
								internalProp("AccessControlAllowMethods",
												"GET, HEAD"));
		}
		
		/*
		 * Next, a few internal properties tweak the behaviour of the
		 * metadata.  They start with two underscore characters to
		 * differentiate them from the normal properties.
		 */
		v = internalProp("__XML4ATOM");
		if (v != null && "true".equalsIgnoreCase(v)) {
			xml4Atom = true;
		} else {
			xml4Atom = false;
		}

		v = internalProp("__MaxLengthMaxString");
		if (v != null && "max".equalsIgnoreCase(v)) {
			Constants.MAX_LENGTH_STRING = v;
		}

		v = internalProp("__UseV4OnDelete");
		if (v != null && "true".equalsIgnoreCase(v)) {
			useV4OnDelete = true;
		}

		v = internalProp("ServiceOperationColumnNames", "generate");
		if ("database".equalsIgnoreCase(v)) {
			genServiceopColumnNames = false;
		} else if ("generate".equalsIgnoreCase(v)) {
			genServiceopColumnNames = true;
		} else {
			throw new ConfigException(50001,
										"ServiceOperationColumnNames", v);
		}

		/*
		 * Check the ODataAdmin property in the config file.
		 */
		if (!isReadOnly) {
			v = internalProp("ODataAdmin");
			if (v != null && v.trim().length() > 0) {
				if (securityToken == null) {
					int p = v.indexOf(':');
					if (p < 1 || p > v.length() - 2) {
						throw new ConfigException(50001,
											"ODataAdmin", v);
					}
				} else {
					if (v.indexOf(':') >= 0) {
						throw new ConfigException(50001,
											"ODataAdmin", v);
					}
				}
				odataAdmin = v;
				repeatRequestForDays = validateRepeatRequestForDays(internalProp("RepeatRequestForDays"));
			}
		}

		csrfTokenTimeout = 0;
		if (getIsCSRFTokenAllowed()) {
			csrfTokenTimeout = validateCSRFTokenTimeout(internalProp("CSRFTokenTimeout"));
		}
	}

	public void logProperties(ProducerLogger logger, IJDBCHelper helper) {

		if (ProducerLogger.isLoggable(Verbosity.INFO)) {
			logger.info(10015, name != null ? name : "");

			if (ProducerLogger.isLoggable(Verbosity.DEBUG)) {
				String pfx = (name != null ? name + "." : null);
				for (String pn : props.stringPropertyNames()) {
					if (pn.indexOf('.') != -1 && (pfx == null || !pn.startsWith(pfx)))
						continue;
					String pv = props.getProperty(pn);
					if (pn.endsWith("DbConnectionString")) {
						pv = helper.sanitizeConnectionURL(pv);
					} else if (pn.endsWith("ModelConnectionString")) {
						pv = helper.sanitizeConnectionURL(pv);
					} else if (pn.endsWith("ODataAdmin")) {
						pv = pv.replaceFirst(":.*", ":***");
					} else if (pn.endsWith("ModelString")) {
						pv = "*******";
					} else if (pn.endsWith("SecurityToken")) {
						pv = "*******";
					}
					logger.debug(10016, pn, pv);
				}
				logger.info(10026);
			}

			String dpName;
			switch (dbProduct) {
				case ASE: dpName = "ase"; break;
				case IQ: dpName = "iq"; break;
				default: dpName = "sqlanywhere"; break;
			}
			logger.info(10016, "DbProduct", dpName);
			logger.info(10016, "DbConnectionString", helper.sanitizeConnectionURL(connStr));
			if (modelConnString != null) {
				logger.info(10016, "ModelConnectionString", helper.sanitizeConnectionURL(modelConnString));
			}
			logger.info(10016, "ServiceRoot", serviceRoot);
			logger.info(10016, "ConnectionPoolMaximum", connPoolMax);
			logger.info(10016, "ConnectionAuthExpiry", connAuthExpiry);
			logger.info(10016, "PageSize", maxFeedSize);
			logger.info(10016, "Authentication", authType.toString());
			logger.info(10016, "ReadOnly", isReadOnly);
			logger.info(10016, "SecureOnly", isSecureOnly);
			logger.info(10016, "ServiceOperationColumnNames", (genServiceopColumnNames ? "generate" : "database"));
			if (odataAdmin != null) {
				logger.info(10016, "ODataAdmin", odataAdmin.replaceFirst(":.*", ":***"));
				logger.info(10016, "RepeatRequestForDays", repeatRequestForDays);
			}
			if (!isReadOnly && authType == AuthenticationType.DATABASE) {
				logger.info(10016, "CSRFTokenTimeout", csrfTokenTimeout);
			}
			if (useV4OnDelete) {
				logger.info(10016, "useV4OnDelete", useV4OnDelete);
			}
			if (acAllowOrigins != null) {
				logger.info(10016,
						"AccessControlAllowOrigins", acAllowOrigins);
				if (acAllowMethods != null) {
					logger.info(10016,
							"AccessControlAllowMethods", acAllowMethods);
				}
			}
		}
	}

	public static DatabaseProduct getDatabaseProduct(String s) throws ConfigException {
		DatabaseProduct product = null;
		if (s == null)
			throw new ConfigException(50000, "DbProduct");
		if ("sqlanywhere".equalsIgnoreCase(s))
			product = DatabaseProduct.SQLA;
		else if ("iq".equalsIgnoreCase(s))
			product = DatabaseProduct.IQ;
		else if ("ase".equalsIgnoreCase(s))
			product = DatabaseProduct.ASE;
		else
			throw new ConfigException(50001, "DbProduct", s);
		
		return product;
	}

	public void setConnectionPoolMaximum(int connpoolmax) {
		connPoolMax = connpoolmax;
	}

	public void setConnectionAuthExpiry(int connauthexpiry) {
		connAuthExpiry = connauthexpiry;
	}

	public void setCSRFTokenTimeout(int tokenTimeout) {
		csrfTokenTimeout = tokenTimeout;
	}

	public void setIsReadOnly() {
		isReadOnly = true;
	}

	public void setMaxFeedSize(int maxfeedsize) {
		maxFeedSize = maxfeedsize;
	}

	public void setRepeatRequestForDays(int days) {
		repeatRequestForDays = days;
	}

	public void setSecurityToken(String token) {
		securityToken = token;
	}

	public static String sanitizeAllowOrigins(String acAllowOrigins) {
		if (acAllowOrigins != null) {
			acAllowOrigins = acAllowOrigins.trim();
			
			if (acAllowOrigins.length() == 0 ||
				acAllowOrigins.equalsIgnoreCase("None")) {
				acAllowOrigins = null;
			}
		}
		return acAllowOrigins;
	}

	public static String sanitizeAllowMethods(String acAllowMethods) {
		if (acAllowMethods != null) {
			// Turn all the spaces around , into just a , then trim.
			String[] meths = acAllowMethods.trim().toUpperCase().
									replaceAll(" *, *", ",").split(",");
			Arrays.sort(meths);
			acAllowMethods = Stream.of(meths).distinct().
									collect(Collectors.joining(","));
		}
		return acAllowMethods;
	}

	public static String validateAllowMethods(String acAllowMethods) throws ConfigException {
		if (acAllowMethods == null)
			throw new ConfigException(50001,
										"AccessControlAllowMethods",
										acAllowMethods);
		
		String acam = acAllowMethods.trim().replaceAll(" *, *", ",");
		String sacam = sanitizeAllowMethods(acAllowMethods);
		if (sacam.length() == 0 ||
			!Constants.ALLOWED_METHOD_REGX.matcher(sacam).matches() ||
			sacam.length() != acam.length()) {
			throw new ConfigException(50001,
										"AccessControlAllowMethods", acam);
		}
		return sacam;
	}

	public static boolean validateBoolean(String s, String propId) throws ConfigException {
		if (s != null &&
			!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
			throw new ConfigException(50001, propId, s);
		}
		return "true".equalsIgnoreCase(s);
	}

	public static int validateConnectionPoolMax(String s) throws ConfigException {
		int p = 0;

		if (s != null) {
			p = -1;

			try {
				p = Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}

			if (p <= 0) {
				throw new ConfigException(50001, "ConnectionPoolMaximum", s);
			}
		}
		return p;
	}

	public static int validateConnectionAuthExpiry(String s) throws ConfigException {
		int p = Constants.CONF_CONN_AUTH_EXPIRY_DEFAULT;

		if (s != null) {
			p = -1;

			try {
				p = Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}

			if (p <= 0 || p > Constants.CONF_CONN_AUTH_EXPIRY_MAX) {
				throw new ConfigException(50001, "ConnectionAuthExpiry", s);
			}
		}
		return p;
	}

	public static int validateCSRFTokenTimeout(String s) throws ConfigException {
		int p = 0;

		if (s != null) {
			try {
				p = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new ConfigException(50001, "CSRFTokenTimeout", s);
			}
		}
		if (p < 0 || p > Constants.CONF_CSRF_TOKEN_TIMEOUT_MAX) {
			throw new ConfigException(50001, "CSRFTokenTimeout", s);
		}
		return p;
	}

	public static int validateMaxFeedSize(String s) throws ConfigException {
		int p = -1;

		try {
			p = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}

		if (p < 1 || p > Constants.CONF_MAX_MAX_FEED_SIZE) {
			throw new ConfigException(50001, "PageSize", s);
		}
		return p;
	}

	private static void validateProducerName(String name) throws ConfigException {
		if (name != null &&
			(name.length() == 0 || !name.matches("\\A[a-zA-Z0-9_]+\\z")) ) {
			throw new ConfigException(50024, name);
		}
	}

	public static int validateRepeatRequestForDays(String s) throws ConfigException {
		int p = Constants.CONF_REPEAT_FOR_DAYS_DEFAULT;

		if (s != null) {
			try {
				p = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new ConfigException(50001, "RepeatRequestForDays", s);
			}
		}
		if (p < 1 || p > Constants.CONF_REPEAT_FOR_DAYS_MAX) {
			throw new ConfigException(50001, "RepeatRequestForDays", s);
		}
		return p;
	}

	public static String validateServiceRoot(String v, String name) throws ConfigException {
		String srkey;

		if (name == null)
			srkey = "ServiceRoot";
		else
			srkey = name + "." + "ServiceRoot";
		
		String original = v;
		v = v.replace(" ", "%20");

		if (!v.startsWith("/") || v.indexOf("%25") >= 0 ||
			v.indexOf("%2f") >= 0 || v.indexOf("%2F") >= 0) {
			throw new ConfigException(50001,
									srkey, original);
		}

		try {
			URI uri = new URI(v);
			URI uriNorm = new URI(null, null, null, uri.getPort(),
									uri.getPath(), null, null);
			uriNorm = uriNorm.normalize();
			if ((uri.getScheme() != null &&
					uri.getScheme().length() > 0) ||
				(uri.getUserInfo() != null &&
					uri.getUserInfo().length() > 0) ||
				(uri.getAuthority() != null &&
					uri.getAuthority().length() > 0) ||
				(uri.getQuery() != null &&
					uri.getQuery().length() > 0) ||
				(uri.getFragment() != null &&
					uri.getFragment().length() > 0)) {
				throw new ConfigException(50001, srkey, original);
			}
			v = uriNorm.getPath();

			// Get rid of any trailing "/" characters.
			while (v.endsWith("/") && v.length() > 1) {
				v = v.substring(0, v.length() - 1);
			}

		} catch (Exception e) {
			throw new ConfigException(50001,
										srkey, original);
		}
		
		if (v.length() == 0)
			/*
			 * Make sure v is not empty since we will call v.startsWith("/")
			 * later on.
			 */
			v = "/";
		else if (!v.startsWith("/") || v.startsWith("/../") ||
				v.startsWith("//") || v.indexOf(':') >= 0 ||
				v.indexOf('?') >= 0 || v.indexOf('[') >= 0 ||
				v.indexOf(']') >= 0 || v.indexOf('#') >= 0 ||
				v.indexOf('@') >= 0 || v.indexOf('\'') >= 0)
			throw new ConfigException(50001,
										srkey, original);
		return v;
	}
}
