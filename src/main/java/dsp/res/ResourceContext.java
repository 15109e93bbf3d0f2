package dsp.res;

import dsp.DspContext;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Used to represent details of a resources target. I.e. runtime (if it's my runtime, Android
 * runtime ,etc).
 * This provides functionality to transform the native resource file into a format usable by the
 * specified target. E.g. convert .wav into a raw array.
 */
public interface ResourceContext {

	/**
	 * Each stage has its own target folder, which resolve and transform use.
	 */
	public enum ExecutionStage { Design, Run, Export, Test }


	/**
	 * @return the supported stages by this resource context
	 */
	EnumSet<ExecutionStage> getSupportedStages();
	
	/**
	 * @return true if this resource context supports the requested stage
	 */
	boolean supportsStage(ExecutionStage stage);
	
	/**
	 * @return the currently executing stage
	 */
	ExecutionStage currentStage();
	
	/**
	 * Search path used to find assets when transforming into a target, for example 
	 * when transforming wav into a .float or .android, or just looking for files to run. 
	 * @param path
	 */
	public void addSearchPath(String path);
	
	/**
	 * Removes every added path. ResourceContextBase puts its target folders back on the next file
	 * lookup.
	 */
	public void clearSearchPath();
	
	/**
	 * 
	 * @param exportType
	 * @return true of exportType is supported 
	 */
	boolean supportsExport(String exportType);
	
	/**
	 * The overloads of transform that take no stage use the stage set here.
	 */
	void setCurrentStage(ExecutionStage stage);
	
	/**
	 * In ResourceContextBase this folder receives the files resolved for Run. The Export location
	 * is also derived from it.
	 */
	void setRuntimeTarget(String runtimeTarget);
	
	/**
	 * In ResourceContextBase this folder only becomes a search path. Export locations are bare
	 * file names.
	 */
	void setExportTarget(String exportTarget);
	
	void setTestTarget(String testTarget);
	
	/**
	 * Identifies the correct location for the resource for the stage's uses. 
	 * @param stage The stage we're in now
	 * @param resource Resource to resolve
	 * @return Depending on the stage, the resource will live in the design, build or runtime dir. This String
	 * provides the platform specific resolved resource. For example, in a desktop runtime this will be a resource 
	 * on disk. For a Java Android runtime it will be a String id medaning getResources().getIdentifier(targetName,"raw", getPackageName());
	 */
	String resolve(ExecutionStage stage, Resource resource) throws ResourceException;
	
	
	/**
	 * Transform the resource into something used at that stage. <br>
	 * 	Stage is "Run" or "Export" implies: Generate the value requested by engine.<br>
	 * 	Stage is "Design" implies: Decode the sound file so it can be used in designer.<br>
	 * For example, in an Android runtime this will compile the code snippet so it's usable by the JVM 
	 * @param stage
	 * @param resource
	 */
	void transform(ExecutionStage stage, Resource resource) throws ResourceException, IOException;
	
	/**
	 * 
	 * @param resource
	 * @param dspCtx Used to find the target sampleRate. I.e. if we're transforming audio into a .float target.
	 * @throws ResourceException
	 * @throws IOException
	 */
	void transform(Resource resource, DspContext dspCtx) throws ResourceException, IOException;
	
	/**
	 * 
	 * @param stage
	 * @param resource
	 * @param dspCtx Used to find the target sampleRate. I.e. if we're transforming audio into a .float target.
	 * @throws ResourceException
	 * @throws IOException
	 */
	void transform(ExecutionStage stage, Resource resource, DspContext dspCtx) throws ResourceException, IOException;

	/**
	 * Transform the resource into something used at the current phase. <br>
	 * 	Stage is "Run" implies: Generate the value requested by engine.<br>
	 * 	Stage is "Design" implies: Decode the sound file so it can be used in designer.<br>
	 * For example, in an Android runtime this will compile the code snippet so it's usable by the JVM

	 * @param resource
	 */
	void transform(Resource resource) throws ResourceException, IOException;

}
