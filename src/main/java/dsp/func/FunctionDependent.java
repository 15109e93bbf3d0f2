/*
 * Combines StructDependent's struct requirements with required functions, a parent link and the
 * lookups built on them. Function and Struct both implement it.
 */
package dsp.func;

import java.util.Set;

import dsp.script.ComponentModel;

/**
 * Something whose code calls functions. Dependents form a chain through their parents up to the
 * component model that invokes them.
 */
public interface FunctionDependent extends StructDependent {

	Set<Function> getRequiredFunctions();

	FunctionDependent getParent();

	ComponentModel findInvokingModel();

	/**
	 * @return the required functions and everything they require in turn
	 */
	Set<Function> resolveDependencies();
}
