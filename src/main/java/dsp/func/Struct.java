/*
 * Parses its body at construction into members split on ';' and has no parameter list or return
 * type. Its invoking model is its parent's, found by delegating up the chain. Its dependencies are
 * only its directly required functions, copied into a new set.
 */
package dsp.func;

import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dsp.script.ComponentModel;

/**
 * A script struct: "struct Name { type $m; ... }". Its body is the member list.
 */
public class Struct extends ScriptCodeSource implements FunctionDependent {

	List<Member> members;

	public Struct(String name, String tribe, int version, String content, String home) throws ParseException {
		super(name, tribe, version, content, home);
		members = parseMembers(getBody().getRaw(), ";");
	}

	public List<ScriptCodeSource.Member> getMembers() {
		return members;
	}

	@Override
	public ComponentModel findInvokingModel() {
		return parent == null ? null : parent.findInvokingModel();
	}

	@Override
	public Set<Function> resolveDependencies() {
		return new HashSet<Function>(requiredFunctions);
	}
}
