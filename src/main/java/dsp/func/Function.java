/*
 * Parses a function's declaration into a return type and parameters at construction and answers
 * dependency questions for code generation. Those questions are which structs its code names,
 * which component model invokes it through the parent chain, and which functions it needs
 * transitively. The required sets live in the base class. This class reads them, and adds to the
 * struct set only in its one-time scan.
 */
package dsp.func;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dsp.script.ComponentModel;

/**
 * A script function: "rettype #name ( type $p , ... ) { body }". The functions and structs it
 * requires are filled in as its code is translated.
 */
public class Function extends ScriptCodeSource implements FunctionDependent {

	/**
	 * A parameter or the return value of a function.
	 */
	public static class Param extends Member {
		public Param(String type, String name) {
			super(type, name);
		}
	}

	Param returns;
	List<Param> params = new ArrayList<Param>();
	boolean structsScanned = false;

	public Function(String name, String tribe, int version, String content, String home) throws ParseException {
		super(name, tribe, version, content, home);
		// Comments are removed first so that parentheses or '#' inside them do not mislead the
		// searches below.
		String decl = stripComments(getDeclaration().getRaw());
		// The first '(' and the last ')' bound the parameter list, e.g. "float #mix(float $a,
		// float $b)" gives "float $a, float $b".
		int open = decl.indexOf('(');
		int close = decl.lastIndexOf(')');
		if (open == -1 || close < open) throw new ParseException("Function " + tribe + ":" + name + " has no parameter list", 0);
		String head = decl.substring(0, open).trim();
		// The last '#' before '(' marks the name, and the text before it is the return type, e.g.
		// "float #mix" gives "float".
		int hash = head.lastIndexOf('#');
		if (hash == -1) throw new ParseException("Function " + tribe + ":" + name + " has no #name", 0);
		// The return Param takes the name passed in, not the text after '#'.
		returns = new Param(cleanType(head.substring(0, hash)), name);
		for (Member m : parseMembers(decl.substring(open + 1, close), ",")) {
			params.add(new Param(m.getType(), m.getName()));
		}
	}

	public Param getReturns() {
		return returns;
	}

	public List<Function.Param> getParams() {
		return params;
	}

	/**
	 * The structs named in the code (struct names of its own tribe written bare, or "#tribe:Name")
	 * are looked up on the first call; translation adds more.
	 */
	@Override
	public Set<Struct> getRequiredStructs() {
		// The scan runs only once; later calls return the set as it stands, including anything
		// added since.
		if (!structsScanned) {
			structsScanned = true;
			String code = stripComments(getContent());
			Set<String> words = new HashSet<String>();
			Matcher m = Pattern.compile("#(\\w+):(\\w+)").matcher(code);
			while (m.find()) words.add(m.group(1) + ":" + m.group(2));
			// '$' variables and '#' references, with their dots and colons, are blanked first so
			// their parts are not taken as struct names. Each remaining identifier is then tried
			// as a struct of this function's own tribe.
			m = Pattern.compile("[A-Za-z_]\\w*").matcher(code.replaceAll("[$#][\\w:.]*", " "));
			while (m.find()) words.add(getTribe() + ":" + m.group());
			for (String w : words) {
				try {
					// Keywords, types and other words name no struct and find nothing, so they are
					// skipped.
					Struct st = FunctionManager.getStruct(w);
					if (st != null) requiredStructs.add(st);
				} catch (Exception e) {
					// a word that names no struct
				}
			}
		}
		return requiredStructs;
	}

	@Override
	public ComponentModel findInvokingModel() {
		// The seen set ends the walk on a parent cycle and returns null instead of looping.
		Set<FunctionDependent> seen = new HashSet<FunctionDependent>();
		FunctionDependent p = parent;
		while (p != null && seen.add(p)) {
			if (p instanceof ComponentModel) return (ComponentModel) p;
			p = p.getParent();
		}
		return null;
	}

	@Override
	public Set<Function> resolveDependencies() {
		Set<Function> result = new HashSet<Function>();
		// collect walks requiredFunctions depth first, and a false result.add stops it revisiting,
		// so shared and cyclic dependencies are visited once. This function is removed in case a
		// cycle led back to it.
		collect(this, result);
		result.remove(this);
		return result;
	}

	private static void collect(Function f, Set<Function> result) {
		for (Function d : f.requiredFunctions) {
			if (result.add(d)) collect(d, result);
		}
	}
}
