package dsp.res;

import dsp.util.Logger;

import java.util.Arrays;
import java.util.Optional;

/**
 * Identity is the int id alone. equals and hashCode ignore name, type and locations, so two
 * resources with equal ids compare equal.
 */
public class Resource {

	public enum ResourceType {
		String(0), 
		Audio(1), 
		RawFile(2);
		
	    private final int value;
		private ResourceType(int v){
			value=v;
		}
		/**
		 * Matches on the numeric value, not the name, and gives an empty Optional for an unknown
		 * value.
		 */
		public static Optional<ResourceType> valueOf(int id) {
		    return Arrays.stream(ResourceType.values()).filter(t -> t.value == id).findFirst();
		}
	}
	
	String name;
	int id;
	ResourceType type;
	/**
	 * The location of the resource as seen in the DSP design environment
	 * It will either be: <br/>
	 * <ul>
	 * <li>class:classLoderName:resourcePath (referring to a Java class loader path. Similar to how java resource paths are written in systems like Maven</li>
	 * <li>a relative path to a file that the user can edit. This is a file relative to the current working directory that is at present the DSP design in a development GUI (usually but not necessarily the root folder for DSP templates, pickers, models or libraries)</li>
	 * </ul>
	 */
	String designLocation;
	/**
	 * The location of the resources as seen in the runtime.
	 */
	String runtimeVersion;
	/**
	 * The location of the resource, relative to the export target folder.
	 */ 
	String exportLocation;
	
	boolean designEditable=true;
	
	/**
	 * -1 means the size is not known yet.
	 */
	int runtimeSize=-1;
	
	public Resource(ResourceType type, String name, String designLocation) {
		this(type, name, designLocation, null);
	}
	
	public Resource(String type, String name, String designLocation, String runtimeVersion) {
		// type must be exactly "String", "Audio" or "RawFile". Any other string makes Enum.valueOf
		// throw IllegalArgumentException.
		this(ResourceType.valueOf(type), name, designLocation, runtimeVersion);
	}
	
	public Resource(ResourceType type, String name, String designLocation, String runtimeVersion) {
		// The id defaults to name.hashCode(), so name must not be null here.
		this(type, name, designLocation, runtimeVersion, name.hashCode());
	}
	
	public Resource(ResourceType type, String name, String designLocation, String runtimeVersion, int id) {
		this.type = type;
		this.name = name;
		this.designLocation = designLocation;
		this.runtimeVersion = runtimeVersion;
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
		// The id follows the name, so renaming changes equals and hashCode. Remove a resource from
		// any HashSet or HashMap key before renaming it, and add it back afterwards.
		this.id=name.hashCode();
	}
	public ResourceType getType() {
		return type;
	}
	public void setType(ResourceType type) {
		this.type = type;
	}
	public String getDesignLocation() {
		return designLocation;
	}
	public void setDesignLocation(String designLocation) {
		this.designLocation = designLocation;
	}
	public String getRuntimeVersion() {
		return runtimeVersion;
	}
	public void setRuntimeVersion(String runtimeVersion) {
		this.runtimeVersion = runtimeVersion;
	}
	public int getID() {
		return id;
	}
	/**
	 * @return true if o refers to a Resource with the same id
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o instanceof Resource) {
			return ((Resource)o).id == id;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return id;
	}

	public int getRuntimeSize() {
		// Computes the size only while it is -1. If ResourceManager fails, the error is logged and
		// -1 is returned. A class resource also yields -1, so later calls try again.
		if (runtimeSize==-1) {
			try {
				runtimeSize = ResourceManager.getResourceSize(ResourceContext.ExecutionStage.Run, this);
			} catch (ResourceException e) {
				Logger.logSevere(e, "Resource runtime size is -1 when requested, and resource manager couldn't determine size");
			}	
		}
		return runtimeSize;
	}

	public void setRuntimeSize(int runtimeSize) {
		this.runtimeSize = runtimeSize;
	}

	/**
	 * @return the location of resource relative the the
	 * 	export target folder
	 */
	public String getExportLocation() {
		return exportLocation;
	}

	/**
	 * Set the location of resource relative the the
	 * 	export target folder
	 */
	public void setExportLocation(String exportLocation) {
		this.exportLocation = exportLocation;
	}

	public void setId(int id) {
		// A later setName replaces this id with the name's hash.
		this.id = id;
	}
	
	/**
	 * 
	 * @return true if we can expect a UI widget to allow editing of this resource 
	 * 		(for things like location, data, name, etc).
	 */
	public boolean isDesignEditable() {
		return designEditable;
	}

	public void setDesignEditable(boolean designEditable) {
		this.designEditable = designEditable;
	}

}
