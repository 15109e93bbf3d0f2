/*
 * Gives the set of structs a piece of code needs; FunctionDependent extends it.
 */
package dsp.func;

import java.util.Set;

/**
 * Something whose code refers to structs.
 */
public interface StructDependent {

	Set<Struct> getRequiredStructs();
}
