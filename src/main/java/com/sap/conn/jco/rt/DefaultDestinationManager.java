/*
 * Resolves logical destination names to cached RfcDestination objects built from the properties a
 * DestinationDataProvider returns, and keeps that cache in step with the provider. A lookup runs
 * getDestinationInstance, then searchDestination, then update. update fetches and normalizes
 * properties through getProperties and checkAndCopyProperties. It then uses compare to decide
 * whether to create, replace, update the pools of, or drop the cached entry. Provider events
 * (updated, deleted) and provider replacement reuse the same update and removeFromCache steps on
 * the shared destinations table. The monitoring methods find destinations by ID by scanning that
 * table or the connection manager's factories.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 *  DefaultDestinationManager implements JCoDestinationManager.
 */
public class DefaultDestinationManager extends JCoDestinationManager implements DestinationDataEventListener {

	/**
	 * Result flags of comparing cached and current destination properties
	 */
	private static final int REMOVE_OLD = 1;
	/**
	 * The flags are distinct bits, so compare can OR them together. For example,
	 * REMOVE_OLD|CREATE_NEW gives 3, which means replace the cached destination, and
	 * UPDATE_OLD|CHANGE_REP gives 12.
	 */
	private static final int CREATE_NEW = 2;
	private static final int UPDATE_OLD = 4;
	private static final int CHANGE_REP = 8;
	private static final int NOT_FOUND  = 16;

	/**
	 * Keys whose values checkAndCopyProperties turns into secure strings. Matching is exact and
	 * case-sensitive, which is why both passwd and PASSWD are listed.
	 */
	private static final HashSet<String> securePropertyKeys = new HashSet<String>(16);
	
	static {
		securePropertyKeys.add("jco.client.passwd"); 
		securePropertyKeys.add("jco.destination.repository.passwd");
		securePropertyKeys.add("passwd");
		securePropertyKeys.add("PASSWD");
	}
	
	/**
	 * Returned for the name "BACK" without asking the provider or touching the cache.
	 */
	private DestinationBack backDestination = new DestinationBack();

	/**
	 * All registered destinations  
	 */
	Hashtable<String, RfcDestination> destinations = new Hashtable<String, RfcDestination>(29);

	/**
	 * The <code>DestinationDataProvider</code> 
	 */
	private DestinationDataProvider provider;

	/**
	 * Used only to reach the repository manager when a destination's repository has to be
	 * released.
	 */
	private JCoRuntime runtime = JCoRuntimeFactory.getRuntime();

	/**
	 * @param destinationProvider
	 */
	DefaultDestinationManager(DestinationDataProvider destinationProvider) {
		// Field initializers have already run, so the cache is still empty here and the call only
		// stores and registers the provider.
		updateDestinationDataProvider(destinationProvider);
	}

	/**
	 * A null argument is ignored and the previous provider is kept. Otherwise every cached name is
	 * re-resolved against the new provider, so entries it no longer knows or has changed are
	 * handled at once.
	 */
	final void updateDestinationDataProvider(DestinationDataProvider destinationProvider) {
		if (destinationProvider != null) {
			provider = destinationProvider;
			if (destinationProvider.supportsEvents()) {
				destinationProvider.setDestinationDataEventListener(this);
			}
			//Reevaluate all cached destination names
			List<String> cachedDestNames = new ArrayList<String>();
			// Iterates over a copy because update and deleted add to and remove from the table
			// during the loop.
			cachedDestNames.addAll(destinations.keySet());
			for (String cachedDestName : cachedDestNames) {
				try {
					update(cachedDestName, destinations.get(cachedDestName));
				} catch (JCoException jex) {
					// Group 106 is what update throws when a name cannot be resolved, so the entry
					// is dropped. Other errors are only traced, and the cached entry stays as it
					// was.
					if (jex.getGroup() == 106) {
						// destination no longer available at the provider
						deleted(cachedDestName);
					} else {
						Trace.fireTraceCritical(
							"[JCoAPI] Exception occurred during update of cached destination:",
							jex);
					}
				}
			}
		}
	}

