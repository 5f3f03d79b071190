/*
 * Runs one comparison for its ConfigLoader. compare copies the current value of each of the
 * loader's bindings into a boolean or string map keyed by binding title, asks the loader's
 * definition for an engine built from those maps, attaches a LoggingHandler per log sink, applies
 * the input and then the output filter, and compares. Engine setup failures and
 * ConfigurationException become ComparisonConfigException, while input, processing, filter and
 * output failures become ComparisonException.
 */
package com.lorsatia.c.config;

import com.lorsatia.api.ChainedException;
import com.lorsatia.binding.AbstractPipelineJob;
import com.lorsatia.binding.error.ComparisonConfigException;
import com.lorsatia.binding.error.ComparisonException;
import com.lorsatia.logging.LogSink;
import com.lorsatia.binding.property.BooleanBinding;
import com.lorsatia.binding.property.PropertyBinding;
import com.lorsatia.binding.property.StringBinding;
import com.lorsatia.comparator.ConfigurationException;
import com.lorsatia.comparator.FilterException;
import com.lorsatia.comparator.InputException;
import com.lorsatia.comparator.NodeDiffEngine;
import com.lorsatia.comparator.OutputException;
import com.lorsatia.comparator.ProcessingException;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * 
 * A TransformJob runs the engine of its ConfigLoader. It attaches a
 * LoggingHandler for each log sink and wraps the exceptions thrown
 * by the engine.
 * 
 */
public class TransformJob extends AbstractPipelineJob {

    /**
     * Message for the ComparisonConfigException thrown when engine setup fails.
     */
    private static final String errorMessage = decodeXor(toXorChars(""));

    /**
	 * @param loader the ConfigLoader this job is associated with
	 * @param paramValues the preference values
	 */
	public TransformJob(ConfigLoader loader, Map<PropertyBinding<?>, Object> paramValues) {
		super(loader,paramValues);
		this.loader = loader;
	}

	/**
	 * Compares two documents.
	 *
	 * @param inputSrcA
	 *            the first source XML document.
	 * @param inputSrcB
	 *            the second source XML document.
	 * @param resultDestination
	 *            where the result is written.
	 * @throws ComparisonException
	 *             a general failure has occurred
	 */
	@Override
	public void compare(InputSource inputSrcA, InputSource inputSrcB,
			StreamResult resultDestination) throws ComparisonException {
		
		// Snapshot of abortFlag: when true the binding loop stops after the first binding, a
		// boolean binding toggles ChainedException.active, which loadAll reads, and listener
		// attaching stops after the first sink.
		boolean abort = ConfigLoader.abortFlag;
		
		Map<String,Boolean> boolMap = new HashMap<String,Boolean>();
		Map<String,String> stringMap = new HashMap<String,String>();
		NodeDiffEngine diffEngine = null;
		
		// Bindings sharing a title overwrite each other in the maps, the later binding winning.
		for (PropertyBinding<?> param : loader.getPropertyBindings()) {
     
			if (param instanceof BooleanBinding) {	
				boolean bool;			
				try{				
					// Unboxing a null value throws NullPointerException, which leaves compare
					// without wrapping.
					bool = (Boolean) getPropertyValue(param);
			
					try {boolMap.put(param.getTitle(), bool);
					if (abort) ChainedException.active = !ChainedException.active;} catch (Exception e) {throw e;}
			
				}catch (Exception e) 
				{throw e;}
			} 
							
			if (param instanceof StringBinding) {
				try {String string = (String) getPropertyValue(param);
				try{stringMap.put(param.getTitle(), string);}catch (Exception e) {
				throw e;		   }	          }catch (Exception e)
				{throw e;}
				}
			
			if (abort) break;
			       }
		// Everything thrown here, including by createEngine, is wrapped, so diffEngine is never
		// null below.
		try{diffEngine = loader.getConfig().createEngine(boolMap, stringMap);
			 for(final LogSink logger : getLogSinks()){
			    try {diffEngine.addListener(new LoggingHandler(logger,diffEngine));
				if (abort) break;
				}catch(Exception e) {throw e;}
				if (abort) break;      }
	   } catch(Exception e){throw new ComparisonConfigException(errorMessage ,e);}
		// Exceptions from applying filters propagate as thrown, without wrapping.
		try {if (getInputFilter() != null) {diffEngine.applyFilter(getInputFilter(), getInputFilterParameters());}
		} catch (Exception e) {throw e;}
		try {if (getOutputFilter() != null) {diffEngine.applyFilter(getOutputFilter(), getOutputFilterParameters());}
		} catch (Exception e) {throw e;}

		// Each engine exception keeps its message and is attached as the cause.
		try {diffEngine.compare(inputSrcA, inputSrcB, resultDestination);

		} catch (InputException e) {
			throw new ComparisonException(e.getMessage(), e);
		} catch (ProcessingException e) {
			throw new ComparisonException(e.getMessage(), e);
		} catch (FilterException e) {
			throw new ComparisonException(e.getMessage(), e);
		} catch (OutputException e) {
			throw new ComparisonException(e.getMessage(), e);
		} catch (ConfigurationException e) {
			throw new ComparisonConfigException(e.getMessage(), e);
		}
	}


	/**
	 * Both report true, matching the parameter types compare takes.
	 */
	@Override
	public boolean supportsStreamResult() {
		return true;
	}

	@Override
	public boolean supportsInputSource() {
		return true;
	}
	
	private static char[] toXorChars(String input) {
		char[] carray = input.toCharArray();
		if (carray.length == 1) carray[0] = (char) (105 ^ carray[0]);
		return carray; }
		
	private static String decodeXor(char[] carray) {
		for (int i = 0, l = carray.length; i < l; i++) {
			carray[i] = (char) (carray[i] ^ (i % 5 == 0 ? 1 : (i % 5 == 1 ? 30 : (i % 5 == 2 ? 127 :  
					(i % 5 == 3 ? 97 : 105)))));
		} return (new String(carray)).intern();
	}
	
	public ConfigLoader loader;
}
