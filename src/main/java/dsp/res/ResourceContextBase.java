/*
 * Works out where a resource lives for each execution stage and builds its runtime copy from its
 * design source. resolve picks the target folder for the stage and hands it to computeLocation.
 * computeLocation returns a string resource's own text, maps a class-loader audio path to a file
 * under the target, and maps a file found on disk or in the search paths to a file of the same
 * name in the target. transform first stores the Run location as the resource's runtime version.
 * Except for Export, it then copies or converts the source into that file and records the file's
 * size.
 */
package dsp.res;

import dsp.DspContext;
import dsp.runtime.buffer;
import dsp.util.Logger;
import dsp.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class ResourceContextBase implements ResourceContext {

	/**
	 * One folder per stage. new File(String) throws NullPointerException on null, so set the
	 * matching target before resolving a file-based resource.
	 */
	String designTarget;
	String runtimeTarget;
	String exportTarget;
	String testTarget;
	
	/**
	 * Stays null until setCurrentStage is called. Only the overloads that take no stage argument
	 * read it.
	 */
	ExecutionStage currentStage;
	
	public ExecutionStage getCurrentStage() {
		return currentStage;
	}

	/**
	 * Every stage is supported until setSupportedStages narrows the set.
	 */
	EnumSet<ExecutionStage> supportedStages = EnumSet.allOf(ExecutionStage.class);

	protected Set<String> supportedExports = new HashSet<String>();
	
	protected ResourceContextBase() {
		
	}

	@Override
	public String resolve(ExecutionStage stage, Resource resource) throws ResourceException {
		if (resource == null) return null;
		String computed=null;
		switch(stage) {
			case Design: 
				return computeLocation(resource, designTarget);
			case Export:
				// The export location is worked out once, from the runtime file's name, and cached
				// on the resource. For example, a runtime path of out/gm.raw gives "gm.raw". Later
				// calls return the cached value even if runtimeTarget changes.
				if (resource.getExportLocation() == null) {
					String runtime = computeLocation(resource, runtimeTarget);
					if (runtime == null) return null;
					File f = new File(runtime);
					resource.setExportLocation(f.getName());
				}
				
				return resource.getExportLocation(); 
			case Run:
				// Overwrites the resource's runtime version, with null if the file could not be
				// found.
				computed = computeLocation(resource, runtimeTarget);
				resource.setRuntimeVersion(computed);
				return computed;
			case Test: 
				return computeLocation(resource, testTarget);
			default: throw new ResourceException("Unknown stage: "+stage);
		}
	}

	private String computeLocation(Resource resource, String target) {
		String suffix="";
		switch(resource.getType()) {
			// The design location of a string resource holds the text itself, so it is returned
			// whatever the target.
			case String: 
				resource.setRuntimeVersion(resource.getDesignLocation());
				return resource.getRuntimeVersion(); 
			// Audio targets hold converted raw audio, so ".raw" is appended to the target file
			// name.
			case Audio: suffix=".raw"; break;
			default:
				break;
		}
		if (resource.getDesignLocation().startsWith("class:")) {
			if (resource.getType()==Resource.ResourceType.Audio) {
				//class:someLib:gm.raw => gm.raw
				String[] res = resource.getDesignLocation().split(":");
				File tgtFolder = new File(target);
				File targetFile = new File(tgtFolder, res[2]+suffix);
				resource.setRuntimeVersion(targetFile.getAbsolutePath().replace('\\', '/'));
				return resource.getRuntimeVersion();
			} else { 
				resource.setRuntimeVersion(resource.getDesignLocation());
			}
			return resource.getDesignLocation();
		} 
		
		ensureTargetsInSearchPath();
		// Lookup order is the path as given, then the path plus ".raw", then the search paths for
		// each of those two names.
		File f= new File(resource.getDesignLocation());
		if (!f.exists()) {
			f= new File(resource.getDesignLocation()+".raw");
		}
		if (!f.exists()) {
			f = Util.getResourceFile(searchPaths, resource.getDesignLocation());
		}
		if (f==null || !f.exists()) {
			f = Util.getResourceFile(searchPaths, resource.getDesignLocation()+".raw");
		}
		if (f != null && f.exists()) {
			// Avoids a doubled suffix: a found audio file named gm.raw stays gm.raw rather than
			// becoming gm.raw.raw.
			if (f.getName().endsWith(".raw") && suffix.equals(".raw")) suffix="";
			File tgtFolder = new File(target);
			File targetFile = new File(tgtFolder, f.getName()+suffix);
			return targetFile.getAbsolutePath().replace('\\', '/');
		} 
		Logger.logToGui("Resource file not found: "+resource.getDesignLocation()); 
		
		// A missing file is logged to the GUI and gives null rather than an exception.
		return null;
	}
	
	/**
	 * 
	 * @param stage
	 * @param resource
	 * @throws ResourceException
	 * @throws IOException
	 */
	@Override
	public void transform(ExecutionStage stage, Resource resource) throws ResourceException, IOException {
		transform(stage, resource, null);
	}
	@Override
	public void transform(Resource resource, DspContext dspCtx) throws ResourceException, IOException {
		transform(currentStage, resource, dspCtx);
	}
	
	/**
	 * 
	 * @param stage
	 * @param resource
	 * @param dspCtx Used to find the target sampleRate. I.e. if we're transforming audio into a .float target.
	 * @throws ResourceException
	 * @throws IOException
	 */
	@Override
	public void transform(ExecutionStage stage, Resource resource, DspContext dspCtx) throws ResourceException, IOException {
		
		// Always resolves the Run location, whatever the stage, because the runtime file is where
		// the transformed output goes.
		resource.setRuntimeVersion(resolve(ExecutionStage.Run, resource));

		//Export just means target the correct assets, they will then be transformed into the actual export
		if (stage == ExecutionStage.Export) return;
		
		// Stays -1 without a context. readResourceSourceAudio treats any rate below 1 as "keep the
		// source rate".
		int targetSampleRate=-1;
		if (dspCtx != null) {
			targetSampleRate = (int)dspCtx.getSampleRate();
		}
		
		if (resource.getType()==Resource.ResourceType.String) {
			// A string's runtime size is its text length, since no file is written for it.
			resource.setRuntimeSize(resource.getDesignLocation().length());
			return;
		} else if (resource.getType()==Resource.ResourceType.RawFile) {
			File src = new File(resource.getDesignLocation());
			if (!src.exists()) src = new File(resource.getDesignLocation()+".raw");
			if (!src.exists()) src = Util.getResourceFile(searchPaths, resource.getDesignLocation());
			if (src == null || !src.exists()) src = Util.getResourceFile(searchPaths, resource.getDesignLocation()+".raw");
			// Uses the same lookup order as computeLocation. If nothing is found, it copies from
			// the design location as written.
			Util.copyFile(src != null ? src.getPath() : resource.getDesignLocation(), resource.getRuntimeVersion());  //Copy contents of file to runtime variant
		} else if (resource.getType()==Resource.ResourceType.Audio) {
			buffer buff = null;
			// A design file that is already raw is read as is. Any other audio is decoded and
			// resampled by readResourceSourceAudio.
			if (resource.getDesignLocation().endsWith(".raw")) {
				try {
					buff = ResourceManager.getResourceAudio(resource.getDesignLocation());
				} catch (Exception e) {
					throw new IOException("Error reading resource file: "+ resource.getDesignLocation(), e);
				}
			} else {
			
				buff = ResourceManager.readResourceSourceAudio(resource, targetSampleRate);
			}
			if (buff != null) {
				File newF = new File(resource.getRuntimeVersion());
				// Rewrites only when the file is missing or its length differs from the buffer's
				// byte length, so unchanged output is not re-encoded.
				if (!newF.exists() || newF.length() != buff.getLenInBytes()) {
					ResourceManager.writeResourceTarget(buff, newF);
				}
			}
		}
		
		// File.length gives 0 for a missing file, so an unresolved runtime version ends up with
		// size 0.
		resource.setRuntimeSize((int)new File(resource.getRuntimeVersion()).length());
	
	}
	
	@Override
	public void setCurrentStage(ExecutionStage stage) {
		this.currentStage=stage;
	}
	
	public void addSupportedExport(String export) {
		this.supportedExports.add(export);
	}

	@Override
	public EnumSet<ExecutionStage> getSupportedStages() {
		return supportedStages;
	}

	public void setSupportedStages(EnumSet<ExecutionStage> supportedStages) {
		this.supportedStages = supportedStages;
	}

	@Override
	public boolean supportsStage(ExecutionStage stage) {
		return this.supportedStages.contains(stage);
	}

	@Override
	public ExecutionStage currentStage() {
		return this.currentStage;
	}

	/**
	 * 
	 * @param exportType
	 * @return true of exportType is supported 
	 */
	@Override
	public boolean supportsExport(String exportType) {
		return supportedExports.contains(exportType);
	}

	
	/**
	 * @return the designTarget
	 */
	public String getDesignTarget() {
		return designTarget;
	}

	/**
	 * @param designTarget the designTarget to set
	 */
	public void setDesignTarget(String designTarget) {
		this.designTarget = designTarget;
	}

	/**
	 * @return the runtimeTarget
	 */
	public String getRuntimeTarget() {
		return runtimeTarget;
	}

	/**
	 * @param runtimeTarget the runtimeTarget to set
	 */
	@Override
	public void setRuntimeTarget(String runtimeTarget) {
		this.runtimeTarget = runtimeTarget;
	}

	/**
	 * @return the exportTarget
	 */
	public String getExportTarget() {
		return exportTarget;
	}

	/**
	 * @param exportTarget the exportTarget to set
	 */
	@Override
	public void setExportTarget(String exportTarget) {
		this.exportTarget = exportTarget;
	}

	/**
	 * @return the testTarget
	 */
	public String getTestTarget() {
		return testTarget;
	}

	/**
	 * @param testTarget the testTarget to set
	 */
	@Override
	public void setTestTarget(String testTarget) {
		this.testTarget = testTarget;
	}

	public Set<String> getSupportedExports() {
		return supportedExports;
	}

	@Override
	public void transform(Resource res) throws ResourceException, IOException {
		transform(this.currentStage, res);
	}

	/**
	 * Being a set, it ignores duplicate paths. clearSearchPath also removes the targets, but the
	 * next file lookup adds them back.
	 */
	Set<String> searchPaths = new HashSet<String>();
	@Override
	public void addSearchPath(String path) {
		searchPaths.add(path);
	}

	@Override
	public void clearSearchPath() {
		searchPaths.clear();
	}
	
	/**
	 * Called only on the file lookup path of computeLocation, so it uses the targets as they are
	 * at lookup time.
	 */
	private void ensureTargetsInSearchPath() {
		if (designTarget != null) searchPaths.add(designTarget);
		if (runtimeTarget != null) searchPaths.add(runtimeTarget);
		if (exportTarget != null) searchPaths.add(exportTarget);
		if (testTarget != null) searchPaths.add(testTarget);
	}

}
