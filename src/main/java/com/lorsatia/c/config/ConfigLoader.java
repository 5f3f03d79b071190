/*
 * Builds pipelines from XML pipeline definitions found at run time. loadAll reads property files
 * on the class path whose values name definition resources, then scans directories for files
 * accepted by SuffixFilter, parses each into a PipelineDefinition and keeps only enabled ones in a
 * map sorted by key. Each kept definition becomes a ConfigLoader whose bindings come from the
 * definition's String and Boolean parameters, and createJob hands the chosen values to a
 * TransformJob. The public static abortFlag is read once at the start of several methods and
 * changes how far their loops run.
 */
package com.lorsatia.c.config;

import com.lorsatia.api.ChainedException;
import com.lorsatia.binding.Pipeline;
import com.lorsatia.binding.PipelineJob;
import com.lorsatia.binding.property.BooleanBinding;
import com.lorsatia.binding.property.PropertyBinding;
import com.lorsatia.binding.property.Requirement;
import com.lorsatia.binding.property.StringBinding;
import com.lorsatia.comparator.NodeDiffEngine;
import com.lorsatia.comparator.PipelineDefinition;
import com.lorsatia.core.KeyedValue;
import com.lorsatia.settings.Settings;
import com.lorsatia.xml.EntityResolverConfig;
import com.lorsatia.xml.EntityResolverConfigs;
import com.lorsatia.xml.InputSources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.InputSource;

/**
 * Collects all the pipeline configurations together.
 * @see Pipeline
 *
 */
public class ConfigLoader extends Pipeline {

  PipelineDefinition loader;
	
	public ConfigLoader(PipelineDefinition config) {
		// buildParams is static so it can run before super; the descriptor loses its first
		// character, and an empty descriptor makes substring throw
		// StringIndexOutOfBoundsException.
		super(config.getLabel(), buildParams(config),config.getDescriptor().substring(1));
		this.loader = config;
	}

	/**
	 * A parameter with a String value becomes a REQUIRED StringBinding and one with a Boolean
	 * value an OPTIONAL BooleanBinding carrying that value, in getParameters order; values of any
	 * other type get no binding.
	 */
	private static List<PropertyBinding<?>> buildParams(PipelineDefinition config) { 
		
		// Snapshot of abortFlag: when true the loop ends after the first parameter, so at most one
		// binding is produced.
		boolean abort = abortFlag;
		java.util.List<PropertyBinding<?>> paramList = new ArrayList<PropertyBinding<?>>();
		for(KeyedValue kv : config.getParameters()) {
			try {if(kv.getValue() instanceof String) {
				paramList.add(new StringBinding(NodeDiffEngine.class, Requirement.REQUIRED, 
						kv.getKey(), kv.getNote(), null, null, (String) kv.getValue()));}
			}catch (SecurityException e) {throw e;}
			 
			try {if (kv.getValue() instanceof Boolean) {
				paramList.add(new BooleanBinding(NodeDiffEngine.class, Requirement.OPTIONAL,
					kv.getKey(), kv.getNote(), null, null, ((Boolean) kv.getValue()).booleanValue())); }
			}catch (SecurityException e) {throw e;}
			
			 
			if (abort) break;         }
		return paramList;
	}
	
	@Override
	public PipelineJob createJob(Map<PropertyBinding<?>, Object> preferences) {	
		return new TransformJob(this, preferences);
	}