	/**
	 * Resolves the destination with logical name destinationName.
	 * @param destinationName
	 * @param scopeType
	 * @return the destination
	 * @throws JCoException if the destination can not be resolved
	 */
	@Override
	public JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException {
		if (Trace.isOn(Trace.ERROR, true) && Trace.isOn(Trace.INFO2)) {
			Trace.fireTrace(
				32,
				  "[JCoAPI] JCoDestinationManager.getDestination("
				+ destinationName
				+ ") calls on provider "
				+ ((provider == null) ? "null" : provider.getClass().getName()));
		}
		// A null name is rejected with the same resource error group (106) as an unknown
		// destination.
		if (destinationName == null) {
			throw new JCoException(
				106,
				"JCO_ERROR_RESOURCE",
				"Destination name is null when looking up a destination. Please specify a destination name.");
		}
		if (destinationName.equals("BACK")) {
			return backDestination;
		}

		return searchDestination(destinationName, scopeType);
	}

	/**
	 * Called by the provider when a destination was deleted; 
	 * removes it from the cache and marks it as deleted
	 * @param destinationName
	 */
	public void deleted(String destinationName) {
		if (Trace.isOn(Trace.PATH, true)) {
			Trace.fireTrace(
				8,
				  "[JCoAPI] JCoDestinationManager got DELETED event for destination "
				+ destinationName);
		}

		// wasDeleted=true makes the removed object report itself as deleted rather than changed.
		removeFromCache(destinationName, true);
	}

	/**
	 * Removes the entry, closes down its connection factories and repository, and marks the old
	 * object so that code still holding it can tell it is stale. An unknown name does nothing.
	 */
	void removeFromCache(String destinationName, boolean wasDeleted) {
		RfcDestination destination = destinations.remove(destinationName);
		if (destination != null) {
			ConnectionManager.getConnectionManager().removeFactories(destination);
			runtime.getRepositoryManager().releaseRepository(destination);
			destination.resetRepository();
			if (wasDeleted) {
				destination.markDeleted();
			} else {
				destination.markChanged();
			}
		}
	}
	
	/**
	 * @see com.sap.conn.jco.ext.DestinationDataEventListener#updated(java.lang.String)
	 */
	public void updated(String destinationName) {
		if (Trace.isOn(Trace.PATH, true)) {
			Trace.fireTrace(
				8,
				  "[JCoAPI] JCoDestinationManager got UPDATED event for destination "
				+ destinationName);
		}

		// Only names that are already cached are refreshed, so an event for an unknown name
		// creates nothing.
		try {
			RfcDestination destination = destinations.get(destinationName);
			if (destination != null) {

				destination = update(destinationName, destination);
				if (destination == null) {
					Trace.fireTrace(
						4,
						  "[JCoAPI] DestinationDataProvider "
						+ ((provider == null) ? "null" : provider.getClass().getName())
						+ " returned null on update of destination "
						+ destinationName);
				}
			}
		} catch (JCoException jex) {
			// Errors are traced instead of propagated, so the provider that sent the event never
			// sees them.
			Trace.fireTraceCritical(
				  "[JCoAPI] DestinationDataEventListener.updated("
				+ destinationName
				+ ") called on provider "
				+ ((provider == null) ? "null" : provider.getClass().getName())
				+ " threw exception: "
				+ jex.toString());
		}
	}

