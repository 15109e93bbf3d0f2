/*
 * Holds a source's identity (tribe, name, version), raw text and home, and splits the text into
 * declaration and body Scripts at construction. Static helpers parse declaration lists into
 * Members for the subclasses. equals, hashCode and toString all use the identity alone, so two
 * loads of the same item count as equal in the required sets.
 */
package dsp.func;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dsp.script.Script;

/**
 * Common base of functions and structs: a named piece of script code in a tribe, at a version.
 * The code is split into a declaration (the text before the first '{') and a body (the text
 * inside the outer braces). It also keeps the functions and structs its code requires, and its
 * parent dependent.
 */
public abstract class ScriptCodeSource {

	/**
	 * A typed name in a declaration: a struct member or a function parameter. The type is kept
	 * without the '#' and tribe markers and without blanks ("float []" gives "float[]"), the name
	 * without '$'.
	 */
	public static class Member {
		String type;
		String name;

		public Member(String type, String name) {
			this.type = type;
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}
	}

	String name;
	String tribe;
	int version;
	String content;
	String home;
	Script declaration;
	Script body;
	/**
	 * The getters return these sets themselves, so callers add to them directly.
	 */
	Set<Function> requiredFunctions = new HashSet<Function>();
	Set<Struct> requiredStructs = new HashSet<Struct>();
	/**
	 * Null until setParent is called; findInvokingModel walks up from here.
	 */
	FunctionDependent parent;

	protected ScriptCodeSource(String name, String tribe, int version, String content, String home) throws ParseException {
		this.name = name;
		this.tribe = tribe;
		this.version = version;
		this.content = content;
		this.home = home;
		// The first '{' and the last '}' bound the body, so nested braces stay inside it, e.g.
		// "struct P { float $x; }" gives the declaration "struct P" and the body " float $x; ".
		int open = content.indexOf('{');
		int close = content.lastIndexOf('}');
		if (open == -1 || close < open) throw new ParseException("Missing braces in " + tribe + ":" + name, 0);
		declaration = new Script(tribe + "." + name + ".declaration", content.substring(0, open).trim());
		body = new Script(tribe + "." + name + ".body", content.substring(open + 1, close));
	}

	public String getName() {
		return name;
	}

	public String getTribe() {
		return tribe;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * @return the full source as defined
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return where the code was defined: "private" for code of one component, else the library
	 */
	public String getHome() {
		return home;
	}

	public Script getDeclaration() {
		return declaration;
	}

	public Script getBody() {
		return body;
	}

	public Set<Function> getRequiredFunctions() {
		return requiredFunctions;
	}

	public Set<Struct> getRequiredStructs() {
		return requiredStructs;
	}

	public void setParent(FunctionDependent parent) {
		this.parent = parent;
	}

	public FunctionDependent getParent() {
		return parent;
	}

	/**
	 * Reads "type $name" from one item of a declaration list, or null for an empty item.
	 */
	static Member parseMember(String item) {
		item = item.trim();
		if (item.length() == 0) return null;
		// The name is the run of letters, digits, '_' and '$' at the end, and whatever comes
		// before it is the type. For example "#t:float [] $buf" gives type "float[]" and name
		// "buf", while an item with no type gives an empty type.
		int end = item.length();
		while (end > 0 && item.charAt(end - 1) == ' ') end--;
		int start = end;
		while (start > 0 && (Character.isLetterOrDigit(item.charAt(start - 1)) || item.charAt(start - 1) == '_' || item.charAt(start - 1) == '$')) start--;
		String memberName = item.substring(start, end).replace("$", "");
		return new Member(cleanType(item.substring(0, start)), memberName);
	}

	static String cleanType(String type) {
		// Only the part after the last ':' is kept, so the tribe prefix is dropped.
		type = type.replace("#", "").replaceAll("\\s+", "");
		if (type.indexOf(':') != -1) {
			type = type.substring(type.lastIndexOf(':') + 1);
		}
		return type;
	}

	static List<Member> parseMembers(String text, String separator) {
		List<Member> list = new ArrayList<Member>();
		// separator is a regular expression for split, and "," and ";" are plain characters in it.
		// Empty items, such as the one after a final ';', give null from parseMember and are
		// dropped.
		for (String item : stripComments(text).split(separator)) {
			Member m = parseMember(item);
			if (m != null) list.add(m);
		}
		return list;
	}

	static String stripComments(String text) {
		// Block comments, which may span lines, are removed before line comments. Each becomes a
		// space so the words on either side stay apart.
		return text.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\n]*", " ");
	}

	@Override
	public boolean equals(Object o) {
		// Comparing classes keeps a Function and a Struct with the same tribe, name and version
		// unequal.
		if (o == null || o.getClass() != getClass()) return false;
		ScriptCodeSource s = (ScriptCodeSource) o;
		return s.version == version && s.name.equals(name) && s.tribe.equals(tribe);
	}

	@Override
	public int hashCode() {
		return (tribe + ":" + name + ":" + version).hashCode();
	}

	@Override
	public String toString() {
		return tribe + ":" + name + ":" + version;
	}
}
