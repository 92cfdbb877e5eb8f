/*
 * Keeps a set of licence keys, keeps them in step with a remote licence service, and installs the
 * plugins each licence lists as required. All licence state lives on one RequestExecutor thread:
 * public methods post a named command through runRequest and block on a per-request semaphore
 * until that thread writes the result back. The thread loads licences from a plugin user file and
 * runs encrypted update requests on a dispatcher, both periodically and on demand, with back-off
 * after failures. It saves changed licences and fires add, change and remove events on a second
 * dispatcher. Plugin installs are tracked under install_lock with per-licence listeners, and the
 * config view is rebuilt from the licence list.
 */
package com.galderia.azureus.plugins.featman;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.proxy.AEProxyFactory;
import com.galderia.azureus.core.proxy.impl.AEPluginProxyHandler;
import com.galderia.azureus.core.security.CryptoHandler;
import com.galderia.azureus.core.security.CryptoManager;
import com.galderia.azureus.core.security.CryptoManagerFactory;
import com.galderia.azureus.core.versioncheck.VersionCheckClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.core3.security.SESecurityManager;
import org.gudy.azureus2.core3.util.AERunnable;
import org.gudy.azureus2.core3.util.AESemaphore;
import org.gudy.azureus2.core3.util.AEThread2;
import org.gudy.azureus2.core3.util.AEVerifier;
import org.gudy.azureus2.core3.util.AsyncDispatcher;
import org.gudy.azureus2.core3.util.BDecoder;
import org.gudy.azureus2.core3.util.BEncoder;
import org.gudy.azureus2.core3.util.Base32;
import org.gudy.azureus2.core3.util.Constants;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.core3.util.FileUtil;
import org.gudy.azureus2.core3.util.SHA1Simple;
import org.gudy.azureus2.core3.util.SimpleTimer;
import org.gudy.azureus2.core3.util.SystemProperties;
import org.gudy.azureus2.core3.util.SystemTime;
import org.gudy.azureus2.core3.util.TimerEvent;
import org.gudy.azureus2.core3.util.TimerEventPerformer;
import org.gudy.azureus2.core3.util.TimerEventPeriodic;
import org.gudy.azureus2.core3.util.UrlUtils;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.PluginManager;
import org.gudy.azureus2.plugins.PluginState;
import org.gudy.azureus2.plugins.UnloadablePlugin;
import org.gudy.azureus2.plugins.installer.InstallablePlugin;
import org.gudy.azureus2.plugins.installer.PluginInstallationListener;
import org.gudy.azureus2.plugins.installer.PluginInstaller;
import org.gudy.azureus2.plugins.installer.StandardPlugin;
import org.gudy.azureus2.plugins.logging.LoggerChannel;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.InfoParameter;
import org.gudy.azureus2.plugins.ui.config.LabelParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.config.ParameterListener;
import org.gudy.azureus2.plugins.ui.config.StringParameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.update.Update;
import org.gudy.azureus2.plugins.update.UpdateCheckInstance;
import org.gudy.azureus2.plugins.update.UpdateCheckInstanceListener;
import org.gudy.azureus2.plugins.update.UpdateException;
import org.gudy.azureus2.plugins.update.UpdateInstaller;
import org.gudy.azureus2.plugins.update.UpdateInstallerListener;
import org.gudy.azureus2.plugins.utils.FeatureManager;
import org.gudy.azureus2.plugins.utils.FeatureManager.FeatureDetails;
import org.gudy.azureus2.plugins.utils.FeatureManager.FeatureEnabler;
import org.gudy.azureus2.plugins.utils.FeatureManager.FeatureManagerListener;
import org.gudy.azureus2.plugins.utils.FeatureManager.Licence;
import org.gudy.azureus2.plugins.utils.FeatureManager.Licence.LicenceInstallationListener;
import org.gudy.azureus2.plugins.utils.LocaleUtilities;
import org.gudy.azureus2.plugins.utils.StaticUtilities;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderAdapter;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderException;
import org.gudy.azureus2.ui.swt.UIExitUtilsSWT;
import org.gudy.azureus2.ui.swt.UIExitUtilsSWT.canCloseListener;

/**
 * Registered as the feature enabler in initialize and as an exit listener whose canClose never
 * holds up closing.
 */