	/**
	 * Updates the properties of destination with logical name destinationName.
	 * @param destinationName
	 * @return the current destination
	 * @throws JCoException 
	 */
	private RfcDestination update(String destinationName, RfcDestination destination) throws JCoException {
		// With destination null this creates and caches a new entry. Otherwise it compares the
		// fresh properties with the cached ones and applies the resulting flags. The returned
		// object is the one now in the cache.
		Properties properties;
		Throwable destinationProviderException = null;
		try {
			properties = getProperties(destinationName);
		} catch (JCoException jex) {
			if (Trace.isOn(Trace.INFO)) {
				Trace.fireTrace(
					4,
					  "[JCoAPI] JCoDestinationManager.getDestination("
					+ destinationName
					+ ") called provider "
					+ ((provider == null) ? "null" : provider.getClass().getName())
					+ " which returned an invalid configuration",
					jex);
			}
			// A configuration error raised by the property check is rethrown unchanged.
			throw jex;
		} catch (DataProviderException dpe) {
			if (Trace.isOn(Trace.INFO)) {
				Trace.fireTrace(
					4,
					  "[JCoAPI] JCoDestinationManager.getDestination("
					+ destinationName
					+ ") called provider "
					+ ((provider == null) ? "null" : provider.getClass().getName())
					+ " which threw a "
					+ dpe.toString(),
					dpe);
			}
			// Maps the provider's reason to a JCo group: INVALID_CONFIGURATION becomes 101, and
			// any other reason becomes 156.
			if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION) {
				throw new JCoException(101, dpe.getMessage(), dpe);
			} else {
				throw new JCoException(156, dpe.getMessage(), dpe);
			}
		} catch (Throwable th) {
			// Any other throwable is treated like "no properties". The cause is kept for the error
			// message and as the exception cause.
			properties = null;
			destinationProviderException = th;
			if (Trace.isOn(Trace.INFO2, true)) {
				Trace.fireTrace(
					32,
					  "[JCoAPI] JCoDestinationManager.getDestination("
					+ destinationName
					+ ") called provider "
					+ ((provider == null) ? "null" : provider.getClass().getName())
					+ " which threw a "
					+ th.toString(),
					th);
			}
		}
		if (destination == null) {
			// Example: "X" is not cached and the provider returns null, so the result is group 106
			// with "Destination X does not exist". If the provider threw, the text becomes "could
			// not be created:" followed by the cause.
			if (properties == null) {
				if (Trace.isOn(Trace.INFO2)) {
					Trace.fireTrace(
						32,
						  "[JCoAPI] JCoDestinationManager.getDestination("
						+ destinationName
						+ ") called provider "
						+ ((provider == null) ? "null" : provider.getClass().getName())
						+ " and returned "
						+ destinationProviderException
						+ " on update");
				}

				// there was no entry in destinations for this name, and
				// provider cannot find one
				StringBuilder buf = new StringBuilder("Destination ");
				buf.append(destinationName);
				if (destinationProviderException == null) {
					buf.append(" does not exist");
				} else {
					buf.append(" could not be created: ").append(destinationProviderException.toString());
				}
				throw new JCoException(106, "JCO_ERROR_RESOURCE", buf.toString(), destinationProviderException);
			} else {
				if (Trace.isOn(Trace.INFO3)) {
					StringBuilder buffer = new StringBuilder(100);
					buffer.append("[JCoAPI] DestinationManager.searchDestination(").append(destinationName).append(')');
					buffer.append(" CREATE_NEW");
					Trace.fireTrace(Trace.INFO3, buffer.toString());
				}
				destination = new RfcDestination(destinationName, properties, provider.getClass().getName());
				destinations.put(destinationName, destination);
			}
		} else {
			// properties may be null here, which compare reports as NOT_FOUND|REMOVE_OLD.
			int comp = compare(destination, properties);
			if (Trace.isOn(Trace.INFO3)) {
				StringBuilder buffer = new StringBuilder(100);
				buffer
					.append("[JCoAPI] DestinationManager.searchDestination(")
					.append(destinationName)
					.append(") got from provider ")
					.append((provider == null) ? "null" : provider.getClass().getName());
				if ((comp & REMOVE_OLD) != 0) {
					buffer.append(" REMOVE_OLD");
				}
				if ((comp & NOT_FOUND) != 0) {
					buffer.append(" NOT_FOUND");
				}
				if ((comp & CREATE_NEW) != 0) {
					buffer.append(" CREATE_NEW");
				}
				if ((comp & UPDATE_OLD) != 0) {
					buffer.append(" UPDATE_OLD");
				}
				if ((comp & CHANGE_REP) != 0) {
					buffer.append(" CHANGE_REP");
				}
				// A result of 0 means none of the compared keys differ.
				if ((comp & (REMOVE_OLD | CREATE_NEW | UPDATE_OLD | CHANGE_REP | NOT_FOUND)) == 0) {
					buffer.append(" NO ACTION - properties were not changed");
				}
				Trace.fireTrace(Trace.INFO3, buffer.toString());
			}
			if ((comp & REMOVE_OLD) != 0) { // delete old and create anew
				// The provider no longer knows the name, so the entry is dropped and marked
				// deleted before group 106 is thrown.
				if ((comp & NOT_FOUND) != 0) { // destination was removed 
					this.deleted(destinationName);
					if (Trace.isOn(48)) {
						Trace.fireTrace(
							48,
							  "[JCoAPI] JCoDestinationManager.getDestination("
							+ destinationName
							+ ") called provider "
							+ ((provider == null) ? "null" : provider.getClass().getName())
							+ " and returned null");
					}
					throw new JCoException(106, "JCO_ERROR_RESOURCE",
										   "Destination " + destinationName + " does not exist anymore",
										   destinationProviderException);
				}
				if ((comp & CREATE_NEW) != 0) { // destination was changed significantly
					// Repository use and throughput are read before removeFromCache, because that
					// call resets the old object's repository. Carrying the throughput over keeps
					// the statistics across the replacement.
					boolean initRepository = destination.repositoryDestination != null; //repository was used
					DefaultThroughput throughput = destination.getThroughput();
					removeFromCache(destinationName, false);
					destination = new RfcDestination(destinationName, properties, provider.getClass().getName());
					destination.setThroughput(throughput);
					destinations.put(destinationName, destination); // replace the old destination
					// The repository is rebuilt eagerly. Failures are swallowed so the lookup
					// still returns the new destination.
					if (initRepository) { // recreate its repository
						try {
							destination.getRepository();
						} catch(Exception exc) {
							// ignored
						}
					}
				}
			} else { // old one is available
				if ((comp & UPDATE_OLD) != 0) { // update the connection pools
					// create=false looks up existing factories without creating any. The
					// properties are set before updateDestination so the factories pick up the new
					// values.
					ClientFactory factory = ConnectionManager.getConnectionManager().getFactory(destination, false /* isRepository*/, false /*create*/ );
					ClientFactory factoryRepo = ConnectionManager.getConnectionManager().getFactory(destination, true /*isRepository*/, false/*create*/ );
					destination.setProperties(properties, provider.getClass().getName());
					//update only already existing factories
					if (factory != null) {
						factory.updateDestination(destination);
					}
					if (factoryRepo != null) {
						factoryRepo.updateDestination(destination);
					}
				}
				// Can be combined with UPDATE_OLD. It drops only the repository of the kept
				// object, because the repository destination key changed.
				if ((comp & CHANGE_REP) != 0) {
					// release the repository
					runtime.getRepositoryManager().releaseRepository(destination);
					destination.resetRepository();
				}
			}
		}
		return destination;
	}

	/**
	 * Returns a Properties-Object which contains the client connection
	 * parameters.
	 * @param destinationName
	 * @return Properties containing the client connection parameters
	 * @throws JCoException 
	 */
	private Properties getProperties(String destinationName) throws JCoException {
		// A null result means the provider does not know the name and is passed back as null.
		// Non-null results are validated and replaced by a normalized copy.
		Properties properties = provider.getDestinationProperties(destinationName);
		if (Trace.isOn(Trace.PATH)) {
			Trace.fireTrace(
				8,
				  "[JCoAPI] JCoDestinationManager.getDestination(" + destinationName + ") got from provider "
				+ ((provider == null) ? "null" : provider.getClass().getName())
				+ " the following properties: " + Trace.bufferForConnectionProperties(properties).toString()
			);
		}
		if (properties != null) {
			properties = checkAndCopyProperties(destinationName, properties);
		}
		return properties;
	}

	/**
	 * Searches the destination of logical name destinationName in 
	 * destinations. If it is not there or it had changed, 
	 * it is (re)created by destinationProvider and entered into destinations.
	 * @param destinationName
	 * @return RfcDestinationInstance
	 */
	protected JCoDestination searchDestination(String destinationName, String scopeType) throws JCoException {
		// With no provider, only an already cached destination can be returned. With an
		// event-capable provider, a cached entry is returned as is, because events keep it
		// current.
		RfcDestination destination = destinations.get(destinationName);
		if (provider == null) {
			if (Trace.isOn(Trace.WARNING, true)) {
				Trace.fireTrace(
					2, new StringBuilder(200)
					.append("[JCoAPI] JCoDestinationManager.getDestination(")
					.append(destinationName)
					.append(") called but no provider is registered")
					.append((destination == null) ?
						" => throw JCO_ERROR_RESOURCE" :
						" => return a cached destination"
					    ).toString()
				);
			}
			if (destination == null) {
				throw new JCoException(
					106,
					"JCO_ERROR_RESOURCE",
					new StringBuilder(150)
						.append("Destination ")
						.append(destinationName)
						.append(" cannot be created because no DestinationDataProvider is registered").toString()
				);
			}
		} else if (destination == null || !provider.supportsEvents()) {
			// if provider does not send events, we have always to check for update!
			destination = update(destinationName, destination);
		}
		// A new wrapper is built on each lookup. The cache always keeps the base destination.
		if(destination.withCurrentUser){
			destination = new RfcCustomizedDestination(destinationName, destination.properties, "destination for a current user configuration", destination);
		} 
		if(scopeType != null && scopeType.length() > 0){
			destination = destination.getDestinationForScope(scopeType);
		} 
		return destination;
	}

	/**
	 * Compares the cached destination properties with the new properties.
	 * @param cacheddestination the cached destination
	 * @param last the current properties of the destination
	 * @return combination of the flags REMOVE_OLD, CREATE_NEW, UPDATE_OLD, CHANGE_REP and NOT_FOUND; 0 if nothing changed
	 */
	private int compare(RfcDestination cacheddestination, Properties last) {

		// The checks run in order: Properties class, connection-identity keys, user keys, pool
		// keys, then the repository destination. The first three return REMOVE_OLD|CREATE_NEW at
		// the first difference. Example: if only pool_capacity goes from 10 to 20, the result is 4
		// and the pools are updated in place; if repository_destination also changes, the result
		// is 12.
		int result = 0;
		if (last == null) {
			result |= NOT_FOUND | REMOVE_OLD;
		} else {
			Properties cached = cacheddestination.properties;
			// Different Properties subclasses are treated as a full change.
			if (last.getClass() != cached.getClass()) {
				result |= REMOVE_OLD | CREATE_NEW;
				return result;
			}
			if (!isPropertyValueEqual("jco.client.trace", last, cached)
				|| !isPropertyValueEqual("jco.client.cpic_trace", last, cached)
				|| !isPropertyValueEqual("jco.client.client", last, cached)
				|| !isPropertyValueEqual("jco.client.sysnr", last, cached)
				|| !isPropertyValueEqual("jco.client.ashost", last, cached)
				|| !isPropertyValueEqual("jco.client.r3name", last, cached)
				|| !isPropertyValueEqual("jco.client.group", last, cached)
				|| !isPropertyValueEqual("jco.client.mshost", last, cached)
				|| !isPropertyValueEqual("jco.client.msserv", last, cached)
				|| !isPropertyValueEqual("jco.client.saprouter", last, cached)
				|| !isPropertyValueEqual("jco.client.gwhost", last, cached)
				|| !isPropertyValueEqual("jco.client.gwserv", last, cached)
				|| !isPropertyValueEqual("jco.client.tphost", last, cached)
				|| !isPropertyValueEqual("jco.client.tpname", last, cached)
				|| !isPropertyValueEqual("jco.client.codepage", last, cached)
				|| !isPropertyValueEqual("jco.client.delta", last, cached)
				|| !isPropertyValueEqual("jco.client.pcs", last, cached)
				|| !isPropertyValueEqual("jco.client.use_sapgui", last, cached)
				|| !isPropertyValueEqual("jco.destination.repository.user", last, cached)
				|| !isPropertyValueEqual("jco.destination.repository.passwd", last, cached)
				|| !isPropertyValueEqual("jco.destination.repository.snc_mode", last, cached)
				|| !isPropertyValueEqual("jco.client.snc_mode", last, cached)
				|| !isPropertyValueEqual("jco.client.snc_qop", last, cached)
				|| !isPropertyValueEqual("jco.client.snc_partnername", last, cached)
				|| !isPropertyValueEqual("jco.client.snc_sso", last, cached)
				|| !isPropertyValueEqual("jco.client.snc_lib", last, cached)

				|| !isPropertyValueEqual("jco.client.type", last, cached)
				|| !isPropertyValueEqual("jco.client.dest", last, cached)
				|| !isPropertyValueEqual("jco.client.deny_initial_password", last, cached)
				|| !isPropertyValueEqual("jco.destination.auth_type", last, cached) ) 
			{
				result |= REMOVE_OLD | CREATE_NEW;
				return result;
			}
			String authType  = cached.getProperty("jco.destination.auth_type"); 
			// auth_type is already known to be equal here. For any value other than
			// CONFIGURED_USER, changes to the user and credential keys do not force a replacement.
			if( authType == null || authType.equals("CONFIGURED_USER")){
				if ( !isPropertyValueEqual("jco.client.user", last, cached)
						|| !isPropertyValueEqual("jco.client.alias_user", last, cached)
						|| !isPropertyValueEqual("jco.client.passwd", last, cached) 
						|| !isPropertyValueEqual("jco.client.lang", last, cached)
						|| !isPropertyValueEqual("jco.client.extid_data", last, cached)
						|| !isPropertyValueEqual("jco.client.extid_type", last, cached)
						|| !isPropertyValueEqual("jco.client.snc_myname", last, cached)
						|| !isPropertyValueEqual("jco.client.mysapsso2", last, cached)
						|| !isPropertyValueEqual("jco.client.x509cert", last, cached) ) 
					{
						result |= REMOVE_OLD | CREATE_NEW;
						return result;
					}
			}
				/*
				 * all general parameters were identical now check, 
				 * if the old connection handling parameters can be kept
				 * Following parameters affect only the connection handling
				 */
			if (!isPropertyValueEqual("jco.client.lcheck", last, cached)
				|| !isPropertyValueEqual("jco.destination.pool_capacity", last, cached)
				|| !isPropertyValueEqual("jco.destination.peak_limit", last, cached) 
				|| !isPropertyValueEqual("jco.destination.expiration_time", last, cached) 
				|| !isPropertyValueEqual("jco.destination.expiration_check_period", last, cached)
		        || !isPropertyValueEqual("jco.destination.max_get_client_time", last, cached)
				|| !isPropertyValueEqual("jco.destination.repository_roundtrip_optimization", last, cached)) { 
				result |= UPDATE_OLD; 
			}
			// repository destination was changed 
			if (!isPropertyValueEqual("jco.destination.repository_destination", last, cached)) {
				result |= CHANGE_REP;
			}
		}
		return result;
	}

	private boolean isPropertyValueEqual(String key, Properties actual, Properties cached) {
		String actualValue = actual.getProperty(key);
		String cachedValue = cached.getProperty(key);
		// Two nulls count as equal and a single null does not. Example: cached "00" with actual
		// null is unequal, while null with null is equal.
		if (cachedValue != actualValue && (cachedValue == null || !cachedValue.equals(actualValue))) {
			return false;
		}
		return true;
	}

	/**
	 * @param destinationName
	 * @param properties
	 * @return Properties
	 * @throws JCoException 
	 */
	protected Properties checkAndCopyProperties(String destinationName, Properties properties) throws JCoException {
		// An empty result is rejected with group 120. Otherwise a clone is edited, so the
		// provider's own instance is not modified, and the copy is what gets cached and compared
		// later.
		if (properties.isEmpty()) {
			throw new JCoException(120, "JCO_ERROR_EXTENSION",
				new StringBuilder(230)
					.append("An empty Properties instance of class ")
					.append(properties.getClass().getName())
					.append(" was returned from provider ")
					.append((provider == null) ? "null" : provider.getClass().getName())
					.append(" for destination ")
					.append(destinationName).toString());
		} else {
			Properties copied = (Properties) properties.clone();
			String skipKey = null;
			// At most one of these two keys is exempt from the checks below, with mysapsso2 taking
			// precedence. The exempt key keeps its value from the clone untouched.
			if (properties.containsKey("jco.client.mysapsso2")) {
				skipKey = "jco.client.mysapsso2";
			} else if (properties.containsKey("jco.client.x509cert")) {
				skipKey = "jco.client.x509cert";
			}
			Object objKey = null,
				   objValue = null;
			String strKey = null,
				   strValue = null;
			for (Enumeration<Object> keys = properties.keys(); keys.hasMoreElements();) {
				objKey = keys.nextElement();
				strKey = objKey.toString();
				if (skipKey == null || !skipKey.equals(strKey)) { 
					objValue = properties.get(objKey);
					// A key that maps to null aborts the whole lookup with group 120 and names the
					// key.
					if (objValue == null) {
						throw new JCoException(120, "JCO_ERROR_EXTENSION",
							new StringBuilder(320).append( "An inconsistent Properties instance of class ")
							.append(properties.getClass().getName())
							.append(" was returned from provider ")
							.append((provider == null) ? "null" : provider.getClass().getName())
							.append(" for destination " )
							.append(destinationName).append(": " )
							.append(" Illegal null value is stored for the contained key \"")
							.append(strKey).append('"').toString());
					}
					if (securePropertyKeys.contains(strKey)) {
						
						strValue = objValue.toString();
						// Values of 48 or more characters are decoded first. Shorter values are
						// used as given.
						if( strValue.length() >= 48 /* strong indicator */ ){
							strValue = Obfuscator.decode(strValue);
						}
						if( strValue != null ){
							strValue = JCoRuntime.createSecureString(strValue);
							copied.put(strKey, strValue);
						} else {
							// When decoding yields null, the key is removed from the copy instead
							// of keeping the raw value.
							copied.remove(strKey);
						}
					} else if (objValue instanceof String) {
						// ok no values' types check
					} else {
						// Non-String values are stored as their toString, because
						// Properties.getProperty returns null for values that are not Strings and
						// compare relies on getProperty.
						strValue = objValue.toString();
						copied.put(strKey, strValue);
					}
				}
			}
			// the idle timeout has to be a positive integer
			if (copied.getProperty("jco.client.idle_timeout", null) != null) {
				// Example: "0" or "abc" fails and becomes group 101 JCO_ERROR_CONFIGURATION. The
				// message quotes the provider's original value.
				try {
					int idle_timeout = Integer.parseInt(copied.getProperty("jco.client.idle_timeout"));
					if (idle_timeout <= 0) {
						throw new NumberFormatException("Only positive values are allowed");
					}
				} catch (NumberFormatException nfe) {
					throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
							new StringBuilder(100).append("Invalid idle timeout [")
							.append(properties.getProperty("jco.client.idle_timeout")).append("]: ").append(nfe).toString(),
							nfe);
				}                		    	         		  
			}
			// if auth_type is not set: inside SAP J2EE without user it is CURRENT_USER, otherwise CONFIGURED_USER
			if (copied.getProperty("jco.destination.auth_type") == null) {
				if (Environment.inSAPJ2EE()) {
					if(  (copied.getProperty("jco.client.user") == null) && (copied.getProperty("jco.client.alias_user") == null) ){
							copied.setProperty("jco.destination.auth_type", "CURRENT_USER");
					} else {
						copied.setProperty("jco.destination.auth_type", "CONFIGURED_USER");
					}
				} else {
					copied.setProperty("jco.destination.auth_type", "CONFIGURED_USER");
				}
			}
			// Because the copy includes the defaulted auth_type, compare always sees a value for
			// that key on destinations built here.
			return copied;
		}
	}

    /**
     * 
     * @return DestinationID values of all non-repository client factories.
     */
    @Override
    public final List<String> getDestinationIDs() {
        // IDs come from the connection manager's factories, not from the cache, so a destination
        // is listed only once a non-repository factory exists for it.
        List<String> destIDs = new ArrayList<String>();
        // copy all factories to avoid synchronization issues (if factory is created or deleted concurrently)
        ConnectionManager connMan = ConnectionManager.getConnectionManager();
        List<ClientFactory> factories = connMan.getCopyOfAllFactories();
        for (ClientFactory cf : factories) {
            if (!cf.repositoryFactory) {
                destIDs.add(cf.destinationId);
            }
        }
        return destIDs;
    }

    /**
     * 
     * @param destinationID of standard DestinationData
     * @return DestinationID values of custom destinations for the particular destinationID
     * @throws JCoRuntimeException if destinationID is null
     */
    @Override
    public final List<String> getCustomDestinationIDs(String destinationID) throws JCoRuntimeException {
        if (destinationID == null) {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination ID is null and not allowed");
        }
        List<String> destIDs = new ArrayList<String>();
        // copy all factories to avoid synchronization issues (if factory is created or deleted concurrently)
        ConnectionManager connMan = ConnectionManager.getConnectionManager();
        List<ClientFactory> factories = connMan.getCopyOfAllFactories();
        for (ClientFactory cf : factories) {
            // Matches factories created from this destination but registered under a different ID,
            // which excludes the destination's own factory.
            if (destinationID.equals(cf.originDestinationId) && !destinationID.equals(cf.destinationId)) {
                destIDs.add(cf.destinationId);
            }
        }
        return destIDs;
    }

    /**
     * 
     * @param destinationID of DestinationData
     * @return String destinationID of repository DestinationData
     * @throws JCoRuntimeException if destinationID is null or the destination does not exist
     */
    public final String getRepositoryDestinationID(String destinationID) throws JCoRuntimeException {
        if (destinationID == null) {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination ID is null and not allowed");
        }
        // Only cached destinations are searched, so an ID known only to a factory counts as not
        // existing here.
        InternalDestination dest = getDestinationByID(destinationID);
        if (dest == null) {
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", new StringBuilder(80).append(
                    "Destination with ID ").append(destinationID).append(" does not exist").toString());
        }
        JCoDestinationMonitor repoDestMonitor = dest.getRepositoryDestinationMonitor();
        // A null monitor means the destination has no separate repository destination, and null is
        // returned instead of an error.
        if (repoDestMonitor == null) {
            // null means no repository destination
            return null;
        }
        return repoDestMonitor.getDestinationID();
    }

    /**
     * @param destinationID
     * @return the monitor of the cached destination or of its client factory
     * @throws JCoRuntimeException if destinationID is null or the destination does not exist
     */
    @Override
    public final JCoDestinationMonitor getDestinationMonitor(String destinationID) throws JCoRuntimeException {
        if (destinationID == null) {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination ID is null and not allowed");
        }
        // The cache is checked first. Otherwise a non-repository factory with that ID is used, and
        // a new monitor is built around it when the factory holds none.
        InternalDestination dest = getDestinationByID(destinationID);
        if (dest != null) {
            return dest.getMonitor();
        }
        ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(destinationID);
        if (factory != null && !factory.repositoryFactory) {
            RfcDestinationMonitor monitor = factory.getDestinationMonitor();
            if (monitor != null) {
                return monitor;
            }
            return new RfcDestinationMonitor(factory);
        } else {
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", new StringBuilder(80).append(
                    "Destination with ID ").append(destinationID).append(" does not exist").toString());
        }
    }

    /**
     * @param destinationID
     * @return Destination monitor for repository of destination. 
     * @throws JCoRuntimeException if destinationID is null or the destination does not exist
     */
    @Override
    public final JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID) throws JCoRuntimeException {
        if (destinationID == null) {
            throw new JCoRuntimeException(
                    131,
                    "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Destination ID is null and not allowed.");
        }
        // Unlike getDestinationMonitor, there is no fallback to factories. The result is null when
        // the destination has no repository destination.
        InternalDestination dest = getDestinationByID(destinationID);
        if (dest == null) {
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", new StringBuilder(80).append(
                    "Destination with ID ").append(destinationID).append(" does not exist").toString());
        }
        return dest.getRepositoryDestinationMonitor();
    }

    // helper method for searching destinations without opening any factories;
    // has to iterate over all cached destinations
    final InternalDestination getDestinationByID(String destinationID) throws JCoRuntimeException {
        // This is a linear scan over a snapshot of the keys. get can return null for a key removed
        // in the meantime, which the null check skips.
        InternalDestination dest = null;
        // copy key set to avoid synchronization issues (if destination is updated or removed concurrently)
        List<String> destKeys = new ArrayList<String>(destinations.keySet());
        for (String destKey : destKeys) {
            dest = destinations.get(destKey);
            if (dest != null && dest.getDestinationID().equals(destinationID)) {
                return dest;
            }
        }
        return null;
    }

}