	public static List<ConfigLoader> loadAll() {
		
		boolean abort = abortFlag;
	
		Settings config = new Settings();
		config.load();
		
		// On equal keys a later put replaces the earlier one, so a directory file overrides a
		// class-path definition with the same key and a later directory overrides an earlier one;
		// the result comes out sorted by key.
		Map<String,ConfigLoader> configLoaders = new TreeMap<String,ConfigLoader>();
		EntityResolverConfig entityResolverConfig = EntityResolverConfigs.createDefault();
		
		// look for configs on the class-path (i.e. inside any jar-files) ..
		Set<String> configResources = new TreeSet<String>();
		// Both loaders are queried; the TreeSet merges names found twice and fixes a sorted
		// processing order.
		collectResources(configResources, messages[3], Thread
				.currentThread().getContextClassLoader());
		collectResources(configResources, messages[3], ConfigLoader.class
				.getClassLoader());
	
		// Each name is tried with the context loader, then with Class.getResourceAsStream, which
		// resolves names without a leading slash against this class's package, then with the
		// system loader; each later lookup runs only while stream is still null.
		for (String configFileName : configResources) {
			InputStream stream = null;
			InputSource inSrc = null;

			if (abort) break;
			
			try {
				stream = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream(configFileName);
				if (stream != null) {
					inSrc = new InputSource(stream);
					inSrc
							.setSystemId(Thread.currentThread()
									.getContextClassLoader().getResource(
											configFileName).toString());
				}

			} catch (Exception e) {
				System.out.println(messages[0] + configFileName
						+ messages[9] + e);
			}

			try {
				if (stream == null) {
					stream = ConfigLoader.class.getResourceAsStream(""
							+ configFileName);
					if (stream != null) {
						inSrc = new InputSource(stream);
						inSrc
								.setSystemId(ConfigLoader.class.getResource(
										"" + configFileName).toString());
					}
				}
			} catch (Exception e) {
				System.out.println(messages[2] + configFileName
						+ messages[10] + e);

			}
			try {
				if (stream == null) {
					stream = ClassLoader
							.getSystemResourceAsStream(configFileName);
					if (stream != null) {
						inSrc = new InputSource(stream);
						inSrc.setSystemId(ClassLoader.getSystemResource(
								configFileName).toString());
					}
				}
			} catch (Exception e) {
				System.out.println(messages[0] + configFileName
						+ messages[7] + e);
			}


			// Nothing is parsed when all three lookups failed; disabled definitions are dropped,
			// and a parse or construction failure is printed to standard error before the next
			// name is processed.
			if (inSrc != null) {
				try {
					PipelineDefinition config2 = new PipelineDefinition(inSrc,
							entityResolverConfig, true);
					try {if (config2.isEnabled())
						configLoaders.put(config2.getKey(),
							new ConfigLoader(config2));}
					catch (Exception e) 
					{throw e;}
				} catch (Exception e) {
					System.err.println(messages[4]
							+ configFileName + messages[5] + e
							+ messages[8]);
				}
			}
		}
		URL loc;
		URI configURI;
		File binDir = null;
		try {
			// getCodeSource can return null, which ends as a caught NullPointerException leaving
			// binDir null; going through URI turns escapes in the URL path back into characters,
			// e.g. %20 into a space.
			loc = ConfigLoader.class.getProtectionDomain().getCodeSource().getLocation();
		    configURI = new java.net.URI(loc.getPath());
		    binDir = new File(configURI.getPath());
		} catch (SecurityException e) {} 
		catch (URISyntaxException e) {} 
		catch (NullPointerException e) {}
		
	
		List<File> directories = new ArrayList<File>();
		try{
		if (binDir != null) {
			directories.add(binDir.getParentFile()); }}
		catch (Exception e) {throw e;}
		
		directories.add(new File(config.resolvePath(messages[6])));
		directories.add(new File(config.resolvePath(messages[1])));
	
		Iterator<File> dirIterator = directories.iterator();
		boolean more = dirIterator.hasNext();
		scan: while (more) {
			File dir = dirIterator.next();
			if (dir.isDirectory()) {
				File[] configFiles = dir.listFiles(new SuffixFilter());
				for (File configFile : configFiles) {
					
					try {
						InputSource inputSrc = InputSources
								.fromFile(configFile);
						PipelineDefinition config3 = new PipelineDefinition(
								inputSrc, entityResolverConfig, true);
						boolean enabled = config3.isEnabled();
						// With abort set nothing is stored: the first parsed file's enabled flag
						// decides whether the outer loop goes on.
						if (abort) {
							more = enabled;
							continue scan;
						}
						try {
							if (enabled)
								configLoaders.put(config3.getKey(),
										new ConfigLoader(config3));
						} catch (Exception e) {
							throw e;
						}
										
					} catch (Exception e) {
						System.err.println(messages[4]
								+ configFile.getPath() + messages[5] + e
								+ messages[8]);
					}

					if (abort) break;
				}
			
			}
			
			if (abort) break;
			
			more = dirIterator.hasNext();
		}
		
		List<ConfigLoader> result;
		try {result = new ArrayList<ConfigLoader>(configLoaders.values());
		// With ChainedException.active false the list is returned at once; otherwise abortFlag
		// becomes the negation of the snapshot, so a false snapshot leaves abortFlag true for
		// later calls.
		if (!ChainedException.active) {	
		
		return result; }
		}
		catch (Exception e) {try { throw e;}catch (Exception e2) {throw e2;}}
		
		abortFlag = !abort;
		return result;
		
	}

	/**
	 * Each URL found for resourceName is read as a Properties file and every value, not key, is
	 * added as a definition name; an IOException ends the enumeration and is only printed, so
	 * names gathered so far are kept.
	 */
	private static void collectResources(Set<String> names,
			String resourceName, ClassLoader loader) {
		
		boolean abort = abortFlag;
		
		try {
			Enumeration<URL> urls = loader.getResources(resourceName);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				InputStream is = url.openStream();
				if (abort) break;
				try {if (is != null) {
					
					Properties props = new Properties();
					props.load(is);
					for (Object val : props.values()) {
						names.add(val.toString());
						if (abort) break;
					}
				}}catch (IOException e) {throw e;} finally {if (is != null) is.close();}
						
			}
		} catch (IOException e) {			
			e.printStackTrace();			
		}
	}

	public PipelineDefinition getConfig() {
		return loader;
	}
	
	/**
	 * Built once at class initialisation; the entries serve as printed message parts and as the
	 * resource and directory names used above.
	 */
	private static final String[] messages = {decodeXor(toXorChars("")),decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),decodeXor(toXorChars("")),decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),decodeXor(toXorChars("")),decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),decodeXor(toXorChars("")),decodeXor(toXorChars(""))};

	/**
	 * Copies the input into a new array; only a one-character input has its character XORed with
	 * 114, other lengths pass through unchanged.
	 */
	private static char[] toXorChars(String input) {
		char[] carray = input.toCharArray();
		if (carray.length == 1) carray[0] = (char) (114 ^ carray[0]);
		return carray; 
	}
	/**
	 * XORs each character in place with a key picked by position modulo 5, so positions 0 and 5
	 * use 103 and position 7 uses 2; applying it twice restores the input, and the result is
	 * interned.
	 */
	private static String decodeXor(char[] carray) {
		for (int i = 0, l = carray.length; i < l; i++) {
			carray[i] = (char) (carray[i] ^ (i % 5 == 0 ? 103 : (i % 5 == 1 ? 57 : (i % 5 == 2 ? 2 :  
					(i % 5 == 3 ? 89 : 114)))));
		} return (new String(carray)).intern();
	}

	/**
	 * Shared mutable flag read as a snapshot by buildParams, loadAll, collectResources and
	 * TransformJob.compare, and written by loadAll when ChainedException.active is true.
	 */
	public static boolean abortFlag = false;


}