public class 
FeatManPlugin 
	implements UnloadablePlugin, FeatureEnabler, canCloseListener
{
	/**
	 * Decoded from Base32 into server_pk in initialize; execute passes it to the ECC handler to
	 * encrypt each request and decrypt each reply.
	 */
	private static final String 	SERVER_PK	= "ATQTJ53JVNJN54XD3BXCLIWBZL227NLPSHQMMWLKRX4PMXFHSNSOMOP7K7S4P6TE7MBHQTP7NOVENTI";

	private static final String					SERVICE_URL;

	static{
		// The system property az.license.url overrides the service address; an unset or empty
		// property falls back to the built-in default.
		String url = System.getProperty( "az.license.url", "" );
		
		if ( url.length() == 0 ){
			
			SERVICE_URL = "http://license.service.example/licence";
			
		}else{
			
			SERVICE_URL = url;
		}
	}
	
	private PluginInterface		plugin_interface;
	private String				plugin_version;
	private LoggerChannel		logger;
	
	/**
	 * Set on the first setForceLogging call so the reflective change to the logger is made at most
	 * once.
	 */
	private boolean				logging_forced;
	
	private BasicPluginConfigModel	config_model;
	
	/**
	 * The executor thread keeps its own instances in all_licences and hands out copies made by
	 * getCopy from its commands, so a caller's instance can go stale after a server update.
	 */
	protected class
	LicenceImpl
		implements Licence
	{
		private String			key;
		private String			short_id;
		private int				state;
		private FeatureDetailsImpl[]	details;
		
		/**
		 * A key-only licence starts in state 1, which getStatusText shows as pending
		 * authentication, with no features until a server reply fills them in. The key is set
		 * first because calcSID hashes it.
		 */
		protected
		LicenceImpl(
			String	_key )
		{
			key		= _key;
			
			short_id	= calcSID();
			
			state	= 1;
			
			details = new FeatureDetailsImpl[0];
		}
		
		/**
		 * Delegates to init so that updateFrom can reuse the same parsing on an existing instance.
		 */
		@SuppressWarnings("unchecked")
		protected
		LicenceImpl(
			Map<String,Object>		map )
		{
			init( map );
		}
		
		@SuppressWarnings("unchecked")
		protected void
		init(
			Map<String,Object>		map )
		{
			// The map must carry a Long "state", and a "features" list if there are features. The
			// key is normalised on load, and a missing "sid" is recomputed from the key. Every
			// feature map becomes a FeatureDetailsImpl that points back at this licence.
			key		= normaliseKey((String)map.get( "key" ));
			
			short_id	= (String)map.get( "sid" );
			
			if ( short_id == null ){
				
				short_id = calcSID();
			}
			
			state	= ((Long)map.get( "state" )).intValue();
			
			List<Map<String,Object>>	features = (List<Map<String,Object>>)map.get( "features" );
			
			if ( features != null ){
				
				details = new FeatureDetailsImpl[ features.size() ];
				
				int	pos = 0;
				
				for ( Map<String,Object> m: features ){
									
					details[pos++] = new FeatureDetailsImpl( this, m );
				}
			}else{
				
				details = new FeatureDetailsImpl[0];
			}
		}
		
		/**
		 * The inverse of init. The state is boxed as a Long so that a bencoded round trip and
		 * BEncoder.mapsAreIdentical compare like with like.
		 */
		private Map<String,Object>
		toMap()
		{
			Map<String,Object>	map = new HashMap<String, Object>();
			
			map.put( "key", key );
			map.put( "sid", short_id );
			map.put( "state", new Long( state ));
			
			List<Map<String,Object>>	features = new ArrayList<Map<String,Object>>();
			
			map.put( "features", features );
			
			for ( FeatureDetailsImpl d: details ){
				
				features.add( d.toMap());
			}
			
			return( map );
		}
	
		/**
		 * Hashes the UTF-8 key with SHA-1 and keeps the first 20 characters of its Base32 form. A
		 * 20-byte digest encodes to 32 Base32 characters, so 12 are dropped. Any failure yields
		 * the literal "<unknown>" rather than an exception.
		 */
		private String
		calcSID()
		{
			try{		
				return( Base32.encode( new SHA1Simple().calculateHash( key.getBytes("UTF-8")) ).substring(0,20));
				
			}catch( Throwable e ){
				
				Debug.out( e );
				
				return( "<unknown>" );
			}
		}
		
		public String
		getKey()
		{
			return( key );
		}
		
		public String
		getShortID()
		{
			return( short_id );
		}
		
		public FeatureDetailsImpl[]
		getFeatures()
		{
			return( details );
		}
		
		public int
		getState()
		{
			return( state );
		}
		
		/**
		 * A licence in state 1 is never ready. Otherwise every plugin id named by its features
		 * must be loaded and operational, so a licence in any other state whose features name no
		 * plugins counts as fully installed.
		 */
		public boolean
		isFullyInstalled()
		{
			if ( state == 1 ){
				
				return( false );
			}
			
			List<String>	pids = getRequiredPIDs();
			
			for ( String pid: pids ){
				
				if ( !isPluginInstalled( pid )){
					
					return( false );
				}
			}
			
			return( true );
		}
	
		/**
		 * With a null listener, addInstallListener only reaches checkRequiredPlugins when the
		 * licence is neither fully installed nor has an install error already recorded.
		 */
		public void
		retryInstallation()
		{
			addInstallListener(this, null );
		}
		
		/**
		 * Reads each feature's comma-separated "Plugins" property, trims each part, drops empty
		 * ones and keeps the first occurrence only. For example, features with "a, b" and "b,,c"
		 * give [a, b, c].
		 */
		private List<String>
		getRequiredPIDs()
		{
			List<String>	result = new ArrayList<String>();
			
			for ( FeatureDetails detail: details ){
				
				String pids = (String)detail.getProperty( "Plugins" );
				
				if ( pids != null ){
					
					String[] parts = pids.split( "," );
					
					for ( String s: parts ){
						
						s = s.trim();
						
						if ( s.length() > 0 ){
						
							if ( !result.contains(s)){
								
								result.add(s);
							}
						}
					}
				}
			}
			
			return( result );
		}
		
		public void
		addInstallationListener(
			LicenceInstallationListener	listener )
		{
			FeatManPlugin.this.addInstallListener( this, listener );
		}
		
		public void
		removeInstallationListener(
			LicenceInstallationListener	listener )
		{
			FeatManPlugin.this.removeInstallListener( this, listener );
		}
		
		/**
		 * True when some feature is not a trial (IsTrial missing or 0) and has IsInstallTime equal
		 * to 1. saveConfig writes the keys of such licences to the shared key list.
		 */
		public boolean
		usedByInstaller()
		{
			for ( FeatureDetails detail: details ){
				
				Long	trial = (Long)detail.getProperty( "IsTrial" );
				
				Long	install_time = (Long)detail.getProperty( "IsInstallTime" );

				if ( 	( trial == null || trial == 0 ) &&
						install_time != null &&
						install_time == 1 ){
					
					return( true );
				}
			}
			
			return( false );
		}
		
		public void
		remove()
		{
			removeLicence( this );
		}
		
		/**
		 * Copies by round-tripping through toMap and the map constructor, so the copy gets its
		 * details rebuilt from the serialised form rather than sharing the feature objects.
		 */
		private LicenceImpl
		getCopy()
		{
			return( new LicenceImpl(toMap()));
		}
		
		/**
		 * Compares the serialised forms and only re-initialises from other when they differ; a
		 * true result tells the update loop to save and fire a change. Because toMap includes
		 * pending properties, a server copy without them counts as different and replaces the
		 * local pending values.
		 */
		private boolean
		updateFrom(
			LicenceImpl		other )
		{
			Map<String,Object> other_map = other.toMap();
			
			if ( !BEncoder.mapsAreIdentical( toMap(), other_map )){
				
				init( other_map );
				
				return( true );
			}
			
			return( false );
		}
	}
	
	/**
	 * Holds a feature's bencoded properties and signature exactly as received, plus local pending
	 * values for the two trial counters that are waiting for the server to confirm them.
	 */
	protected class
	FeatureDetailsImpl
		implements FeatureDetails
	{
		private Licence	licence;
		private String	id;
		private byte[]	encoded_properties;
		private byte[]	signature;
	
		private Map<String,Object>	pending_properties = new HashMap<String, Object>();
			
		protected
		FeatureDetailsImpl(
			Licence						_licence,
			@SuppressWarnings("rawtypes")
			Map 						map )
		{
			licence				= _licence;
			id					= (String)map.get( "id" );
			// "properties" is required as a Base32 string, while "sig" is optional and leaves
			// signature null when absent.
			encoded_properties	= Base32.decode((String)map.get( "properties" ));
			
			String	sig_str = (String)map.get( "sig" );
			
			if ( sig_str != null ){
				
				signature = Base32.decode( sig_str );
			}

			// convert byte[] values to Strings
			
			pending_properties = BDecoder.decodeStrings((Map)map.get("pending"));
			
			// A missing pending map is replaced by an empty one so later get, put and size calls
			// need no null checks.
			if ( pending_properties == null ){
				
				pending_properties = new HashMap<String, Object>();
			}
		}
		
		private Map<String,Object>
		toMap()
		{
			Map<String,Object> map = new HashMap<String, Object>();
			
			map.put( "id", id );
			map.put( "properties", Base32.encode( encoded_properties ));
			if ( signature != null ){
				map.put( "sig", Base32.encode(signature));
			}
			// Pending values are only serialised when there are some, so a feature without them
			// round-trips without a "pending" entry.
			if ( pending_properties.size() > 0 ){
				map.put( "pending", pending_properties );
			}
			return( map );
		}
		
		private Map<String,Object>
		getPendingProperties()
		{
			return( pending_properties );
		}
		
		/**
		 * Used only by the update loop to pair pending values with their official ones. If
		 * decoding fails the map is empty, so nothing is sent for that feature.
		 */
		private Map<String,Object>
		getOfficialProperties()
		{
			try{
				return( BDecoder.decode( encoded_properties ));
				
			}catch( Throwable e ){
				
				Debug.out( e );
				
				return( new HashMap<String,Object>());
			}
		}
		
		public String
		getID()
		{
			return( id );
		}
		
		public Licence
		getLicence()
		{
			return( licence );
		}
		
		/**
		 * The feature is expired when either ValidUntil or OfflineValidUntil is positive and not
		 * later than the current time; a value that is 0 or missing sets no limit. For example,
		 * ValidUntil 0 with OfflineValidUntil 1000 at time 2000 is expired. A decode failure
		 * reports not expired.
		 */
		public boolean
		hasExpired()
		{
			long	now = SystemTime.getCurrentTime();
			
			try{
				Map		properties = (Map)BDecoder.decode( encoded_properties );
								
				Long	expiry = (Long)properties.get( "ValidUntil" );
				
				Long	offline_expiry = (Long)properties.get( "OfflineValidUntil" );
				
				if ( expiry != null && expiry > 0 && expiry <= now ){

					return( true );
				}
				
				if ( offline_expiry != null && offline_expiry > 0 && offline_expiry <= now ){

					return( true );
				}
				
				return( false );
				
			}catch( Throwable e ){
				
				Debug.out( e );
				
				return( false );
			}
		}
		
		public byte[]
		getEncodedProperties()
		{
			return( encoded_properties );
		}
		
		public byte[]
		getSignature()
		{
			return( signature );
		}

		/**
		 * Goes through getProperty so that pending values are merged in. A non-Long value is
		 * logged and the default is returned instead.
		 */
		private long
		getLongProperty(
			String		name,
			long		def )
		{
			Object	o = getProperty( name );
			
			if ( o instanceof Long ){
				
				return(((Long)o).longValue());
			}
			
			if ( o != null ){
				
				Debug.out( "property value " + o + " not a Long" );
			}
			
			return( def );
		}
		
		/**
		 * Decodes the properties again on each call and turns byte[] values into UTF-8 strings.
		 * For TrialUsesRemaining the lower of the official and pending values wins, and for
		 * TrialUsesFailCount the higher wins. A pending value is only considered when an official
		 * value exists. For example, official 5 with pending 3 gives 3, while pending 7 gives 5.
		 */
		public Object
		getProperty(
			String	property_name )
		{
			try{
				Object official_res = 
					BDecoder.decode( encoded_properties ).get( property_name );
				
					// remap byte[] -> String
				
				
				if ( official_res instanceof byte[]){
					
					try{
						official_res = new String((byte[])official_res, "UTF-8" );
						
					}catch( Throwable e ){
						
						Debug.out( e );
					}
				}
				
				if ( property_name.equals( "TrialUsesRemaining" )){
					
					if ( official_res != null ){
					
						Object pending_res = pending_properties.get( property_name );
						
						if ( pending_res != null ){
							
							if ( ((Long)pending_res) < ((Long)official_res)){
								
								official_res = pending_res;
							}
						}
					}
				}else if ( property_name.equals( "TrialUsesFailCount" )){
					
					if ( official_res != null ){
					
						Object pending_res = pending_properties.get( property_name );
						
						if ( pending_res != null ){
							
							if ( ((Long)pending_res) > ((Long)official_res)){
								
								official_res = pending_res;
							}
						}
					}
				}
				
				return( official_res );
				
			}catch( Throwable e ){
				
				Debug.out( e );
			}
			
			return( null );
		}
		
		public void
		setProperty(
			String		property_name,
			Object		property_value )
		{
			setPropertyInternal( property_name, property_value, false );
		}
		
		private boolean
		setPropertyInternal(
			String		property_name,
			Object		property_value,
			boolean		changing_internally )
		{
			// Only the two trial counters are accepted, and the value must be a Long. A new value
			// is kept only if it moves in the consuming direction from the current merged value:
			// remaining must go down and the fail count must go up. For example, with 3 remaining,
			// setting 4 returns false, while setting 2 stores 2 as pending and returns true.
			if ( property_name.equals( "TrialUsesRemaining" )){
				
				long	l_value 	= (Long)property_value;
				long	l_existing 	= getLongProperty( property_name, 0 );
				
				if ( l_value < l_existing ){
				
						// pending confirmation from the server
					
					pending_properties.put( property_name, property_value );
					
					// The executor passes changing_internally as true for its own copy. Posting
					// back through runRequest from the executor thread would wait forever on a
					// request that only that same thread can serve.
					if ( !changing_internally ){
						
						setFeatureProperty( this, property_name, property_value );
					}
					
					return( true );
				}
				
			}else if ( property_name.equals( "TrialUsesFailCount" )){
				
				long	l_value 	= (Long)property_value;
				long	l_existing 	= getLongProperty( property_name, 0 );
				
				if ( l_value > l_existing ){
				
						// pending confirmation from the server
					
					pending_properties.put( property_name, property_value );
					
					if ( !changing_internally ){
						
						setFeatureProperty( this, property_name, property_value );
					}
					
					return( true );
				}
				
			}else{
				
				Debug.out( "Not supported" );
			}
				
			return( false );
		}
	}
	
	/**
	 * Maps each licence key to its status line in the config view. checkConfigView compares its
	 * key set against the current licences to decide whether to rebuild.
	 */
	private Map<String,InfoParameter>	config_map = new HashMap<String, InfoParameter>();
	
	/**
	 * The last server message seen. It is updated before the signature check, so the same text is
	 * not tried again even if its signature failed.
	 */
	private String		last_message;
	
	/**
	 * Set under this object's monitor by the startup thread after the first refresh; until then
	 * checkConfigView shows no view.
	 */
	private boolean		initialised;
	
	private String		az_version;
	private byte[]		server_pk;

	private RequestExecutor request_exec;

	/**
	 * Guards the four install_* structures below. Each is created on first use, and
	 * install_listeners, installing_pid_map and install_checking are set back to null when they
	 * become empty.
	 */
	private Object 		install_lock = new Object();
	
	/**
	 * Maps a licence key to the listeners waiting on its plugin installation.
	 */
	private Map<String,List<LicenceInstallationListener>>	install_listeners;
	/**
	 * Maps a licence key to the last install failure recorded for it; addInstallListener reports
	 * that error instead of starting a new check.
	 */
	private Map<String,PluginException>						install_errors;
	/**
	 * Maps a plugin id being installed to the licence keys waiting on it, so one download serves
	 * several licences and its progress reaches all of them.
	 */
	private Map<String,List<String>>						installing_pid_map;
	/**
	 * Holds the licence keys currently inside checkRequiredPlugins, so a second call for the same
	 * key returns at once.
	 */
	private Set<String>										install_checking;
	
	/**
	 * Holds install instances still running, guarded by its own monitor. The waiter thread polls
	 * it until it is empty.
	 */
	private Set<UpdateCheckInstance>	install_instances = new HashSet<UpdateCheckInstance>();
	
	/**
	 * Used only to write the shared key list off the executor thread, since that write may wait on
	 * a user prompt.
	 */
	private AsyncDispatcher	async_dispatcher = new AsyncDispatcher(5000);
	
	/**
	 * The order matters here. plugin_interface and server_pk are set before the executor is built,
	 * because its thread reads the former and execute uses the latter. The enabler is registered
	 * next, and licence work starts only on initializationComplete, on a separate thread.
	 */
	public void
	initialize(
		PluginInterface		_plugin_interface )

		throws PluginException
	{
		plugin_interface	= _plugin_interface;
		
		plugin_version	= plugin_interface.getPluginVersion();
		
		LocaleUtilities loc_utils = plugin_interface.getUtilities().getLocaleUtilities();
		
		loc_utils.integrateLocalisedMessageBundle(
			  "com.galderia.azureus.plugins.featman.internat.Messages" );
		
		logger = plugin_interface.getLogger().getChannel("FeatMan");
		
		logger.setDiagnostic();
	
		server_pk = Base32.decode( SERVER_PK );
		
		az_version = plugin_interface.getAzureusVersion();
		
		// The constructor starts the executor thread, and that thread's first step reads
		// plugin_interface to find the licence file.
		request_exec = new RequestExecutor();
		
		logger.log( "Registering feature enabler" );
		
		plugin_interface.getUtilities().getFeatureManager().registerFeatureEnabler( this );
		
		UIExitUtilsSWT.addListener( this );
		
		plugin_interface.addListener(
			new PluginListener()
			{
				public void
				initializationComplete()
				{
					new AEThread2( "FeatManPlugin:init" )
					{
						public void
						run()
						{
							// refreshLicences only forces an update onto the update dispatcher and
							// returns before the server replies. The checks below therefore use
							// local state, and later server changes reach checkRequiredPlugins
							// through fireChanged.
							refreshLicences();
							
							Licence[] licences = getLicences();
							
							for ( Licence licence: licences ){
								
								checkRequiredPlugins((LicenceImpl)licence);
							}
							
							// Uses the same monitor as checkConfigView, so the view sees the flag
							// consistently.
							synchronized( FeatManPlugin.this ){
								
								initialised = true;
							}
							
							checkConfigView();
							
							// Added after the first view build. The addListener command replays
							// licenceAdded for every existing licence, which triggers one more
							// checkConfigView.
							addListener(
								new FeatureManagerListener(){
									public void
									licenceAdded(
										Licence		licence )
									{
										checkConfigView();
									}
											
									public void
									licenceChanged(
										Licence		licence )
									{
										checkConfigView();
									}
									
									public void
									licenceRemoved(
										Licence		licence )
									{
										checkConfigView();
									}
								});
						}
					}.start();
				}
			
				public void
				closedownInitiated()
				{
				}
			
				public void
				closedownComplete()
				{
				}
			});
	}
	
	public boolean
	canClose()
	{
		return( true );
	}
	/**
	 * Blocks until the executor thread answers and returns copies, so the array is a snapshot of
	 * the licences at that moment.
	 */
	public Licence[]
	getLicences()
	{
		return(
				(Licence[])runRequest("getLicences", new Object[0]));
		
	}
	
	/**
	 * On failure the executor stores a PluginException as the result instead of a licence array,
	 * and it is rethrown here.
	 */
	public Licence[]
	createLicences(
		String[]		feature_ids )
	
		throws PluginException
	{
		Object res = runRequest("createLicences", new Object[]{ feature_ids });
		
		if ( res instanceof PluginException ){
			
			throw((PluginException)res);
		}
		
		return((Licence[])res );
	}
	
	/**
	 * Rejects null or empty keys and normalises the rest. A key that is already present returns a
	 * copy of the existing licence and fires no event.
	 */
	public Licence
	addLicence(
		String	licence_key )
	{
		if ( licence_key == null || licence_key.length() == 0 ){
			
			throw( new RuntimeException( "Invalid licence" ));
		}
		
		return( (Licence)runRequest("addLicence", new Object[]{ normaliseKey( licence_key ) }));
	}
	
	private Licence
	getLicence(
		String	key )
	{
		return( (Licence)runRequest("getLicence", new Object[]{ key }));
	}
	
	private void
	fireChanged(
		String	key )
	{
		runRequest("fireChanged", new Object[]{ key });
	}
	
	private void
	removeLicence(
		Licence		licence )
	{
		runRequest("removeLicence", new Object[]{ licence.getKey() });
	}
	
	public void
	refreshLicences()
	{
		runRequest("refreshLicences", new Object[]{});
	}
	
	/**
	 * Runs under this object's monitor. With no licences the view is dropped. The view is rebuilt
	 * when the licence count differs from config_map or any key is missing from it; otherwise only
	 * the status text is refreshed. For example, a map holding A and B with licences A and C has
	 * the same size, but C is missing, so the view is rebuilt.
	 */
	private void
	checkConfigView()
	{
		synchronized( this ){
			
			if ( plugin_interface != null && initialised ){
				
				Licence[] licences = getLicences();
							
				if ( licences.length == 0 ){
					
					if ( config_model != null ){
						
						config_model.destroy();
						
						config_map.clear();
						
						config_model = null;
					}
					
					return;
				}
				
				boolean rebuild = config_map.size() != licences.length;
				
				if ( !rebuild ){
				
					for ( Licence l: licences ){
					
						String key = l.getKey();
						
						if ( !config_map.containsKey( key )){
							
							rebuild = true;
						}
					}
				}
				
				if ( rebuild ){
				
					if ( config_model != null ){
						
						config_model.destroy();
						
						config_map.clear();
						
						config_model = null;
					}
					
					config_model = 
						plugin_interface.getUIManager().createBasicPluginConfigModel( "featman.name" );
					
					config_model.addLabelParameter2( "featman.config.info" );
					
					for ( Licence l: licences ){
						
						String key = l.getKey();
						
						InfoParameter param = config_model.addInfoParameter2( "!\t" + key + "!", getStatusText(l));
						
						config_map.put( key, param );
					}
					
					// Only builds flagged by Constants.isCVSVersion get the manual add and remove
					// controls.
					if ( Constants.isCVSVersion()){
					
						final StringParameter 	key = 
							config_model.addStringParameter2( "featman.config.key", "featman.config.key", "" );
						
						key.setValue( "" );
						
						// A one-slot holder lets the button listeners reach the result label,
						// which is only created after both buttons are added.
						final LabelParameter	action_result[] = new LabelParameter[1];
						
						ActionParameter add = 
							config_model.addActionParameter2( "featman.config.add", "featman.config.add.button" );
						
						add.addListener(
							new ParameterListener()
							{
								public void
								parameterChanged(
									Parameter 	param )
								{
									Licence l = addLicence( key.getValue());
									
									if ( l == null ){
										
										action_result[0].setLabelText( "Action result: License not added" );
										
									}else{
										
										action_result[0].setLabelText( "Action result: License added - close this view and reopen it!" );
									}
								}
							});
						
						ActionParameter remove = 
							config_model.addActionParameter2( "featman.config.remove", "featman.config.remove.button" );
						
						remove.addListener(
								new ParameterListener()
								{
									public void
									parameterChanged(
										Parameter 	param )
									{
										Licence l = getLicence( key.getValue());
										
										if ( l == null ){
											
											action_result[0].setLabelText( "Action result: License not found" );
											
										}else{
											
											l.remove();
											
											action_result[0].setLabelText( "Action result: License removed - close this view and reopen it!" );
										}
									}
								});
						
						
						
						action_result[0] = config_model.addLabelParameter2( "" );
						
						action_result[0].setLabelText( "Action result:" );
					}
				}
				
				// Runs after any rebuild, so each status line reflects the state and readiness of
				// the latest copies.
				for ( Licence l: licences ){
					
					String key = l.getKey();

					InfoParameter param = config_map.get( key );
					
					if ( param != null ){
					
						param.setValue( getStatusText( l ));
					}
				}
			}else{
				
				// Reached after unload clears plugin_interface or before initialisation, so no
				// view exists in either case.
				if ( config_model != null ){
					
					config_model.destroy();
					
					config_model = null;
				}
			}
		}
	}
	
	/**
	 * Maps the state codes 1 to 6 to text, with anything else shown as unknown. For example, state
	 * 2 with features X and Y and all plugins installed gives "state=authenticated, ready=true,
	 * features=X, Y".
	 */
	private String
	getStatusText(
		Licence		l )
	{
		int state = l.getState();
		
		String	state_str;
		
		boolean	warning_required = false;
		
		switch( state ){
		
			case 1:
			{
				state_str = "pending authentication";
								
				break;
			}
			case 2:
			{
				state_str = "authenticated";
				
				break;
			}
			case 3:
			{
				state_str = "invalid";
				
				break;
			}
			case 4:
			{
				state_str = "cancelled";
				
				warning_required = true;
				
				break;
			}
			case 5:
			{
				state_str = "revoked";
				
				warning_required = true;
				
				break;
			}
			case 6:
			{ 
				state_str = "activation denied";
				
				warning_required = true;
				
				break;
			}
			default:
			{
				state_str = "unknown";
			}
		}
	
		FeatureDetails[] features = l.getFeatures();
		
		String	f_str = "";
		
		for ( FeatureDetails fd: features ){
			
			try{
				f_str += (f_str.length()==0?"":", ") + fd.getID();
				
			}catch( Throwable e ){
				
				Debug.out( e );
			}
		}
		
		return( "state=" + state_str + ", ready=" + l.isFullyInstalled() + ", features=" + f_str );
	}
	
	/**
	 * The caller's FeatureDetails belongs to a copy, so the change is routed to the executor's own
	 * instance by licence key and feature id.
	 */
	private void
	setFeatureProperty(
		FeatureDetails	feature,
		String			name,
		Object			value )
	{
		runRequest("setFeatureProperty", new Object[]{ feature.getLicence().getKey(), feature.getID(), name, value });
	}
	
	public void
	addListener(
		FeatureManagerListener	listener )
	{
		runRequest("addListener", new Object[]{ listener });
	}
	
	public void
	removeListener(
		FeatureManagerListener	listener )
	{
		runRequest("removeListener", new Object[]{ listener });
	}
	
	/**
	 * A plugin counts only if it is loaded and its state is operational; being present but
	 * disabled or failed is not enough.
	 */
	private boolean
	isPluginInstalled(
		String		pid )
	{
		PluginInterface pi = this.plugin_interface.getPluginManager().getPluginInterfaceByID( pid );
		
		if ( pi == null ){
			
			return( false );
		}
		
		return( pi.getPluginState().isOperational());
	}
	
	/**
	 * Install_checking stops re-entry for the same key, and the finally block below releases the
	 * key. Licences that are already complete or still in state 1 are skipped. For each plugin
	 * that is not operational, an installed but inactive plugin is enabled, set to load at startup
	 * and reloaded; otherwise it is queued for download. Plugins the installer cannot find are
	 * recorded as missing.
	 */
	private void
	checkRequiredPlugins(
		LicenceImpl		licence )
	{
		String	licence_key = licence.getKey();
		
		synchronized( install_lock ){
			
			if ( install_checking != null ){
				
				if ( install_checking.contains( licence_key )){
					
					return;
				}
			}else{
				
				install_checking = new HashSet<String>();
			}
			
			install_checking.add( licence_key );
		}
		
		try{
			if ( licence.isFullyInstalled()){
				
					// all good
				
				return;
			}
			
			if ( licence.getState() == 1 ){
				
					// ignore, await confirmation
				
				return;
			}
			
			List<String>	pids = licence.getRequiredPIDs();
			
			List<StandardPlugin>	to_install = new ArrayList<StandardPlugin>();
			
			PluginInstaller installer = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInstaller();
			
			List<String>	missing_pids = new ArrayList<String>();
			
			for ( String pid: pids ){
				
				if ( !isPluginInstalled( pid )){
	
					try{
						StandardPlugin sp = installer.getStandardPlugin( pid );
	
						if ( sp == null ){
							
							missing_pids.add( pid );
							
							logger.log( "Standard plugin for '" + pid + "' not found" );
							
						}else{
							
							if ( sp.isAlreadyInstalled()){
								
								PluginInterface plugin = sp.getAlreadyInstalledPlugin();
								
								PluginState ps = plugin.getPluginState();
								
								ps.setDisabled( false );
								
								if ( !ps.isLoadedAtStartup()){
									
									ps.setLoadedAtStartup( true );
									
									ps.reload();
								}
							}else{
							
								to_install.add( sp );
							}
						}
					}catch( Throwable e ){
					
						missing_pids.add( pid );
				
						logger.log( "Failed to check plugin installation state for '" + pid + "'", e );
					}
				}
			}
			
			// Reached with nothing to download even though the licence was not fully installed at
			// the check above. Any listeners receive start and then failed.
			if ( to_install.size() == 0 ){
				
				List<LicenceInstallationListener>	listeners;
				
				synchronized( install_lock ){
					
					if ( install_listeners == null ){
						
						return;
					}
					
					listeners = install_listeners.get( licence_key );
					
					if ( listeners == null ){
						
						return;
					}
					
					// The list is copied so listener callbacks run outside install_lock.
					listeners = new ArrayList<LicenceInstallationListener>( listeners );
				}
			
				for ( LicenceInstallationListener listener: listeners ){
					
					try{
						listener.start( licence_key );
						
					}catch( Throwable e ){
						
						Debug.out( e );
					}
				}
				
				String error;
				
				if ( missing_pids.size() > 0 ){
					
					error = "License requires plugins that could not be installed: ids=";
					
					for ( String m: missing_pids ){
						
						error += m + " ";
					}
				}else{
					
					error = "License requires one or more non-operational plugins.\n\nCheck your plugin options for disabled plugins and detailed library view for failed downloads.\n\nThen try restarting and re-validating";
				}
				
				// Merges in listeners added while the start callbacks ran, and the contains check
				// keeps each one from being told twice.
				synchronized( install_lock ){

					if ( install_listeners != null ){

						List<LicenceInstallationListener> latest = install_listeners.get( licence_key );
							
						if ( latest != null ){
								
							for ( LicenceInstallationListener l: latest ){
							
								if ( !listeners.contains( l )){
								
									listeners.add( l );
								}
							}
						}	
					}
				}
				
				for ( LicenceInstallationListener listener: listeners ){
					
					try{
						listener.failed( licence_key, new PluginException( error ));
						
					}catch( Throwable e ){
						
						Debug.out( e );
					}
				}
			}else{
				
				synchronized( install_lock ){
					
					Iterator<StandardPlugin>	it = to_install.iterator();
					
					while( it.hasNext()){
						
						StandardPlugin	sp = it.next();
						
						String	pid = sp.getId();
						
						List<String>	existing = installing_pid_map == null?null:installing_pid_map.get( pid );
						
						// Another licence's install already covers this plugin id. This key joins
						// that entry and the id is dropped from this batch, so the running install
						// reports to this key as well.
						if ( existing != null ){
							
							if ( !existing.contains( licence_key )){
								
								existing.add( licence_key );
							}
							
							it.remove();
							
						}else{
							
							existing = new ArrayList<String>();
							
							if ( installing_pid_map == null ){
								
								installing_pid_map = new HashMap<String, List<String>>();
							}
							
							installing_pid_map.put( pid, existing );
							
							existing.add( licence_key );
						}
					}
				}
				
				// The batch may be empty if every id was already being installed; the in-flight
				// installs will then notify this key through installing_pid_map.
				if ( to_install.size() > 0 ){
				
					String	str = "";
					
					for ( StandardPlugin sp: to_install ){
						
						str += (str.length()==0?"":", ") + sp.getId();
					}
					
					logger.log( "Installing plugins " + str );
					
					final List<StandardPlugin>	f_to_install = to_install;
					
					final Map<Integer,Object>	properties =
						new HashMap<Integer, Object>();
	
					properties.put( 1, 3 );
					properties.put( 3, true );

					// Fired before install is called, so listeners see start before any progress
					// or completion callback.
					installStarts( to_install );
					
					try{
						// The installer may call back before install returns. Done and f_instance,
						// both under install_instances, make sure the instance ends up in the set
						// only while it is still running, whichever of the two happens first.
						final boolean 	done[] = new boolean[1];
						
						final UpdateCheckInstance[] f_instance = new UpdateCheckInstance[1];
						
						UpdateCheckInstance instance = 
							installer.install(
									to_install.toArray(new InstallablePlugin[ to_install.size()]), 
									false, 
									properties, 
									new PluginInstallationListener()
									{
										public void		
										completed()
										{
											done();
											
											// Completion of this instance can come while another
											// licence's install is still running. The thread polls
											// every second until this licence is ready or no
											// installs remain, and only then reports success or a
											// premature end.
											new AEThread2( "waiter" )
											{
												public void
												run()
												{
													while( true ){
														
														synchronized( install_instances ){
															
															if (	licence.isFullyInstalled() ||
																	install_instances.size() == 0 ){
															
																break;
															}
														}
														
														try{
															logger.log( "Waiting for other install operations to complete" );
															
															Thread.sleep(1000);
															
														}catch( Throwable e ){
														}
													}
													
													if ( !licence.isFullyInstalled()){
							
														logger.log( "Install reported complete but licence still not fully installed" );
														
														installCompleted( f_to_install, false, new PluginException( "Installation terminated prematurely" ));
														
													}else{
														
														logger.log( "Install completed" );
														
														installCompleted( f_to_install, false, null );
													}
												}
											}.start();
										}
										
										public void			
										cancelled()
										{
											done();
											
											logger.log( "Install cancelled" );
											
											installCompleted( f_to_install, true, null );

										}
										
										public void
										failed(
												PluginException	e )
										{
											done();
											
											logger.log( "Install failed", e );
											
											installCompleted( f_to_install, false, e );
										}
										
										private void
										done()
										{
											synchronized( install_instances ){
												
												done[0] = true;
												
												if ( f_instance[0] != null ){
												
													install_instances.remove( f_instance[0] );
												}
											}
										}
									});
							
							synchronized( install_instances ){
								
								f_instance[0] = instance;
								
								if ( !done[0] ){
								
									install_instances.add( instance );
								}
							}
							
							instance.addListener(
								new UpdateCheckInstanceListener()
								{
									public void
									cancelled(
										UpdateCheckInstance		instance )
									{
										
									}
									
									public void
									complete(
										UpdateCheckInstance		instance )
									{
										// Every downloader starts at 0 so the average covers all
										// of them, including ones that have not reported yet.
										final Update[] updates = instance.getUpdates();
										
										final Map<ResourceDownloader,Integer>	percentages = new HashMap<ResourceDownloader, Integer>();
										
										for ( Update update: updates ){
											
											for ( ResourceDownloader rd: update.getDownloaders()){
												
												synchronized( percentages ){
													
													percentages.put( rd, 0 );
												}
											}
										}
										
										for ( final Update update: updates ){
											
											for ( ResourceDownloader rd: update.getDownloaders()){
												
												rd.addListener(
													new ResourceDownloaderAdapter()
													{

														public void
														reportActivity(
															ResourceDownloader	downloader,
															String				activity )
														{
															installProgress( f_to_install, update.getName(), activity, 0 );
														}
														
														public void
														reportPercentComplete(
															ResourceDownloader	downloader,
															int 				percentage )
														{
															int	overall_percentage = 0;
															
															synchronized( percentages ){
																
																percentages.put( downloader, percentage );
																
																for ( Integer p: percentages.values()){
																	
																	overall_percentage	+= p;
																}
																
																// Integer average over all downloaders; for example,
																// two downloaders at 50 and 0 give 25. A completed
																// download is set to 100.
																overall_percentage /= percentages.size();
															}
															
															installProgress( f_to_install, update.getName(), null, overall_percentage );
														}
														
														public boolean
														completed(
															ResourceDownloader	downloader,
															InputStream			data )
														{
															synchronized( percentages ){
																
																percentages.put( downloader, 100 );
															}
															
															return( true );
														}
														
														public void 
														failed(
															ResourceDownloader 			downloader,
															ResourceDownloaderException e )
														{
															logger.log( "Resource download for " + downloader.getName() + " failed", e );
														}
													});
											}
										}
									}
								});
						
					}catch( Throwable e ){
						
						// If install itself throws, listeners get failed and the batch's plugin
						// ids are released from installing_pid_map.
						installCompleted( f_to_install, false, e );
						
						logger.log( "Install failed", e );
					}
				}
			}
		}finally{
			
			// Always removes this key, so a later call can check it again even after an exception.
			synchronized( install_lock ){

				install_checking.remove( licence_key );

				if ( install_checking.size() == 0 ){
				
					install_checking = null;
				}
			}
		}
	}
	
	/**
	 * Collects the licence keys tied to this batch's plugin ids under the lock, then calls start
	 * on each listener outside it so a slow listener cannot hold install_lock.
	 */
	private void
	installStarts(
		List<StandardPlugin>		plugins )
	{
		List<Object[]>	to_inform = new ArrayList<Object[]>();

		synchronized( install_lock ){
					
			Set<String> affected_licence_keys = new HashSet<String>();
			
			Iterator<StandardPlugin>	it = plugins.iterator();
			
			while( it.hasNext()){
				
				StandardPlugin	sp = it.next();
				
				String	pid = sp.getId();
				
				List<String>	keys = installing_pid_map == null?null:installing_pid_map.get(pid);
			
				if ( keys != null ){
				
					affected_licence_keys.addAll( keys );
				}
			}
			
			if ( install_listeners != null ){
				
				for ( String key: affected_licence_keys ){
					
					List<LicenceInstallationListener> listeners = install_listeners.get( key );
					
					if ( listeners != null ){
						
						for ( LicenceInstallationListener l: listeners ){
							
							to_inform.add( new Object[]{ l, key });
						}
					}
				}
			}
		}
		
		for ( Object[] entry: to_inform ){
			
			LicenceInstallationListener listener = (LicenceInstallationListener)entry[0];
			String	licence_key = (String)entry[1];
		
			try{
				listener.start( licence_key );
				
			}catch( Throwable e ){
				
				Debug.out( e );
			}
		}
	}
	
	/**
	 * Uses the same key lookup as installStarts. An activity string is reported as activity, while
	 * a null activity reports the overall percentage instead.
	 */
	private void
	installProgress(
		List<StandardPlugin>		plugins,
		String						update,
		String						activity,
		int							percent )
	{
		List<Object[]>	to_inform = new ArrayList<Object[]>();

		synchronized( install_lock ){
					
			Set<String> affected_licence_keys = new HashSet<String>();
			
			Iterator<StandardPlugin>	it = plugins.iterator();
			
			while( it.hasNext()){
				
				StandardPlugin	sp = it.next();
				
				String	pid = sp.getId();
				
				List<String>	keys = installing_pid_map == null?null:installing_pid_map.get(pid);
			
				if ( keys != null ){
				
					affected_licence_keys.addAll( keys );
				}
			}
			
			if ( install_listeners != null ){
				
				for ( String key: affected_licence_keys ){
					
					List<LicenceInstallationListener> listeners = install_listeners.get( key );
					
					if ( listeners != null ){
						
						for ( LicenceInstallationListener l: listeners ){
							
							to_inform.add( new Object[]{ l, key });
						}
					}
				}
			}
		}
		
		for ( Object[] entry: to_inform ){
			
			LicenceInstallationListener listener = (LicenceInstallationListener)entry[0];
			String	licence_key = (String)entry[1];
		
			try{
				if ( activity != null ){
					
					listener.reportActivity( licence_key, update, activity );
					
				}else{
					
					listener.reportProgress( licence_key, update, percent );
				}
			}catch( Throwable e ){
				
				Debug.out( e );
			}
		}
	}
	
	/**
	 * Non-PluginException errors are wrapped. The batch's plugin ids are removed from
	 * installing_pid_map, and an error is recorded against every waiting key. A cancel without an
	 * error is reported as failed with "Installation cancelled", and success as complete. This
	 * runs once per listener entry, so a key with two listeners posts two fireChanged requests.
	 */
	private void
	installCompleted(
		List<StandardPlugin>		plugins,
		boolean						cancelled,
		Throwable					_error )
	{
		PluginException plugin_exception = null;
		
		if ( _error != null ){
			
			if ( _error instanceof PluginException ){
				
				plugin_exception = (PluginException)_error;
				
			}else{
				
				plugin_exception = new PluginException( "Installation failed", _error );
			}
		}
		
		List<Object[]>	to_inform = new ArrayList<Object[]>();

		synchronized( install_lock ){
				
			Set<String> affected_licence_keys = new HashSet<String>();
			
			Iterator<StandardPlugin>	it = plugins.iterator();
			
			while( it.hasNext()){
				
				StandardPlugin	sp = it.next();
				
				String	pid = sp.getId();
				
				List<String>	keys = installing_pid_map == null?null:installing_pid_map.remove(pid);
				
				if ( keys != null ){
					
					if ( plugin_exception != null ){
						
						if ( install_errors == null ){
							
							install_errors = new HashMap<String, PluginException>();
						}
						
						for ( String k: keys ){
							
							install_errors.put( k, plugin_exception );
						}
					}
				
					affected_licence_keys.addAll( keys );
				}
			}
			
			if ( installing_pid_map != null ){
				
				if ( installing_pid_map.size() == 0 ){
				
					installing_pid_map = null;
				}
			}
			
			if ( install_listeners != null ){
				
				for ( String key: affected_licence_keys ){
					
					List<LicenceInstallationListener> listeners = install_listeners.get( key );
					
					if ( listeners != null ){
						
						for ( LicenceInstallationListener l: listeners ){
							
							to_inform.add( new Object[]{ l, key });
						}
					}
				}
			}
		}
		
		for ( Object[] entry: to_inform ){
			
			LicenceInstallationListener listener = (LicenceInstallationListener)entry[0];
			String	licence_key = (String)entry[1];
		
			try{
				if ( plugin_exception != null ){
					
					listener.failed( licence_key, plugin_exception );
					
				}else if ( cancelled ){
					
					listener.failed( licence_key, new PluginException( "Installation cancelled" ));
					
				}else{
					
					listener.complete( licence_key );
				}
			}catch( Throwable e ){
				
				Debug.out( e );
			}
			
			Licence licence = getLicence( licence_key );
			
			if ( licence.isFullyInstalled()){
				
				fireChanged( licence_key );
			}
		}
	}
	
	/**
	 * Registers the listener, then decides under the lock and calls back outside it. A fully
	 * installed licence completes at once, a recorded error fails at once, and otherwise
	 * checkRequiredPlugins runs on the caller's thread.
	 */
	public void
	addInstallListener(
		LicenceImpl						licence,
		LicenceInstallationListener		listener )
	{
		String	key = licence.getKey();
		
		PluginException	error = null;
		
		boolean	done;
		
		synchronized( install_lock ){
			
			if ( listener != null ){
				
				if ( install_listeners == null ){
					
					install_listeners = new HashMap<String, List<LicenceInstallationListener>>();
				}
				
				List<LicenceInstallationListener>	listeners = install_listeners.get( key );
				
				if ( listeners == null ){
					
					listeners = new ArrayList<LicenceInstallationListener>();
					
					install_listeners.put( key, listeners );
				}
				
				listeners.add( listener );
			}
			
			done = licence.isFullyInstalled();
			
			if ( !done ){
				
				if ( install_errors != null ){
					
					error = install_errors.get( key );
				}
			}
		}
		
		if ( done ){
			
			if ( listener != null ){
			
				listener.complete( key );
			}
		}else{
			
			if ( error != null ){
				
				if ( listener != null ){
					
					listener.failed( key, error );
				}
			}else{
						
				checkRequiredPlugins( licence );
			}
		}
	}
	
	/**
	 * Empty lists are removed and the map is set back to null, matching the null checks used
	 * elsewhere under install_lock.
	 */
	public void
	removeInstallListener(
		LicenceImpl						licence,
		LicenceInstallationListener		listener )
	{
		if ( listener == null ){
			
			return;
		}
		
		String	key = licence.getKey();
			
		synchronized( install_lock ){
			
			if ( install_listeners == null ){
				
				return;
			}
			
			List<LicenceInstallationListener>	listeners = install_listeners.get( key );
			
			if ( listeners == null ){
				
				return;
			}
			
			listeners.remove( listener );
			
			if ( listeners.size() == 0 ){
				
				install_listeners.remove( key );
				
				if ( install_listeners.size() == 0 ){
					
					install_listeners = null;
				}
			}
		}
	}
	
	/**
	 * Shares this object's monitor with checkConfigView. The unload command stops the update
	 * runnable and ends the executor thread after answering. Clearing plugin_interface before
	 * checkConfigView makes it destroy the view.
	 */
	public synchronized void
	unload()
		throws PluginException
	{
		if ( plugin_interface != null ){
			
			runRequest("unload", new Object[]{});
			
			plugin_interface.getUtilities().getFeatureManager().unregisterFeatureEnabler(this);
			
			plugin_interface = null;
		
			UIExitUtilsSWT.removeListener(this);	
			checkConfigView();
		}
	}
	
	/**
	 * Reaches into the logger by reflection to set the diagnostic logger's private force field.
	 * Any missing field or access failure is only reported through Debug.out.
	 */
	private void
	setForceLogging()
	{
		if ( logging_forced ){
			
			return;
		}
		
		logging_forced = true;
		
		try{
			Field diagnostic_field = logger.getClass().getDeclaredField( "diagnostic_logger" );
		
			diagnostic_field.setAccessible( true );
			
			Object diagnostic_logger = diagnostic_field.get( logger );
		
			Field force_field = diagnostic_logger.getClass().getDeclaredField( "force" );
			
			force_field.setAccessible( true );
			
			force_field.set( diagnostic_logger, true );
			
		}catch( Throwable e ){
			
			Debug.out( e );
		}
	}
	
	/**
	 * Every public entry point goes through here and refuses an executor whose class is not
	 * exactly RequestExecutor. The call blocks until the executor thread has handled the command.
	 */
	public Object
	runRequest(
		String		command,
		Object[]	args )
	{
		RequestExecutor exec = request_exec;
		
			// refuse to run through a substituted executor
		
		if ( exec.getClass() != RequestExecutor.class ){
			
			Debug.out( "class mismatch" );
			
			throw( new RuntimeException( "class mismatch" ));
		}
		
		return( exec.runRequest( command, args ));
	}
	
	/**
	 * Uppercases and trims the key, then keeps only letters and digits. Exactly 20 of those are
	 * regrouped, so " abcde12345fghij67890 " becomes "ABCDE-12345-FGHIJ-67890". Any other length
	 * returns the uppercased, trimmed input with its separators kept.
	 */
	private String
	normaliseKey(
		String		key )
	{
		if ( key == null ){
			
			return( null );
		}
		
		key = key.toUpperCase( Locale.US ).trim();
		
		String	res = "";
		
		char[] chars = key.toCharArray();
		
		for ( char c: chars ){
			
			if ( Character.isLetterOrDigit( c )){
				
				res += c;
			}
		}
		
			// 20 character keys are formatted as XXXXX-XXXXX-XXXXX-XXXXX
		
		if ( res.length() == 20 ){
			
			res = res.substring( 0, 5 ) + "-" + res.substring( 5, 10 ) + "-" + res.substring( 10, 15 ) + "-" + res.substring( 15, 20 );
			
		}else{
			
			res = key;
		}
		
		return( res );
	}
	
	/**
	 * Accepts a String or UTF-8 bytes and returns null when the name is absent. Any other value
	 * type fails the byte[] cast.
	 */
	protected String
	getString(
		Map<String,Object>		map,
		String					name )
	
		throws IOException
	{
		Object obj = map.get( name );
		
		if ( obj instanceof String ){
			
			return((String)obj);
		}
		
		byte[]	bytes = (byte[])obj;
		
		if ( bytes == null ){
			
			return( null );
		}
		
		return( new String( bytes, "UTF-8" ));
	}
	
	/**
	 * A single consumer thread serves all commands. Each request is an array holding the command,
	 * its arguments and a semaphore, and the thread writes the result into the arguments slot
	 * before releasing the semaphore.
	 */
	private final class
	RequestExecutor
	{
		private volatile boolean			initialised;
		/**
		 * Counts queued requests; the loop takes one permit per request it removes from the queue.
		 */
		private AESemaphore					request_sem			= new AESemaphore("RequestExecutor");
		private List<Object[]>				request_queue		= new ArrayList<Object[]>();

		
		private
		RequestExecutor()
		{
			// If the class at index 2 of the call stack is not FeatManPlugin, no thread is started
			// and initialised stays false, so every later runRequest throws "Not initialised".
			Class[]	context = SESecurityManager.getClassContext();

			if ( context[2] != FeatManPlugin.class ){
				
				Debug.out( "Illegal operation" );
				
				return;
			}
			
			AEThread2 t = 
				new AEThread2( "RequestExecutor" )
				{
					public void
					run()
					{
						// The licence map, the listener list and both dispatchers are local to
						// this thread. Other threads reach them only through commands or through
						// the runnables this thread dispatches.
						final File state_file = plugin_interface.getPluginconfig().getPluginUserFile("licences.dat");
												
						List<FeatureManagerListener>	listeners = new ArrayList<FeatureManagerListener>();
						
						// Events go on one dispatcher and network work on the other, so a slow
						// server never holds up the request loop or listener callbacks.
						final AsyncDispatcher	listener_dispatcher = new AsyncDispatcher();
						final AsyncDispatcher	update_dispatcher = new AsyncDispatcher();
													
						final Map<String,LicenceImpl>	all_licences = loadConfig( state_file );
						
						// One-element arrays let the inner runnables change these flags.
						// update_now is read and written under lock.
						final boolean[]	update_now = new boolean[1];
						final boolean[]	unloaded = new boolean[1];
						
						// Guards update_now, deferred_update_event and the update_in_progress
						// changes made in the scheduling and failure paths.
						final Object lock = new Object();
						
						final AERunnable update = 
							new AERunnable()
							{
								// The defaults are 10 seconds and 1 hour; the server can replace
								// both through min_secs and max_secs.
								private static final int		MIN_UPDATE_PERIOD_DEFAULT		= 10*1000;
								private static final int		MAX_UPDATE_PERIOD_DEFAULT		= 60*60*1000;
								
								private int		min_update_period = MIN_UPDATE_PERIOD_DEFAULT;
								private int		max_update_period = MAX_UPDATE_PERIOD_DEFAULT;
								
								private boolean	update_in_progress;
								private TimerEvent	deferred_update_event;
								
								private long	last_update_time = -1;
								
								private int	consec_update_fails;
								
								// The timer callback is its own anonymous class, so it needs this
								// reference to redispatch the update runnable.
								private AERunnable	me = this;
								
								public void
								runSupport()
								{
									// Stops updating once unload has been handled.
									if ( unloaded[0] ){
										
										return;
									}
									
									long now = SystemTime.getMonotonousTime();
									
									synchronized( lock ){
										
										// A forced update cancels any pending deferral and runs
										// now. Otherwise a pending deferral wins, and a run that
										// comes too soon after a recorded last update is pushed
										// back.
										if ( update_now[0] ){
											
											update_now[0] = false;
											
											if ( deferred_update_event != null ){
												
												deferred_update_event.cancel();
												
												deferred_update_event = null;
											}
										}else if ( deferred_update_event != null ){
											
											return;
											
										}else{
																						
											long	time_since_last_update = now - last_update_time;
												
											if ( last_update_time > 0 && time_since_last_update < min_update_period ){
												
												deferUpdate( min_update_period - time_since_last_update );
												
												return;
											}
										}
																				
										update_in_progress = true;
									}
									
									try{
										// Builds a payload with all keys, feature types and
										// required plugin ids. Pending counter values are sent as
										// licence key, then feature id, then property, mapping to
										// [official, pending]. For example, 5 official and 3
										// pending remaining gives
										// {K:{F:{TrialUsesRemaining:[5,3]}}}. Pending values with
										// no official value are left out.
										Map<String,Object>	payload = new HashMap<String, Object>();
										
										List<String>	keys 			= new ArrayList<String>();
										Set<String>		feature_types	= new HashSet<String>();
										Set<String>		pids 			= new HashSet<String>();
										
										synchronized( all_licences ){
											
											keys.addAll( all_licences.keySet());
											
											Map<String,Map<String,Map<String,List<Object>>>> licence_updates = new HashMap<String,Map<String,Map<String,List<Object>>>>();
												
											for ( LicenceImpl licence: all_licences.values()){
												
												pids.addAll( licence.getRequiredPIDs());
												
												FeatureDetailsImpl[] fds = licence.getFeatures();
												
												Map<String,Map<String,List<Object>>> feature_updates = new HashMap<String, Map<String,List<Object>>>();
												
												for ( FeatureDetailsImpl fd: fds ){
													
													feature_types.add( fd.getID());
													
													Map<String,Object>	pending_props = fd.getPendingProperties();
													
													if ( pending_props.size() > 0 ){
													
														Map<String,Object>	official_props = fd.getOfficialProperties();
														
														Map<String,List<Object>>	update = new HashMap<String, List<Object>>();
														
														for ( Map.Entry<String,Object> entry: pending_props.entrySet()){
															
															String	pn = entry.getKey();
															Object	pv = entry.getValue();
															
															Object	ov = official_props.get( pn );
															
															if ( ov != null ){
																
																List<Object> l = new ArrayList<Object>();
																
																update.put( pn, l );
																
																l.add( ov );
																l.add( pv );
															}
														}
														
														if ( update.size() > 0 ){
														
															String	id = fd.getID();
								
															feature_updates.put( id, update );
														}
													}
												}
												
												if ( feature_updates.size() > 0 ){
												
													String	key = licence.getKey();
													
													licence_updates.put( key, feature_updates );
												}
											}
											
											if ( licence_updates.size() > 0 ){
												
												payload.put( "updates", licence_updates );
											}
										}
	
										// With no licences no request is sent, and the run still
										// counts as a success and resets the failure count.
										if ( keys.size() > 0 ){
											
											if ( pids.size() > 0 ){
									
												try{
													// Reports each required plugin's version, or "-1"
													// when it is not loaded, plus its plugin.info
													// setting when non-empty.
													Map<String,Map<String,String>>	info_map = new HashMap<String, Map<String,String>>();
												
													PluginManager pm = plugin_interface.getPluginManager();
													
													for ( String pid: pids ){
																										
														Map<String,String>	info = new HashMap<String, String>();
														
														info_map.put( pid, info );
														
														PluginInterface plugin = pm.getPluginInterfaceByID( pid );
														
														if ( plugin == null ){
															
															info.put( "ver", "-1" );
														}else{
															
															info.put( "ver", plugin.getPluginVersion());
															
															String plugin_info = plugin.getPluginconfig().getPluginStringParameter( "plugin.info" );
														
															if ( plugin_info != null && plugin_info.length() > 0 ){
																
																info.put( "info", plugin_info );
															}
														}
													}
													
													payload.put( "info", info_map );
													
												}catch( Throwable e ){
													
													Debug.out( e );
												}
											}
											
											logger.log( "Updating licences" );
											
											payload.put( "cmd", "update" );
											payload.put( "keys", keys );
											payload.put( "feature_types", new ArrayList<String>(feature_types));
											
											// The consecutive failure count is passed so the
											// server sees how many retries came before.
											Map<String,Object>	response = execute( payload, consec_update_fails );
											
											synchronized( this ){
												
												// The server gives seconds and they are stored as
												// milliseconds; for example, min_secs 30 becomes
												// 30000.
												Long	min_retry = (Long)response.get( "min_secs") ;
												
												if ( min_retry != null ){
													
													min_update_period = min_retry.intValue()*1000;
												}
												
												Long	max_retry = (Long)response.get( "max_secs") ;
												
												if ( max_retry != null ){
													
													max_update_period = max_retry.intValue()*1000;
												}
											}
											
											String	message = getString( response, "message" );
											
											// A message is shown only when it differs from the
											// last one and its signature verifies. Verification
											// failure throws and is ignored, so an unsigned
											// message is silently dropped.
											if ( message != null && ( last_message == null || !last_message.equals( message ))){
												
												last_message = message;
												
												try{
													byte[]	message_sig = (byte[])response.get( "message_sig" );
													
														// only display messages with a valid signature
												
													AEVerifier.verifyData( message, message_sig );
													
													// Runs on its own daemon thread because getUIManager
													// may wait up to 120 seconds for a UI to appear.
													new AEThread2( "FeatManMsg", true )
													{
														public void
														run()
														{
															UIManager ui_manager = StaticUtilities.getUIManager( 120*1000 );
															
															if ( ui_manager != null ){
																
																ui_manager.showMessageBox(
																		"featman.warning.title",
																		"!" + message + "!",
																		1L );
															}
										
														}
													}.start();
													
												}catch( Throwable e ){
													
												}
											}
											
											// A server error goes to the back-off path below, just
											// like a network failure.
											String error = getString( response, "error" );
											
											if ( error != null ){
												
												throw( new Exception( error ));
											}
												
											@SuppressWarnings( "unchecked" )
											Map<String,Object>	reply = (Map<String,Object>)response.get("rep" );
											
											// The reply is keyed by licence key. Unknown keys are
											// only logged. Each changed licence is copied for its
											// event, and the file is saved once if anything
											// changed.
											List<LicenceImpl>	changed = new ArrayList<LicenceImpl>();
											
											synchronized( all_licences ){
											
												for (Map.Entry<String,Map> entry : ((Map<String,Map>)reply.get( "licences" )).entrySet()){
													
													String					key 		= entry.getKey();
													LicenceImpl				licence	= new LicenceImpl( entry.getValue());
													LicenceImpl				existing = all_licences.get( key );
													
													if ( existing == null ){
														
														Debug.out( "Licence " + key + " unknown" );
														
													}else{
													
														if ( existing.updateFrom( licence )){
															
															changed.add( existing.getCopy());
														}
													}
												}
											}
											
											if ( changed.size() > 0 ){
												
												synchronized( all_licences ){

													saveConfig( state_file, all_licences );
												}
											}
											
											for ( LicenceImpl licence: changed ){
												
												fireChanged( listener_dispatcher, listeners, licence );
											}
											
											logger.log( "Licence update successful" );
										}
										
										synchronized( this ){
											
											consec_update_fails = 0;
											
											update_in_progress = false;
										}
									}catch( Throwable e ){
										
										logger.log( "Licence update failed", e );

										// Doubles min_update_period once per consecutive failure,
										// capped at max_update_period. With the defaults, one
										// failure gives 20 s and two give 40 s; by the ninth the
										// value would be 5120 s and is capped at 3600 s.
										// deferUpdate then adds 5 seconds.
										synchronized( lock ){
											
											try{
												consec_update_fails++;
												
												long back_off = min_update_period;
												
												int	num_backoffs = consec_update_fails;
												
												for (int i=0;i<num_backoffs;i++){
													
													back_off *= 2;
													
													if ( back_off > max_update_period ){
														
														back_off = max_update_period;
														
														break;
													}
												}
												
												deferUpdate( back_off );
												
											}finally{

												update_in_progress = false;
											}
										}
									}finally{
										
										// A safety net that clears update_in_progress if neither
										// path above cleared it.
										synchronized( lock ){
										
											if ( update_in_progress ){
												
												Debug.out( "Something didn't clear update_in_progress!!!!" );
												
												update_in_progress = false;
											}
										}
									}
								}
								
								// Adds 5 seconds and schedules a timer whose handler clears the
								// handle under lock before redispatching. Both callers already
								// hold lock, so the assignment below is guarded.
								protected void
								deferUpdate(
									long		millis )
								{
									millis += 5*1000;
									
									long target	= SystemTime.getOffsetTime( millis );
									
									logger.log( "Deferring licence update by " + (millis/1000) + " secs" );
									
									deferred_update_event = 
										SimpleTimer.addEvent(
											"PM:defer",
											target,
											new TimerEventPerformer()
											{
												public void
												perform(
													TimerEvent	event )
												{
													synchronized( lock ){
														
														deferred_update_event = null;
													}
													
													update_dispatcher.dispatch( me );
												}
											});
								}
							};
							
						// Also triggers an update once a day, on top of the on-demand triggers.
						TimerEventPeriodic timer = 
							SimpleTimer.addPeriodicEvent(
								"feat",
								24*60*60*1000,
								new TimerEventPerformer()
								{
									public void
									perform(
										TimerEvent	event )
									{
										update_dispatcher.dispatch( update );
									}
								});
						
						// Logging is forced as soon as any licence exists; new licences force it
						// again in their commands.
						if (all_licences.size() > 0 ){
							
							setForceLogging();
						}
						
						// Requests are served in arrival order, one per permit. The arguments slot
						// is cleared before the result is written into the same slot.
						while( true ){
							
							request_sem.reserve();
							
							Object[]	req;
							
							synchronized( request_queue ){
								
								req = request_queue.remove(0);							
							}
							
							String		cmd 	= (String)req[0];
							Object[]	args	= (Object[])req[1];

							req[1] = null;
							
							Object	o_result = null;
							
							boolean	went_async	= false;
							boolean	changed		= false;
							
							try{
								// Returning ends the thread, but the finally block still releases
								// this request's semaphore so the unloading caller is not left
								// waiting.
								if ( cmd.equals( "unload" )){
									
									unloaded[0] = true;
									
									timer.cancel();
									
									return;
									
								}else if ( cmd.equals( "createLicences" )){
									
									setForceLogging();

									// Runs on the update dispatcher because it may contact the
									// server. The runnable releases the caller's semaphore itself,
									// and went_async stops the loop from doing so too. The result
									// is either a licence array or a PluginException.
									update_dispatcher.dispatch(
										new AERunnable()
										{
											public void
											runSupport()
											{
												try{
													Set<String>	feature_ids = new HashSet<String>( Arrays.asList((String[])args[0]));
												
													Set<LicenceImpl>	licences = new HashSet<LicenceImpl>();
													
													boolean	changed = false;
													
													synchronized( all_licences ){
														
														for ( LicenceImpl l: all_licences.values()){
															
															FeatureDetailsImpl[] fds = l.getFeatures();
															
															for ( FeatureDetailsImpl fd: fds ){
																
																// Remove returns true only the first time, so a
																// feature already covered locally is neither asked
																// for nor added twice. For example, asking for {A,
																// B} when local licence L has A gives {L}, and only
																// B is sent to the server.
																if ( feature_ids.remove( fd.getID())){
																	
																	licences.add( l );
																}
															}
														}
													}
													
													if ( feature_ids.size() > 0 ){
														
														Map<String,Object>	payload = new HashMap<String, Object>();
														
														payload.put( "cmd", "create" );
														payload.put( "feature_ids", new ArrayList<String>(feature_ids));
														
														Map<String,Object>	response = execute( payload, 0 );
												
														String error = getString( response, "error" );
														
														if ( error != null ){
															
															throw( new Exception( error ));
														}
															
														Map<String,Object>	reply = (Map<String,Object>)response.get("rep" );
														
														List<String> keys = (List<String>)reply.get( "keys" );
														
														synchronized( all_licences ){
	
															for ( String key: keys ){
																
																if ( all_licences.containsKey( key )){
																	
																	licences.add( all_licences.get( key ));
																	
																}else{
																	
																	// A new key from the server becomes a state 1
																	// licence. The change then forces an update to
																	// authenticate it and saves the file.
																	changed = true;
																	
																	LicenceImpl licence = new LicenceImpl( key );
																	
																	all_licences.put( key, licence );
													
																	licences.add( licence );
																	
																	fireAdded( listener_dispatcher, listeners, licence.getCopy());
																}
															}
														}
													}
													
													FeatureManager.Licence[] result = new FeatureManager.Licence[licences.size()];
													
													int pos = 0;
													
													for ( LicenceImpl l: licences ){
														
														result[pos++] = l.getCopy();
													}
													
													req[1] = result;
													
													if ( changed ){
														
														synchronized( lock ){
															
															update_now[0] = true;
														}
														
														update_dispatcher.dispatch( update );
														
														synchronized( all_licences ){
														
															saveConfig( state_file, all_licences );
														}
													}
												}catch( Throwable e ){
													
													req[1] = new PluginException( "Failed to create licence", e );
													
												}finally{
												
													((AESemaphore)req[2]).release();
												}
											}
										});
									
									went_async = true;
									
								}else if ( cmd.equals( "addLicence" )){
									
									// A key that is already present returns a copy with no event.
									// A new key is stored in state 1, announced, and an update is
									// queued to authenticate it.
									setForceLogging();

									String	licence_key = (String)args[0];
									
									synchronized( all_licences ){
										
										LicenceImpl existing = all_licences.get( licence_key );
										
										if ( existing == null ){
											
											LicenceImpl licence = new LicenceImpl( licence_key );
											
											all_licences.put( licence_key, licence );
											
											o_result = licence.getCopy();
											
											changed = true;
											
										}else{
											
											o_result = existing.getCopy();
										}
									}
									
									if ( changed ){
										
										// fireAdded also runs checkRequiredPlugins on the copy,
										// which returns at once while the state is 1.
										fireAdded( listener_dispatcher, listeners, (LicenceImpl)o_result );
										
										update_dispatcher.dispatch( update );
									}
								}else if ( cmd.equals( "getLicences" )){
									
									synchronized( all_licences ){
										
										Licence[] licences = new Licence[all_licences.size()];
										
										int pos = 0;
										
										for ( LicenceImpl l: all_licences.values()){
											
											licences[pos++] = l.getCopy();
										}
										
										o_result = licences;
									}
									
								}else if ( cmd.equals( "getLicence" )){
									
									String	licence_key = (String)args[0];
									
									synchronized( all_licences ){
										
										LicenceImpl l = all_licences.get( licence_key );
										
										o_result = l == null?null:l.getCopy();
									}
								}else if ( cmd.equals( "removeLicence" )){
									
									String	licence_key = (String)args[0];
									
									LicenceImpl	existing = null;
									
									synchronized( all_licences ){

										existing = all_licences.remove( licence_key );
									}
									
									// Only an actual removal sets changed, which leads to a save
									// below that also recomputes the shared key list.
									if ( existing != null ){
										
										changed = true;
										
										fireRemoved( listener_dispatcher, listeners, existing.getCopy());
									}
								}else if ( cmd.equals( "setFeatureProperty" )){
									
									String	licence_key = (String)args[0];

									LicenceImpl		licence;
									
									synchronized( all_licences ){

										licence = all_licences.get( licence_key );
									}

									// Applies the value to this thread's own instance with
									// changing_internally true. A change is saved and sent to the
									// server in the next update.
									if ( licence != null ){

										String	feature_id = (String)args[1];
										
										FeatureDetailsImpl[] fds = licence.getFeatures();
										
										for ( FeatureDetailsImpl fd: fds ){
											
											if ( fd.getID().equals( feature_id )){
												
												String property_name = (String)args[2];
												Object	property_value = args[3];
												
												changed = fd.setPropertyInternal( property_name, property_value, true );
											}
										}
									}
										
									if ( changed ){
										
										update_dispatcher.dispatch( update );
									}
										
								}else if ( cmd.equals( "refreshLicences" )){
									
									// Forcing bypasses any deferral or minimum period in the
									// update runnable.
									synchronized( lock ){
										
										update_now[0] = true;
									}
									
									update_dispatcher.dispatch( update );
								
								}else if ( cmd.equals( "fireChanged" )){
									
									String	licence_key = (String)args[0];
									
									LicenceImpl	existing;
									
									synchronized( all_licences ){
	
										existing = all_licences.get( licence_key );
									}
									
									if ( existing != null ){
										
										fireChanged( listener_dispatcher, listeners, existing.getCopy());
									}
								}else if ( cmd.equals( "addListener" )){
									
									// A new listener immediately gets licenceAdded for every
									// current licence on the event dispatcher.
									final FeatureManagerListener listener = (FeatureManagerListener)args[0];
									
									listeners.add( listener );
									
									for ( final LicenceImpl licence: all_licences.values()){
										
										listener_dispatcher.dispatch(
												new AERunnable()
												{
													public void
													runSupport()
													{
														try{
															listener.licenceAdded( licence.getCopy());
											
														}catch( Throwable e ){
															
															Debug.out( e );
														}
													}
												});
										}
									
								}else if ( cmd.equals( "removeListener" )){
									
									FeatureManagerListener listener = (FeatureManagerListener)args[0];
									
									listeners.remove( listener );
									
								}else{
									
									Debug.out( "Unknown command " + cmd );
								}
								
								// Synchronous commands write their result here and save when they
								// changed a licence. Async commands fill in their result on the
								// dispatcher instead.
								if ( !went_async ){
									
									req[1] = o_result;
								
									if ( changed ){
										
										synchronized( all_licences ){

											saveConfig( state_file, all_licences );
										}
									}
								}
							}catch( Throwable e ){
								
								Debug.out( e );
								
							}finally{
								
								if ( !went_async ){
								
									((AESemaphore)req[2]).release();
								}
							}
						}						
					}
					
					// Wraps the payload as {"req": payload} after adding client fields: secure id,
					// time, country, version and OS. It bencodes the request, encrypts it for the
					// server key and sends it as a Base32 query parameter along with the client's
					// own featman public key. The reply is decrypted and bencode-decoded with
					// strings converted. After a first failure a plugin proxy is tried once.
					private Map<String,Object>
					execute(
						Map<String,Object>		payload,
						int						retry_count )
					
						throws Exception
					{
						CryptoManager cman = CryptoManagerFactory.getSingleton();
						
						String azid = Base32.encode( cman.getSecureID());
						
						Map<String,Object>	request = new HashMap<String, Object>();
						
						request.put( "req", payload );
						
						payload.put( "_azid", azid );
						payload.put( "_time", new Long( SystemTime.getCurrentTime()));
						payload.put( "_cc", VersionCheckClient.getSingleton().getCountryInfo().get( "cc" ));
						payload.put( "_ver", az_version );
						payload.put( "_os", Constants.OSName );
						payload.put( "_os_ver", System.getProperty("os.version" ));
						
						if ( retry_count > 0 ){
						
							payload.put( "_retry", new Long(retry_count));
						}
						
						if ( plugin_version != null ){
							payload.put( "_pv", plugin_version );
						}
												
						CryptoHandler crypto_handler = cman.getECCHandler();
						
						String	pk = Base32.encode( crypto_handler.getPublicKey( "featman" ));
						
						byte[]	request_bytes = BEncoder.encode( request );
							
						request_bytes = crypto_handler.encrypt( server_pk, request_bytes, "featman");
						
						String	request_str = Base32.encode( request_bytes );
												
						String other_params = 
							"&pk=" + pk +
							"&ver=" + UrlUtils.encode( "5.2.0.1_CVS" ) +
							"&app=" + UrlUtils.encode( SystemProperties.getApplicationName()) +
							"&locale=" + UrlUtils.encode( MessageText.getCurrentLocale().toString());
		
						URL target 			= new URL( SERVICE_URL + "/client/cmd?request=" + request_str + other_params );
						
						AEProxyFactory.PluginProxy plugin_proxy	= null;
						boolean 	ok 				= false;
						
						try{
							URL current_url = target;
							
							while( true ){
							
								try{
									HttpURLConnection	connection;
									
									if ( plugin_proxy == null ){
										
										connection = (HttpURLConnection)current_url.openConnection();
										
									}else{
										
										connection = (HttpURLConnection)current_url.openConnection(plugin_proxy.getProxy());
										
										// Through the proxy, the Host header carries the proxy's
										// rewritten host plus the target's port when one is given.
										connection.setRequestProperty( "HOST", plugin_proxy.getURLHostRewrite() + (target.getPort()==-1?"":(":" + target.getPort())));
									}
									
									connection.setConnectTimeout(30*1000);
									
									InputStream is = connection.getInputStream();
									
									byte[]	reply_bytes = 
										crypto_handler.decrypt(
												server_pk,
												FileUtil.readInputStreamAsByteArray( is ),
												"featman" );
									
									@SuppressWarnings("unchecked")
									Map<String,Object> response = BDecoder.decodeStrings( (Map<Object,Object>)BDecoder.decode( reply_bytes ));
									
									ok = true;
									
									return( response );
									
								}catch( Exception e ){
									
									// Only one proxy attempt is made; a failure through the proxy,
									// or when none is available, is rethrown.
									if ( plugin_proxy == null ){
									
										plugin_proxy = AEPluginProxyHandler.getPluginProxy( "License server check", target );
									
										if ( plugin_proxy != null ){
									
											current_url = plugin_proxy.getURL();
											
											continue;
										}
									}
									
									throw( e );
								}
							}
						}finally{
							
							// The proxy is told whether the request through it succeeded.
							if ( plugin_proxy != null ){
							
								plugin_proxy.setOK( ok );
							}
						}
					}
				};
				
			t.start();
			
			initialised = true;
		}
		
		/**
		 * Enqueues the request, signals the loop and waits on the request's own semaphore. Calling
		 * this from the executor thread would wait forever, since only that thread serves the
		 * queue.
		 */
		public Object
		runRequest(
			String		cmd,
			Object[]	args )
		{
			if ( !initialised ){
				
				throw( new RuntimeException( "Not initialised" ));
			}
			

			AESemaphore sem = new AESemaphore("RequestExecutor");
			
			Object[]	request = new Object[]{ cmd, args, sem };
			
			synchronized( request_queue ){
			
				request_queue.add( request );
			}
			
			request_sem.release();
			
			sem.reserve();
			
			return( request[1] );
		}
		
		/**
		 * Notifies listeners on the given dispatcher and then checks required plugins for the
		 * licence on that same dispatcher thread.
		 */
		private void
		fireAdded(
			AsyncDispatcher									dispatcher,
			final List<FeatureManagerListener>				listeners,
			final LicenceImpl								licence )
		{
			dispatcher.dispatch(
				new AERunnable()
				{
					public void
					runSupport()
					{
						for ( FeatureManagerListener listener: listeners ){
							
							try{
								listener.licenceAdded( licence );
				
							}catch( Throwable e ){
								
								Debug.out( e );
							}
						}
						
						checkRequiredPlugins( licence );
					}
				});
		}
		
		/**
		 * The same pattern as fireAdded but with licenceChanged, so a server-confirmed licence
		 * triggers its plugin installation.
		 */
		private void
		fireChanged(
			AsyncDispatcher									dispatcher,
			final List<FeatureManagerListener>				listeners,
			final LicenceImpl								licence )
		{
			dispatcher.dispatch(
				new AERunnable()
				{
					public void
					runSupport()
					{
						for ( FeatureManagerListener listener: listeners ){
							
							try{
								listener.licenceChanged( licence );
				
							}catch( Throwable e ){
								
								Debug.out( e );
							}
						}
						
						checkRequiredPlugins( licence );
					}
				});
		}
		
		/**
		 * Unlike add and change, removal triggers no plugin check.
		 */
		private void
		fireRemoved(
			AsyncDispatcher									dispatcher,
			final List<FeatureManagerListener>				listeners,
			final LicenceImpl								licence )
		{
			dispatcher.dispatch(
				new AERunnable()
				{
					public void
					runSupport()
					{
						for ( FeatureManagerListener listener: listeners ){
							
							try{
								listener.licenceRemoved( licence );
				
							}catch( Throwable e ){
								
								Debug.out( e );
							}
						}
					}
				});
		}
		
		/**
		 * The file holds a "licences" list of {key, value} entries, and keys are normalised on
		 * load. Afterwards every key from the shared list that is not already present is added as
		 * a new state 1 licence. A failed load is logged and the shared keys are still merged.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private Map<String,LicenceImpl>
		loadConfig(
			File	config_file )
		{
			Map<String,LicenceImpl>	result = new HashMap<String, FeatManPlugin.LicenceImpl>();
			
			try{
				Map	map = FileUtil.readResilientFile(config_file);
				
				if ( map != null && map.size() > 0 ){
					
					logger.log( "Loading configuration" );
					
					map	= BDecoder.decodeStrings( map );		// ensure values saved back as Strings not byte[]
					
					List<Map<String,Object>>	licences = (List<Map<String,Object>>)map.get("licences");
					
					for ( Map<String,Object> l: licences ){
						
						String	key 	= normaliseKey((String)l.get( "key" ));
						Map<String,Object> def 	= (Map<String,Object>)l.get("value");
						
						result.put( key, new LicenceImpl( def ));
					}
					
					logger.log( "Loaded " + result.size() + " licences" );
				}
			}catch( Throwable e ){
				
				logger.log( "Load of configuration failed", e );
			}
			
			Set<String> shared_licences = readSharedLicenceKeys();
			
			for ( String key: shared_licences ){
				
				if ( !result.containsKey( key )){
					
					result.put( key, new LicenceImpl( key ));
				}
			}
			
			return( result );
		}
			
		/**
		 * Licences in state 3 are not written. The logged count covers all licences passed in,
		 * including skipped ones. The shared list is rewritten only when its key set differs from
		 * the keys of licences used by the installer.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void
		saveConfig(
			File						config_file,
			Map<String,LicenceImpl>		licences )
		{
			Set<String>	required_shared = new HashSet<String>();
			
			try{
				Map<String,Object>	map = new HashMap<String, Object>();
				
				List<Map<String,Object>>	l = new ArrayList<Map<String,Object>>();
				
				map.put( "licences", l );
				
				for ( LicenceImpl licence: licences.values()){
				
					if ( licence.getState() == 3 ){
						
						continue;
					}
					
					if ( licence.usedByInstaller()){
						
						required_shared.add( licence.getKey());
					}
					
					Map<String,Object>	m = new HashMap<String, Object>();
					
					l.add( m );
					
					m.put( "key", licence.getKey());
					m.put( "value", licence.toMap());
				}
					
				FileUtil.writeResilientFile( config_file, map );
				
				logger.log( "Saved " + licences.size() + " licences" );
				
			}catch( Throwable e ){
				
				logger.log( "Save of configuration failed", e );
			}
			
			try{
				Set<String>	existing_shared = readSharedLicenceKeys();
				
				if ( !existing_shared.equals( required_shared )){
					
					writeSharedLicenceKeys( required_shared );
				}
			}catch( Throwable e ){
				
				logger.log( "Save of shared licence list failed", e );
			}
		}
		
		/**
		 * Reads one key per line from licences.dat in the application directory, normalising each
		 * and skipping blank lines. A read error is logged and the keys read so far are returned.
		 */
		private Set<String>
		readSharedLicenceKeys()
		{
			Set<String> existing_shared = new HashSet<String>();
			
			File shared_list = FileUtil.getApplicationFile( "licences.dat" );
			
			if ( shared_list.exists()){
				
				try{
					LineNumberReader lnr = new LineNumberReader( new FileReader( shared_list));

				    try{
						while( true ){
					
							String line = lnr.readLine();
					     
						    if ( line == null ) {
						    	
						    	break;
						    }
						    
						    line = line.trim();
						    
						    if ( line.length() > 0 ){
						    	
						    	existing_shared.add( normaliseKey( line ));
						    }
						}
				    }finally{
				     
				    	lnr.close();
				    }	
				}catch( Throwable e ){
					
					logger.log( "Failed to read shared licence list from " + shared_list, e );
				}
			}
			
			return( existing_shared );
		}
		
		/**
		 * Writes the keys CRLF-separated. If the application directory cannot be written, the user
		 * is asked and the file is written through an update installer's move action. Three
		 * recorded failures stop further attempts, and a success resets the count.
		 */
		private void
		writeSharedLicenceKeys(
			final Set<String>		keys )
		{
			async_dispatcher.dispatch( 
				new AERunnable()
				{
					public void
					runSupport()
					{
						File shared_list = FileUtil.getApplicationFile( "licences.dat" );
						
						String keys_for_file = "";
						
						for ( String key: keys ){
							
							keys_for_file += key + "\r\n";
						}
						
						if ( !FileUtil.canReallyWriteToAppDirectory()){
							
							int fails = plugin_interface.getPluginconfig().getPluginIntParameter( "share.write.error.count", 0 );
							
							if ( fails >= 3 ){
								
								logger.log( "Not attempting to write shared licence info due to previous failures" );
								
								return;
							}
							
							try{
								UpdateInstaller	installer = plugin_interface.getUpdateManager().createInstaller();
								
								UIManager ui_manager = StaticUtilities.getUIManager( 120*1000 );
								
								long	res = ui_manager.showMessageBox( "featman.sharewrite.title", "featman.sharewrite.desc", 1L );
								
								// Any result other than 1L discards the installer without writing
								// and without counting a failure.
								if ( res == 1L ){
									
									installer.addResource( "licences", new ByteArrayInputStream( keys_for_file.getBytes( "UTF-8" )));
									
									installer.addMoveAction( "licences", shared_list.getAbsolutePath());
									
									final AESemaphore	sem = new AESemaphore( "licence-write" );
									
									final UpdateException[] error = new UpdateException[1];
									
									installer.installNow( 
										new UpdateInstallerListener()
										{
											public void
											reportProgress(
												String		str )
											{
											}
											
											public void
											complete()
											{
												sem.release();
												
											}
											
											public void
											failed(
												UpdateException	e )
											{
												error[0] = e;
												
												sem.release();
											}
										});
									
									// Blocks this dispatcher thread until the installer reports,
									// so the error check below sees the outcome.
									sem.reserve();
									
									if ( error[0] != null ){
										
										throw( error[0] );
									}
								
									plugin_interface.getPluginconfig().setPluginParameter( "share.write.error.count", 0 );
									
								}else{
								
									installer.destroy();
								}
							}catch( Throwable e ){
								
								logger.log( "Failed to write to " + shared_list + " via update" );
								
								plugin_interface.getPluginconfig().setPluginParameter( "share.write.error.count", fails+1 );
							}
						}else{
							
							if ( !FileUtil.writeStringAsFile( shared_list, keys_for_file )){
							
								logger.log( "Failed to write to " + shared_list );
							}
						}
					}
				});
		}
	}
}
