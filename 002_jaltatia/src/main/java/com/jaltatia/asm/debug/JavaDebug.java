/*
 * Evaluates a small Java-like expression language against live objects through reflection, and can
 * read, store, write, expand, size and describe what it finds. getTokens turns text into Tokens,
 * and a chain of recursive-descent methods consumes them through one shared ListIterator, one
 * method per precedence level from the ternary operator down to primary references. Each level
 * yields a Reference that remembers where its value came from, so assignments, ++ and -- can write
 * back. A parseOnly flag runs through every level, so the skipped branches of ?:, && and || still
 * consume their tokens but invoke nothing. Named variables (vars) and a class-lookup cache
 * (classMap) persist between calls on one instance. The read, store, write, expand, size and
 * describe entry points return exceptionToString text instead of throwing.
 */
package com.jaltatia.asm.debug;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.tools.MemoryCounter;
import com.jaltatia.common.logging.client.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.TypeVariable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Java Debug and Expression Parser.
 */
public class JavaDebug {
	private static final Logger log = AsmLogger.getLogger(JavaDebug.class);

	/**
	 * Resolves identifiers to classes. Only loadClass is called, from findClassBySimpleName, and
	 * its results, misses included, are cached in classMap.
	 */
	private final JavaDebugCallback classLoader;

	/**
	 * Token kinds produced by getTokens, plus END, which getTokens never emits. peekNext returns a
	 * fresh END token once the iterator is exhausted, so every operator loop stops at the end of
	 * input. SPACE is never emitted either, because spaces are dropped while tokenizing.
	 */
	public enum TokenType {
		IDENT, STRING_CONST, INT_CONST, LONG_CONST, FLOAT_CONST, DOUBLE_CONST, NULL, BOOLEAN_CONST, CLASS, NEW, // Keywords
		BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, // Primitive Types
		DOT, COLON, SPACE, COMMA, DOLLAR, LPAREN, RPAREN, LBRACKET, RBRACKET, LBRACE, RBRACE, // Symbols
		EQUALS, EQUAL_EQUAL, NOT_EQUALS, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, // Test Operators
		PLUS, PLUS_PLUS, MINUS, MINUS_MINUS, TIMES, DIVIDE, PERCENT, // Arithmetic Operators
		QUESTION_MARK, HASHTAG, // Conditional Ternary Operator and Method Level Operators
		BITWISE_NOT, BITWISE_OR, BITWISE_AND, BITWISE_XOR, LOGICAL_NOT, LOGICAL_OR, LOGICAL_AND, SHIFT_LEFT,
		SHIFT_RIGHT_SIGNED, SHIFT_RIGHT_UNSIGNED, // Bit operators
		END
	}

	/**
	 * Immutable lexical token. value holds the parsed constant for literal kinds (Integer, Long,
	 * Float, Double, Boolean, or String for quoted text) or the identifier text for IDENT, and is
	 * null for operators and keywords. getStringValue throws ClassCastException for any value that
	 * is not a String.
	 */
	public static class Token {
		private final TokenType type;
		private final Object value;

		public Token(TokenType type) {
			this.type = type;
			value = null;
		}

		public Token(TokenType type, Object value) {
			this.type = type;
			this.value = value;
		}

		public TokenType getType() {
			return type;
		}

		public boolean isType(TokenType type) {
			return this.type == type;
		}

		public Object getValue() {
			return value;
		}

		public String getStringValue() {
			return (String) value;
		}

		/**
		 * Hashes type and value, the two fields that equals compares, so tokens that are equal
		 * hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Token other = (Token) obj;
			if (type != other.type) {
				return false;
			}
			if (value == null) {
				if (other.value != null) {
					return false;
				}
			} else if (!value.equals(other.value)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			// Example: an identifier foo prints as IDENT[foo] and a dot prints as DOT. This text
			// appears in parse error messages such as the extra-token error.
			return type + (value != null ? "[" + value + "]" : "");
		}
	}

	/**
	 * Reference class. Holds an object value, and possible additional information about
	 * where the value was obtained from, such as parent object, field or variable name.
	 * This information is used for left hand operand values.
	 */
	private static class Reference {
		private final Class<?> clazz; // Class for type references; getObjClass() prefers the object's own class.
		/**
		 * The evaluated value. It is null both for a null result and for a pure type reference; in
		 * the second case clazz names the type.
		 */
		private final Object obj;

		// Object (or class, for static fields) the value was obtained from; used as the target for writes.
		private final Object parent;

		// If parent is a Map, List or array, this is the key or index of the value within it.
		private final Object keyOrIndex;

		// Field is set for any field references (static or otherwise)
		private final Field field;

		// Method is set if the value was returned by a method call.
		private final Method method;

		// Var name is set if value is obtained from a variable reference.
		private final String varName;

		public Reference(Class<?> clazz, Object obj, Object parent, Object keyOrIndex, Field field, Method method,
				String varName) {
			this.clazz = clazz;
			this.obj = obj;
			this.parent = parent;
			this.keyOrIndex = keyOrIndex;
			this.field = field;
			this.method = method;
			this.varName = varName;
		}

		public Reference(Object obj, Object parent, Object keyOrIndex, Field field, Method method, String varName) {
			this(null, obj, parent, keyOrIndex, field, method, varName);
		}

		public Reference(Object obj, Object parent, Object keyOrIndex, Field field, Method method) {
			this(null, obj, parent, keyOrIndex, field, method, null);
		}

		public Reference(Object obj, Object parent) {
			this(null, obj, parent, null, null, null, null);
		}

		public Reference(Class<?> clazz) {
			this(clazz, null, null, null, null, null, null);
		}

		/**
		 * Copies all location information from ref but substitutes a new value.
		 * convertReferenceType and prefix ++/-- use it, so a converted or incremented value still
		 * points at the same field, variable or element.
		 */
		public Reference(Reference ref, Object obj) {
			this(ref.clazz, obj, ref.parent, ref.keyOrIndex, ref.field, ref.method, ref.varName);
		}

		public Reference() {
			this(null, null, null, null, null);
		}

		public Class<?> getClazz() {
			return clazz;
		}

		public Object getObj() {
			return obj;
		}

		/**
		 * Prefers the runtime class of obj over clazz, so a variable holding an Integer gives
		 * Integer.class and a type reference to int gives int.class. With both null, as for a null
		 * value, it throws NullPointerException("Null class."), which reaches callers such as
		 * member access on a null value.
		 */
		public Class<?> getObjClass() throws NullPointerException {
			if (obj != null) {
				return obj.getClass();
			}
			if (clazz != null) {
				return clazz;
			}
			throw new NullPointerException("Null class.");
		}

		public Object getParent() {
			return parent;
		}

		public Field getField() {
			return field;
		}

		public Object getKeyOrIndex() {
			return keyOrIndex;
		}

		public Method getMethod() {
			return method;
		}

		public String getVarName() {
			return varName;
		}

		/**
		 * Character counts as numeric, so char values take part in arithmetic and comparisons.
		 * Boolean and String do not, and a null obj is never numeric.
		 */
		public boolean canUnboxToNumeric() {
			return obj != null
					&& (Long.class.isInstance(obj) || Integer.class.isInstance(obj) || Short.class.isInstance(obj)
							|| Character.class.isInstance(obj) || Byte.class.isInstance(obj)
							|| Float.class.isInstance(obj) || Double.class.isInstance(obj));
		}

		public boolean isString() {
			return obj != null && String.class.isInstance(obj);
		}

		/**
		 * Chooses between long and double arithmetic in the operator methods: if either operand is
		 * Float or Double, the double path is used.
		 */
		public boolean isFloatOrDouble() {
			return obj != null && (Float.class.isInstance(obj) || Double.class.isInstance(obj));
		}

		/**
		 * Widens the integral wrappers and truncates Float and Double toward zero, so 3.9 becomes
		 * 3 and -3.9 becomes -3. A null or non-numeric obj throws IllegalArgumentException.
		 */
		public long unboxToLong() throws IllegalArgumentException {
			if (Long.class.isInstance(obj)) {
				return (Long) obj;
			}
			if (Integer.class.isInstance(obj)) {
				return ((Integer) obj).longValue();
			}
			if (Short.class.isInstance(obj)) {
				return ((Short) obj).longValue();
			}
			if (Character.class.isInstance(obj)) {
				return ((Character) obj).charValue();
			}
			if (Byte.class.isInstance(obj)) {
				return ((Byte) obj).longValue();
			}
			if (Float.class.isInstance(obj)) {
				return ((Float) obj).longValue();
			}
			if (Double.class.isInstance(obj)) {
				return ((Double) obj).longValue();
			}
			throw new IllegalArgumentException("Cannot unbox to long.");
		}

		/**
		 * Converts integral wrappers and Character to double exactly. A Float keeps the value of
		 * its binary float form. A null or non-numeric obj throws IllegalArgumentException.
		 */
		public double unboxToDouble() throws IllegalArgumentException {
			if (Long.class.isInstance(obj)) {
				return ((Long) obj).doubleValue();
			}
			if (Integer.class.isInstance(obj)) {
				return ((Integer) obj).doubleValue();
			}
			if (Short.class.isInstance(obj)) {
				return ((Short) obj).doubleValue();
			}
			if (Character.class.isInstance(obj)) {
				return ((Character) obj).charValue();
			}
			if (Byte.class.isInstance(obj)) {
				return ((Byte) obj).doubleValue();
			}
			if (Float.class.isInstance(obj)) {
				return ((Float) obj).doubleValue();
			}
			if (Double.class.isInstance(obj)) {
				return ((Double) obj).doubleValue();
			}
			throw new IllegalArgumentException("Cannot unbox to double.");
		}

		@Override
		public String toString() {
			return "Reference[clazz=" + clazz + ", obj=" + obj + ", parent=" + parent + ", keyOrIndex=" + keyOrIndex
					+ ", field=" + field + ", method=" + method + ", varName=" + varName + "]";
		}
	}

	/**
	 * Caches lookups by the exact name passed to findClassBySimpleName. A key mapped to null
	 * records a failed lookup, so the loader is not asked about that name again until
	 * clearAllData.
	 */
	private final Map<String, Class<?>> classMap = new HashMap<>();
	/**
	 * Named variables, read with $name or ${name}. The key "_" holds the last result of a
	 * successful readData, storeData, writeData or expandData.
	 */
	private final Map<String, Object> vars = new HashMap<>();
	/**
	 * Shared empty result that parse-only evaluation returns. All Reference fields are final, so
	 * this one instance can be handed out from many places.
	 */
	private final Reference nullReference = new Reference();

	public JavaDebug(JavaDebugCallback classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Rethrows ex so that the catch clauses can choose a label by exception type. Each branch
	 * prints the stack trace and returns the label plus the message. A subclass must be caught
	 * before its superclass, which is why ArrayIndexOutOfBoundsException precedes
	 * IndexOutOfBoundsException. A NumberFormatException from a bad literal lands in the
	 * IllegalArgumentException branch. Anything not listed, such as ArithmeticException from
	 * integer division by zero, lands in the last branch.
	 */
	private String exceptionToString(Exception ex) {
		try {
			throw ex;
		} catch (ParseException e) {
			e.printStackTrace();
			return "Parse exception: " + e.getMessage();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return "Class not found: " + e.getMessage();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return "Invocation target exception: " + e.getMessage();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return "Illegal access exception: " + e.getMessage();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return "No such field exception: " + e.getMessage();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return "No such method exception: " + e.getMessage();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return "Illegal state exception: " + e.getMessage();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return "Array index out of bounds exception: " + e.getMessage();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return "Index out of bounds exception: " + e.getMessage();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return "Illegal argument exception: " + e.getMessage();
		} catch (NullPointerException e) {
			e.printStackTrace();
			return "Null pointer exception: " + e.getMessage();
		} catch (ClassCastException e) {
			e.printStackTrace();
			return "Class cast exception: " + e.getMessage();
		} catch (Exception e) { // This should be last in order to catch unknown exception types.
			e.printStackTrace();
			return "Unknown exception thrown: " + e.getMessage();
		}
	}

	/**
	 * Evaluate the given reference expression and return its value.
	 * On failure, a description of the error is returned instead.
	 */
	public Object readData(String reference) {
		// Tokenizing happens inside the try, so a ParseException from getTokens, such as an
		// unterminated quote, also comes back as text.
		try {
			return readData(getTokens(reference));
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	/**
	 * Evaluates the whole token list as one expression, and any leftover token is an error. For
	 * example, "1 2" yields "Parse exception: Extra token(s) in reference: INT_CONST[2]". "_" is
	 * updated only after evaluation succeeds.
	 */
	public Object readData(List<Token> refTokens) {
		try {
			ListIterator<Token> iter = refTokens.listIterator();
			Reference ref = getReference(iter, false);
			checkForExtraTokens(iter, "reference");
			vars.put("_", ref.getObj()); // Set default variable when readData is called.
			return ref.getObj();
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	public Object storeData(String var, String reference) {
		try {
			return storeData(var, getTokens(reference));
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	public Object storeData(String var, List<Token> refTokens) {
		try {
			// The name is checked before the expression is evaluated, so a bad name such as $x or
			// int fails without running anything. Unlike writeData, this can create a variable
			// that does not exist yet.
			String varName = getVarName(var);
			ListIterator<Token> iter = refTokens.listIterator();
			Reference ref = getReference(iter, false);
			checkForExtraTokens(iter, "reference");
			vars.put(varName, ref.getObj());
			vars.put("_", ref.getObj()); // Set default variable when storing.
			return ref.getObj();
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	public Object writeData(String reference, String value) {
		try {
			return writeData(getTokens(reference), getTokens(value));
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	public Object writeData(List<Token> refTokens, List<Token> valTokens) {
		try {
			// The target is evaluated before the value, so method calls in the target run first.
			// The target must resolve to a field, a $variable, a Map entry via {key}, or a List or
			// array element via [index]. A $variable target must already exist, because
			// getVariableObject rejects unknown names.
			ListIterator<Token> refIter = refTokens.listIterator();
			Reference ref = getReference(refIter, false);
			checkForExtraTokens(refIter, "reference");
			ListIterator<Token> valIter = valTokens.listIterator();
			Reference val = getReference(valIter, false);
			checkForExtraTokens(valIter, "value");
			// Example: with target $m{"k"} and value 5, Integer 5 is stored under "k" through the
			// Map and key recorded by getMapRef, even if "k" was absent before.
			writeRefValue(ref, val.getObj());
			vars.put("_", val.getObj()); // Set default variable when writing.
			return val.getObj();
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	public Object expandData(String reference) {
		try {
			return expandData(getTokens(reference));
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	public Object expandData(List<Token> refTokens) {
		try {
			ListIterator<Token> iter = refTokens.listIterator();
			Reference ref = getReference(iter, false);
			checkForExtraTokens(iter, "reference");
			vars.put("_", ref.getObj()); // Set default variable when expanding.
			// Returns a new Map rather than ref's value. The "_" variable set above therefore
			// holds the object itself, not its field map.
			return expandRef(ref, false);
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	// Expand the incoming object in ref into a map of key-values.
	// The expansion is a Map, with field signature as the keys and field values as the values.
	@SuppressWarnings("unchecked")
	private Object expandRef(Reference ref, boolean parseOnly) throws Exception {
		// getClassFields gathers public fields and every declared field up the superclass chain,
		// private ones included, through a HashSet. The resulting map therefore has no fixed
		// order.
		List<Field> fields = (List<Field>) getClassFields(ref, parseOnly).getObj();
		Map<String, Object> map = new HashMap<>();
		for (Field field : fields) {
			// For a null object, only expand static fields.
			if (ref.getObj() == null && !Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			// Keys come from describeField, for example "private int count". Fields whose
			// descriptions coincide, such as same-named private fields of the same type in a class
			// and its superclass, share one key, and only one of their values survives.
			String key = describeField(field);
			// setAccessible lets private and protected fields be read. For a static field, get
			// ignores its object argument, which is why a null object still works for static
			// fields.
			field.setAccessible(true);
			Object value = field.get(ref.getObj());
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Return the estimated size of the referenced object, in number of bytes.
	 */
	public Object sizeData(String reference) {
		try {
			return sizeData(getTokens(reference));
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	public Object sizeData(List<Token> refTokens) {
		try {
			ListIterator<Token> iter = refTokens.listIterator();
			Reference ref = getReference(iter, false);
			checkForExtraTokens(iter, "reference");
			// The result is the value from MemoryCounter.estimate, boxed as a Long. Unlike the
			// other operations, this does not update "_".
			return estimateSize(ref.getObj());
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	/**
	 * Creates a new MemoryCounter for each call and boxes its long estimate.
	 */
	private Long estimateSize(Object obj) {
		return new Long(new MemoryCounter().estimate(obj));
	}

	/**
	 * Remove the given variable.
	 */
	public Object clearData(String var) {
		// Removing a name that does not exist is not an error. The name must still pass
		// getVarName, so an input such as $x is rejected.
		try {
			String varName = getVarName(var);
			vars.remove(varName);
			return "SUCCESS";
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	/**
	 * Clear all variables and the class cache.
	 */
	public Object clearAllData() {
		vars.clear();
		// Clearing classMap also forgets cached lookup failures, so names that were not found
		// earlier are passed to the loader again.
		classMap.clear();
		return "SUCCESS";
	}

	/**
	 * List all of the available variable names to the user.
	 */
	public Object listVariables() {
		// Returns a copy of the names, so later changes to vars do not alter the returned list.
		// "_" appears once any read, store, write or expand has succeeded.
		return new ArrayList<String>(vars.keySet());
	}

	/**
	 * Stores value as given, without tokenizing or evaluating it; only the name is checked. An
	 * object placed here can afterwards be reached as $name in expressions.
	 */
	public Object setVariable(String var, Object value) {
		try {
			String varName = getVarName(var);
			vars.put(varName, value);
			return "SUCCESS";
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	/**
	 * Describe the given class
	 */
	public String describeClass(String name, boolean publicOnly) {
		try {
			// Names resolve through findClassBySimpleName, so the same loader and cache apply as
			// for expressions. A failed lookup is cached and reported as "Class not found".
			Class<?> clazz = findClassBySimpleName(name);
			return describeClass(clazz, publicOnly, 0);
		} catch (Exception e) {
			return exceptionToString(e);
		}
	}

	// Describe the given class.
	// If publicOnly is true, include just the public fields, constructors and/or methods.
	private String describeClass(Class<?> clazz, boolean publicOnly, int indent) throws Exception {
		try {
			StringBuilder buf = new StringBuilder();
			String bIndentStr = getIndent(indent);
			String indentStr = getIndent(indent + 1);
			buf.append(bIndentStr);
			buf.append(Modifier.toString(clazz.getModifiers()));
			// Skips the separating space when there are no modifiers, so no stray space is added
			// before the keyword.
			if (buf.length() > 0) {
				buf.append(' ');
			}
			// For interfaces, Modifier.toString already includes the word interface, so only
			// classes and enums get a keyword appended here.
			if (!clazz.isInterface()) {
				buf.append(clazz.isEnum() ? "enum " : "class ");
			}
			// Nested classes, described at indent > 0, use simple names because they appear inside
			// their outer class's text. The top level uses the full binary name.
			buf.append(indent > 0 ? clazz.getSimpleName() : clazz.getName());
			buf.append(describeTypeParameters(clazz.getTypeParameters()));

			// Describe superclass (ignore for top-level Object and Enum class).
			Class<?> superClass = clazz.getSuperclass();
			if (superClass != null && !Object.class.equals(superClass) && !Enum.class.equals(superClass)) {
				buf.append(" extends " + superClass.getName());
			}

			// Describe interfaces.
			Class<?>[] interfaces = clazz.getInterfaces();
			if (interfaces.length > 0) {
				buf.append(" implements ");
				boolean first = true;
				for (Class<?> intf : interfaces) {
					if (!first) {
						buf.append(", ");
					}
					buf.append(intf.getName());
					first = false;
				}
			}
			// Start of class body.
			buf.append(" {");

			// Describe fields.
			boolean hasMembers = false;
			// With publicOnly, getFields includes public fields inherited from superclasses and
			// interfaces. Otherwise getDeclaredFields lists only this class's own fields, private
			// ones included. The same split applies to classes, constructors and methods below.
			Field[] fields = (publicOnly ? clazz.getFields() : clazz.getDeclaredFields());
			if (fields.length > 0) {
				int enumConst = 0;
				hasMembers = true;
				// Enum constants are printed first as a comma-separated list ending in ';', as in
				// source. They are counted so that the FIELDS header appears only if other fields
				// remain.
				if (clazz.isEnum()) {
					buf.append("\n");
					boolean first = true;
					for (Field field : fields) {
						if (field.isEnumConstant()) {
							if (!first) {
								buf.append(",\n");
							}
							buf.append(indentStr);
							buf.append(field.getName());
							first = false;
							++enumConst;
						}
					}
					buf.append(";\n");
				}
				if (fields.length - enumConst > 0) {
					buf.append("\n");
					buf.append(indentStr);
					buf.append("// FIELDS\n");
				}
				for (Field field : fields) {
					if (field.isEnumConstant()) {
						continue;
					}
					buf.append(indentStr);
					buf.append(describeField(field));
					buf.append(";\n");
				}
			}

			// Describe sub-classes.
			Class<?>[] classes = (publicOnly ? clazz.getClasses() : clazz.getDeclaredClasses());
			if (classes.length > 0) {
				hasMembers = true;
				buf.append("\n");
				buf.append(indentStr);
				buf.append("// CLASSES");
				// Each member class is described recursively one level deeper, so its text is
				// indented by one more tab under the outer class.
				for (Class<?> sClazz : classes) {
					buf.append('\n');
					buf.append(describeClass(sClazz, publicOnly, indent + 1));
					buf.append(";\n");
				}
			}

			// Describe constructors.
			Constructor<?>[] constructors = (publicOnly ? clazz.getConstructors() : clazz.getDeclaredConstructors());
			if (constructors.length > 0) {
				hasMembers = true;
				buf.append("\n");
				buf.append(indentStr);
				buf.append("// CONSTRUCTORS\n");
				for (Constructor<?> constructor : constructors) {
					buf.append(indentStr);
					buf.append(describeConstructor(constructor));
					buf.append(";\n");
				}
			}

			// Describe methods.
			Method[] methods = (publicOnly ? clazz.getMethods() : clazz.getDeclaredMethods());
			if (methods.length > 0) {
				hasMembers = true;
				buf.append("\n");
				buf.append(indentStr);
				buf.append("// METHODS\n");
				for (Method method : methods) {
					buf.append(indentStr);
					buf.append(describeMethod(method));
					buf.append(";\n");
				}
			}

			// Example: an empty public top-level class p.Empty yields "public class p.Empty {",
			// then this newline, then "}" and a final newline.
			if (!hasMembers) { // Print extra newline if this class has no fields, classes, constructors or methods.
				buf.append("\n");
			}
			buf.append(bIndentStr);
			buf.append('}');
			if (indent == 0) { // End of top-level class.
				buf.append("\n");
			}
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are returned as text rather than thrown. A failure in a nested class
			// therefore appears inline inside the outer class's description.
			return exceptionToString(e);
		}
	}

	// Get indentation for given level.
	private String getIndent(int indent) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < indent; ++i) {
			buf.append('\t');
		}
		return buf.toString();
	}

	// Describe type parameters.
	private String describeTypeParameters(TypeVariable<?>[] types) {
		// Lists only the declared type variable names, without bounds and with no space after
		// commas. For HashMap this gives "<K,V>"; an empty array gives "".
		StringBuffer buf = new StringBuffer();
		if(types.length > 0) {
			buf.append('<');
			boolean first = true;
			for(TypeVariable<?> type : types) {
				if(!first) {
					buf.append(',');
				}
				buf.append(type.getName());
				first = false;
			}
			buf.append('>');
		}
		return buf.toString();
	}

	// Describe field as string.
	private String describeField(Field field) {
		StringBuffer buf = new StringBuffer();
		// The declaring class's package is passed to shortenType, so types from that same package
		// print without their package prefix.
		String packageName = field.getDeclaringClass().getPackage().getName();
		buf.append(Modifier.toString(field.getModifiers()));
		if (buf.length() > 0) {
			buf.append(' ');
		}
		buf.append(describeType(field.getType(), false, packageName));
		buf.append(' ');
		buf.append(getSimpleName(field.getName()));
		return buf.toString();
	}

	// Describe constructor as string.
	private String describeConstructor(Constructor<?> constructor) {
		StringBuffer buf = new StringBuffer();
		// Constructor.getName returns the class's binary name, so getSimpleName strips the
		// package: java.util.ArrayList becomes ArrayList, and p.Outer$Inner becomes Outer$Inner.
		String packageName = constructor.getDeclaringClass().getPackage().getName();
		buf.append(Modifier.toString(constructor.getModifiers()));
		if(buf.length() > 0) {
			buf.append(' ');
		}
		buf.append(getSimpleName(constructor.getName()));
		buf.append('(');
		buf.append(getParametersString(constructor.getParameters(), constructor.isVarArgs(), packageName));
		buf.append(")");
		buf.append(getExceptionTypesString(constructor.getExceptionTypes(), packageName));
		return buf.toString();
	}

	// Describe method as string.
	private String describeMethod(Method method) {
		// Produces a source-like signature, for example "public static int max(int arg0, int
		// arg1)" for a two-int static method whose parameter names are not stored.
		StringBuffer buf = new StringBuffer();
		String packageName = method.getDeclaringClass().getPackage().getName();
		buf.append(Modifier.toString(method.getModifiers()));
		if (buf.length() > 0) {
			buf.append(' ');
		}
		buf.append(describeType(method.getReturnType(), false, packageName));
		buf.append(' ');
		buf.append(method.getName());
		buf.append('(');
		buf.append(getParametersString(method.getParameters(), method.isVarArgs(), packageName));
		buf.append(")");
		buf.append(getExceptionTypesString(method.getExceptionTypes(), packageName));
		return buf.toString();
	}

	// Get method or constructor parameter list as string.
	private String getParametersString(Parameter[] parameters, boolean isVarArgs, String packageName) {
		// Only the last parameter of a varargs executable is shown with "...". Parameter.getName
		// returns arg0, arg1 and so on when the class file carries no parameter names.
		StringBuilder buf = new StringBuilder();
		int i = 0;
		for(Parameter param : parameters) {
			if(i > 0) {
				buf.append(", ");
			}
			buf.append(describeType(param.getType(), isVarArgs && i == parameters.length - 1, packageName));
			buf.append(' ');
			buf.append(param.getName());
			++i;
		}
		return buf.toString();
	}

	// Describe a type with its type parameters, using "..." for a varargs array parameter.
	private String describeType(Class<?> type, boolean isVarArgs, String packageName) {
		// Arrays recurse on the component type and add one suffix per level: int[][] prints as
		// "int[][]", and a varargs String[] parameter prints as "String...". Only the outermost
		// level can become "...". getCanonicalName is null for local and anonymous classes, hence
		// the getTypeName fallback. The appended parameters are the class's declared type
		// variables, so a field declared Map<String,Integer> shows as "Map<K,V>".
		StringBuilder buf = new StringBuilder();
		if(type.isArray()) {
			buf.append(describeType(type.getComponentType(), false, packageName));
			buf.append(isVarArgs ? "..." : "[]");
		} else {
			String canonicalName = type.getCanonicalName();
			if(canonicalName == null) {
				canonicalName = type.getTypeName();
			}
			buf.append(shortenType(canonicalName, packageName));
			buf.append(describeTypeParameters(type.getTypeParameters()));
		}
		return buf.toString();
	}

	// Get throws exception list of method or constructor.
	private String getExceptionTypesString(Class<?>[] exceptionClasses, String packageName) {
		// Returns an empty string when nothing is declared, so callers can append the result
		// unconditionally. Unlike describeType, this uses getName, the binary name.
		StringBuilder buf = new StringBuilder();
		if(exceptionClasses.length  > 0) {
			buf.append(" throws ");
			boolean first = true;
			for(Class<?> exClass : exceptionClasses) {
				if(!first) {
					buf.append(", ");
				}
				buf.append(shortenType(exClass.getName(),packageName));
				first = false;
			}
		}
		return buf.toString();
	}

	// Remove any prefix up to and including the last '.'.
	private String getSimpleName(String name) {
		// Example: "java.util.ArrayList" gives "ArrayList", and a name without a dot is returned
		// unchanged.
		int index = name.lastIndexOf('.');
		return index < 0 ? name : name.substring(index + 1);
	}

	// Remove java.lang and java.util prefixes, and the given package prefix, from top-level class names.
	private String shortenType(String type, String packageName) {
		// "java.lang." and "java.util." are both 10 characters long, so one substring(10) strips
		// either prefix. The indexOf check keeps names that contain further dots, so
		// "java.util.List" becomes "List", but "java.util.concurrent.Future" and the nested
		// "java.util.Map.Entry" stay whole.
		if((type.startsWith("java.lang.") || type.startsWith("java.util.")) && type.indexOf('.', 10) < 0) {
			return type.substring(10);
		}
		int pkgLen = packageName.length();
		// Applies the same rule to the declaring package: with package p, "p.Foo" becomes "Foo"
		// but "p.sub.Bar" is unchanged. The charAt check stops package p from matching "pq.Foo".
		if(type.length() > pkgLen && type.startsWith(packageName) && type.charAt(pkgLen) == '.' && type.indexOf('.', pkgLen + 1) < 0) {
			return type.substring(pkgLen + 1);
		}
		return type;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Java Code Expander/Parser routines.
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Get variable name for "var".
	private String getVarName(String var) throws Exception {
		// The name goes through the tokenizer, so it must form exactly one IDENT token. "count"
		// passes. "$count" and "a.b" produce several tokens, and keywords such as int or new
		// produce their own kinds, so all three are rejected.
		List<Token> varTok = getTokens(var);
		if (varTok.size() == 1 && varTok.get(0).isType(TokenType.IDENT)) {
			return varTok.get(0).getStringValue();
		}
		throw new IllegalArgumentException("var must be single identifier.");
	}

	// Return a reference object based on the input reference.
	private Reference getReference(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		// Entry to the precedence chain, from lowest precedence to highest: ?:, ||, &&, |, ^, &,
		// == and !=, relational, shifts, + and -, *, / and %, casts and new, prefix, postfix, then
		// primary references. Each level gets its operands by calling the next level down, and all
		// levels share the one iterator. With parseOnly set, tokens are still consumed and
		// checked, but member access, calls and constructors yield nullReference, and nothing is
		// invoked or written.
		return getReferenceExprTernary(iter, parseOnly);
	}
	
	// Functions for handling operator precedence and correct order of operation.
	private Reference getReferenceExprTernary(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprLogicalOr(iter, parseOnly);
		// Example: "true ? 1 : 2" evaluates 1 normally and parses 2 with parseOnly set, then
		// returns 1. The else branch recurses at this same level, so a ? b : c ? d : e groups as a
		// ? b : (c ? d : e). A test that is not a Boolean throws, except in parse-only mode.
		if(peekNext(iter).isType(TokenType.QUESTION_MARK)) { // Single Ternary expression.
			iter.next(); // Discard test operator.
			if(!parseOnly && !Boolean.class.isInstance(ref1.getObj())) {
				throw new IllegalArgumentException("Non-boolean test result in ternary expression.");
			}
			boolean result = Boolean.TRUE.equals(ref1.getObj());
			// The branch that is not chosen still consumes its tokens, but with parseOnly set, so
			// calls and ++/-- inside it have no effect.
			ref1 = getReferenceExprTernary(iter, parseOnly || !result);
			checkNextToken(iter, TokenType.COLON, "':' expected inside ternary expression.");
			Reference ref2 = getReferenceExprTernary(iter, parseOnly || result);
			return result ? ref1 : ref2;
		}
		return ref1;
	}
	private Reference getReferenceExprLogicalOr(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprLogicalAnd(iter, parseOnly);
		Token token = peekNext(iter);
		// parseOnly stays set for later operands in the same chain, so in "true || a() || b()"
		// neither call runs. Each skipped operand returns nullReference, which fails the Boolean
		// check below. Because parse-only mode tolerates that, ref1 remains true.
		while((token=peekNext(iter)).isType(TokenType.LOGICAL_OR)) {
			token = iter.next(); // Discard operator.
			parseOnly |= Boolean.TRUE.equals(ref1.getObj()); // Short-circuit: right side is only parsed if left is true.
			Reference ref2 = getReferenceExprLogicalAnd(iter, parseOnly);
			if(Boolean.class.isInstance(ref1.getObj()) && Boolean.class.isInstance(ref2.getObj())) {
				ref1 = new Reference(((Boolean)ref1.getObj()) || ((Boolean)ref2.getObj()), null);
			} else if(!parseOnly) {
				throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
			}
		}
		return ref1; // No more operators at this level, return argument.
	}
	private Reference getReferenceExprLogicalAnd(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprBitwiseOr(iter, parseOnly);
		Token token = peekNext(iter);
		// Mirrors the || loop. Once the left side is not true, later operands are only parsed, so
		// "false && $x.f()" returns false without calling f, even when x is unset.
		while((token=peekNext(iter)).isType(TokenType.LOGICAL_AND)) {
			token = iter.next(); // Discard operator.
			parseOnly |= !Boolean.TRUE.equals(ref1.getObj()); // Short-circuit: right side is only parsed if left is not true.
			Reference ref2 = getReferenceExprBitwiseOr(iter, parseOnly);
			if(Boolean.class.isInstance(ref1.getObj()) && Boolean.class.isInstance(ref2.getObj())) {
				ref1 = new Reference(((Boolean)ref1.getObj()) && ((Boolean)ref2.getObj()), null);
			} else if(!parseOnly) {
				throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
			}
		}
		return ref1; // No more operators at this level, return argument.
	}
	private Reference getReferenceExprBitwiseOr(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprBitwiseXor(iter, parseOnly);
		Token token = peekNext(iter);
		while((token=peekNext(iter)).isType(TokenType.BITWISE_OR)) {
			token = iter.next(); // Discard operator.
			Reference ref2 = getReferenceExprBitwiseXor(iter, parseOnly);
			// Only integral wrappers (Byte, Short, Character, Integer, Long) are accepted. The
			// operation runs on longs, and convertReferenceType then narrows the result to the
			// promoted type: Integer 6 | Long 1 gives Long 7, and Byte | Byte stays Byte.
			if(ref1.canUnboxToNumeric() && !ref1.isFloatOrDouble() && ref2.canUnboxToNumeric() && !ref2.isFloatOrDouble()) {
				Class<?> resultType = getResultingType(ref1, ref2);
				ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToLong() | ref2.unboxToLong(), null));
			} else if(!parseOnly) {
				throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
			} else {
				ref1 = nullReference;
			}
		}
		return ref1; // No more operators at this level, return argument.
	}
	private Reference getReferenceExprBitwiseXor(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprBitwiseAnd(iter, parseOnly);
		Token token = peekNext(iter);
		while((token=peekNext(iter)).isType(TokenType.BITWISE_XOR)) {
			token = iter.next(); // Discard operator.
			Reference ref2 = getReferenceExprBitwiseAnd(iter, parseOnly);
			// Uses the same promotion as |. For example, Integer 5 ^ Integer 3 computes 6 as a
			// long and returns Integer 6.
			if(ref1.canUnboxToNumeric() && !ref1.isFloatOrDouble() && ref2.canUnboxToNumeric() && !ref2.isFloatOrDouble()) {
				Class<?> resultType = getResultingType(ref1, ref2);
				ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToLong() ^ ref2.unboxToLong(), null));
			} else if(!parseOnly) {
				throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
			} else {
				ref1 = nullReference;
			}
		}
		return ref1; // No more operators at this level, return argument.
	}
	private Reference getReferenceExprBitwiseAnd(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprEquality(iter, parseOnly);
		Token token = peekNext(iter);
		while((token=peekNext(iter)).isType(TokenType.BITWISE_AND)) {
			token = iter.next(); // Discard operator.
			Reference ref2 = getReferenceExprEquality(iter, parseOnly);
			// Follows the same rules as |: Integer 12 & Integer 10 gives Integer 8, and a Float or
			// Double operand is rejected.
			if(ref1.canUnboxToNumeric() && !ref1.isFloatOrDouble() && ref2.canUnboxToNumeric() && !ref2.isFloatOrDouble()) {
				Class<?> resultType = getResultingType(ref1, ref2);
				ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToLong() & ref2.unboxToLong(), null));
			} else if(!parseOnly) {
				throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
			} else {
				ref1 = nullReference;
			}
		}
		return ref1; // No more operators at this level, return argument.
	}
	private Reference getReferenceExprEquality(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprRelational(iter, parseOnly);
		Token token;
		while((token=peekNext(iter)).isType(TokenType.EQUAL_EQUAL) || token.isType(TokenType.NOT_EQUALS)) {
			token = iter.next(); // Discard operator.
			boolean isNotEquals = token.isType(TokenType.NOT_EQUALS);
			Reference ref2 = getReferenceExprRelational(iter, parseOnly);
			// Numeric operands compare by value across wrapper types, so 1 == 1L is true. Any
			// Float or Double operand switches to a double comparison, so 1 == 1.0d is true. XOR
			// with isNotEquals flips the result for !=.
			if(ref1.canUnboxToNumeric() && ref2.canUnboxToNumeric()) {
				if(!ref1.isFloatOrDouble() && !ref2.isFloatOrDouble()) {
					ref1 = new Reference(ref1.unboxToLong() == ref2.unboxToLong() ^ isNotEquals, null);
	 			} else {
	 				ref1 = new Reference(ref1.unboxToDouble() == ref2.unboxToDouble() ^ isNotEquals, null);
	 			}
			} else if(parseOnly) {
				ref1 = nullReference;
			} else {
				// All other operands, Strings included, compare by reference identity, not
				// equals(). null == null is true.
				ref1 = new Reference(ref1.getObj() == ref2.getObj() ^ isNotEquals, null);
			}
		}
		return ref1; // No more operators at this level, return argument.
	}
	private Reference getReferenceExprRelational(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprShift(iter, parseOnly);
		Token token = peekNext(iter);
		// Uses if rather than while, so relational operators do not chain. After "1 < 2", a
		// further "< 3" is left unparsed and ends as an extra-token error.
		if(token.isType(TokenType.GREATER) || token.isType(TokenType.GREATER_EQUAL)
		|| token.isType(TokenType.LESS) || token.isType(TokenType.LESS_EQUAL)) {
			token = iter.next(); // Discard operator.
			boolean isGreater = token.isType(TokenType.GREATER);
			boolean isGreaterEqual = token.isType(TokenType.GREATER_EQUAL);
			boolean isLess = token.isType(TokenType.LESS);
			boolean isLessEqual = token.isType(TokenType.LESS_EQUAL);
			Reference ref2 = getReferenceExprShift(iter, parseOnly);
			if(ref1.canUnboxToNumeric() && ref2.canUnboxToNumeric()) {
				// A Float or Double on either side moves the comparison to doubles. Otherwise both
				// sides are compared as longs, so Character and Integer can be compared directly.
				if(ref1.isFloatOrDouble() || ref2.isFloatOrDouble()) {
					if(isGreater) {
						return new Reference(ref1.unboxToDouble() > ref2.unboxToDouble(), null);
					} else if(isGreaterEqual) {
						return new Reference(ref1.unboxToDouble() >= ref2.unboxToDouble(), null);
					} else if(isLess) {
						return new Reference(ref1.unboxToDouble() < ref2.unboxToDouble(), null);
					} else if(isLessEqual) {
						return new Reference(ref1.unboxToDouble() <= ref2.unboxToDouble(), null);
					}
					throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
				} else {
					if(isGreater) {
						return new Reference(ref1.unboxToLong() > ref2.unboxToLong(), null);
					} else if(isGreaterEqual) {
						return new Reference(ref1.unboxToLong() >= ref2.unboxToLong(), null);
					} else if(isLess) {
						return new Reference(ref1.unboxToLong() < ref2.unboxToLong(), null);
					} else if(isLessEqual) {
						return new Reference(ref1.unboxToLong() <= ref2.unboxToLong(), null);
					}
				}
			} else if(!parseOnly) {
				throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
			} else {
				ref1 = nullReference;
			}
		}
		return ref1; // No more operators at this level, return argument.
	}
	private Reference getReferenceExprShift(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprAdditive(iter, parseOnly);
		Token token = peekNext(iter);
		while((token=peekNext(iter)).isType(TokenType.SHIFT_LEFT) || token.isType(TokenType.SHIFT_RIGHT_SIGNED)
		   || token.isType(TokenType.SHIFT_RIGHT_UNSIGNED)) {
			token = iter.next(); // Discard operator.
			boolean isShiftLeft = token.isType(TokenType.SHIFT_LEFT);
			boolean isShiftRightSigned = token.isType(TokenType.SHIFT_RIGHT_SIGNED);
			boolean isShiftRightUnsigned = token.isType(TokenType.SHIFT_RIGHT_UNSIGNED);
			Reference ref2 = getReferenceExprAdditive(iter, parseOnly);
			if(ref1.canUnboxToNumeric() && !ref1.isFloatOrDouble() && ref2.canUnboxToNumeric() && !ref2.isFloatOrDouble()) {
				// The result takes the left operand's type only. The shift is done on a long and
				// then narrowed, so Byte 1 << 4 gives Byte 16. The right operand is cast to int
				// for the shift count.
				Class<?> resultType = getResultingType(ref1);
				if(isShiftLeft) {
					ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToLong() <<  (int)ref2.unboxToLong(), null));
				} else if(isShiftRightSigned) {
					ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToLong() >> (int)ref2.unboxToLong(), null));
				} else if(isShiftRightUnsigned) {
					ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToLong() >>>  (int)ref2.unboxToLong(), null));
				} else {
					throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
				}
			} else if(!parseOnly) {
				throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
			} else {
				ref1 = nullReference;
			}
		}
		return ref1; // No more operators at this level, return argument.
	}

	private Reference getReferenceExprAdditive(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprMultiplicative(iter, parseOnly);
		Token token = peekNext(iter);
		while((token=peekNext(iter)).isType(TokenType.PLUS) || token.isType(TokenType.MINUS)) {
			token = iter.next(); // Discard operator.
			boolean isPlus = token.isType(TokenType.PLUS);
 			Reference ref2 = getReferenceExprMultiplicative(iter, parseOnly);
			// Integral operands are added as longs and then narrowed to the promoted type, so
			// Integer 2147483647 + Integer 1 wraps to -2147483648. A Float or Double operand
			// switches to double arithmetic, so Integer 1 + Double 0.5 gives Double 1.5.
			if(ref1.canUnboxToNumeric() && ref2.canUnboxToNumeric()) {
	 			Class<?> resultType = getResultingType(ref1, ref2);
	 			if(!ref1.isFloatOrDouble() && !ref2.isFloatOrDouble()) {
	 				ref1 = convertReferenceType(resultType,
			  				isPlus ? new Reference(ref1.unboxToLong() + ref2.unboxToLong(), null) :
			  				  	   	 new Reference(ref1.unboxToLong() - ref2.unboxToLong(), null));
	 			} else {
	 				ref1 = convertReferenceType(resultType,
			  				isPlus ? new Reference(ref1.unboxToDouble() + ref2.unboxToDouble(), null) :
			  				  	   	 new Reference(ref1.unboxToDouble() - ref2.unboxToDouble(), null));
	 			}
			} else if(isPlus && (ref1.isString() || ref2.isString())) {
				// The numeric check comes first, so 1 + 2 + "a" gives "3a", evaluated left to
				// right. String.valueOf turns a null operand into "null".
				ref1 = new Reference(String.valueOf(ref1.getObj()) + String.valueOf(ref2.getObj()), null);
			} else if(!parseOnly) {
				throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
			} else {
				ref1 = nullReference;
			}
		}
		return ref1; // No more operators at this level, return argument.
	}

	private Reference getReferenceExprMultiplicative(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref1 = getReferenceExprCastNew(iter, parseOnly);
		Token token;
		while((token=peekNext(iter)).isType(TokenType.TIMES) || token.isType(TokenType.DIVIDE)
		   || token.isType(TokenType.PERCENT)) {
			token = iter.next(); // Discard operator.
			boolean isTimes = token.isType(TokenType.TIMES);
			boolean isDivide = token.isType(TokenType.DIVIDE);
			boolean isPercent = token.isType(TokenType.PERCENT);
 			Reference ref2 = getReferenceExprCastNew(iter, parseOnly);
			// Integer division and remainder use long arithmetic, so 7 / 2 gives Integer 3, while
			// 7.0d / 2 gives Double 3.5. Integer division by zero throws ArithmeticException,
			// which the entry points report through their catch-all branch.
			if(ref1.canUnboxToNumeric() && ref2.canUnboxToNumeric()) {
	 			Class<?> resultType = getResultingType(ref1, ref2);
	 			if(!ref1.isFloatOrDouble() && !ref2.isFloatOrDouble()) {
	 				if(isTimes) {
	 					ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToLong() * ref2.unboxToLong(), null));
	 				} else if(isDivide) {
	 					ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToLong() / ref2.unboxToLong(), null));
	 				} else if(isPercent) {
	 					ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToLong() % ref2.unboxToLong(), null));
	 				}
	 			} else {
	 				if(isTimes) {
	 					ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToDouble() * ref2.unboxToDouble(), null));
	 				} else if(isDivide) {
	 					ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToDouble() / ref2.unboxToDouble(), null));
	 				} else if(isPercent) {
	 					ref1 = convertReferenceType(resultType, new Reference(ref1.unboxToDouble() % ref2.unboxToDouble(), null));
	 				}
	 			}
			} else if(!parseOnly) {
				throw new IllegalArgumentException("Invalid argument type(s) for operator " + token.getType());
			} else {
				ref1 = nullReference;
			}
		}
		return ref1; // No more operators at this level, return argument.
	}

	private Reference getReferenceExprCastNew(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		// Remembers the iterator position. If the parenthesis does not start a cast, the consumed
		// tokens can be pushed back and reparsed as a parenthesized expression.
		int saveIndex = iter.nextIndex();
		if(peekNext(iter).isType(TokenType.LPAREN)) { // Check for type cast reference.
			iter.next(); // Discard.
			Reference ref = null;
			Token token = peekNext(iter);
			switch(token.getType()) {
				// A cast needs a type name or primitive keyword, optionally with [] suffixes,
				// followed by ')'. Lookup failures are swallowed, so input such as "(foo)", where
				// foo names no loadable class, or "(1)" falls through to normal parsing.
				case IDENT:    case BOOLEAN: case BYTE: case CHAR:
				case SHORT:    case INT:     case LONG: case FLOAT: case DOUBLE:
					try {
						ref = getClassReference(iter, parseOnly);
					} catch (Exception e) { // Not a valid class type reference.
					}
					break;
				default:
					break;
			}
			if(ref != null && peekNext(iter).isType(TokenType.RPAREN)) { // Should be cast.
				checkNextToken(iter, TokenType.RPAREN, "Missing ')'.");
				// Only a pure type reference, with no value and a known class, counts as a cast.
				// The following operand is then converted, so "(int)3.7d" gives Integer 3.
				if(ref.getObj() == null && ref.getObjClass() != null) {
					// Is a parenthetical cast.
					return getCastReference(iter, ref.getObjClass(), parseOnly);
				}
			}
			// Back up in the iterator and evaluate expression normally (i.e. as a parenthetical expression).
			while(iter.nextIndex() > saveIndex) {
				iter.previous();
			}
		}
		
		// Object or array creation.
		if(peekNext(iter).isType(TokenType.NEW)) {
			return getNewObject(iter, parseOnly);
		}
		return getReferenceExprPreUnary(iter, parseOnly);
	}

	private Reference getReferenceExprPreUnary(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Token token = peekNext(iter);
		if(token.isType(TokenType.PLUS) || token.isType(TokenType.PLUS_PLUS)
		|| token.isType(TokenType.MINUS) || token.isType(TokenType.MINUS_MINUS)
		|| token.isType(TokenType.LOGICAL_NOT) || token.isType(TokenType.BITWISE_NOT)) {
			token = iter.next(); // Discard operator.
			boolean isPlus = token.isType(TokenType.PLUS);
			boolean isPlusPlus = token.isType(TokenType.PLUS_PLUS);
			boolean isMinus = token.isType(TokenType.MINUS);
			boolean isMinusMinus = token.isType(TokenType.MINUS_MINUS);
			boolean isLogicalNot = token.isType(TokenType.LOGICAL_NOT);
			boolean isBitwiseNot = token.isType(TokenType.BITWISE_NOT);
			// Recursing at the same level lets prefix operators stack: "-~5" gives 6, and "!!true"
			// gives true.
			Reference ref = getReferenceExprPreUnary(iter, parseOnly);
			if(!parseOnly && ref.canUnboxToNumeric()) {
				Class<?> resultType = getResultingType(ref);
				// Unary plus returns ref itself, keeping its location, and does not change the
				// type.
				if(isPlus) {
		  			return ref;
				} else if(isPlusPlus) {
					// Write the incremented value back to the variable/field (calls incrDecrValue).
					// Return the incremented value.
					Reference newRef = convertReferenceType(resultType,
			  					ref.isFloatOrDouble() ?
			  						   new Reference(ref, ref.unboxToDouble() + 1.0) :
  					  	  	 		   new Reference(ref, ref.unboxToLong() + 1));
					// newRef is computed from the value already read, while incrDecrValue re-reads
					// the value and writes it under a lock. An operand with no parent, field or
					// variable name, such as a literal, ends in NullPointerException there.
					incrDecrValue(ref, true);
					return newRef;
				} else if(isMinus) {
		  			// Negation keeps the operand's type, so if $b holds Byte -128, -$b computes
		  			// 128 and narrows back to Byte -128.
		  			return convertReferenceType(resultType,
		  					ref.isFloatOrDouble() ?
		  						   new Reference(-ref.unboxToDouble(), null) :
		  					  	   new Reference(-ref.unboxToLong(), null));
				} else if(isMinusMinus) {
					// Write the decremented value back to the variable/field (calls incrDecrValue).
					// Return the decremented value.
					Reference newRef = convertReferenceType(resultType,
			  					ref.isFloatOrDouble() ?
			  						   new Reference(ref, ref.unboxToDouble() - 1.0) :
  					  	  	 		   new Reference(ref, ref.unboxToLong() - 1));
					incrDecrValue(ref, false);
					return newRef;
				} else if(isBitwiseNot && !ref.isFloatOrDouble()) {
					return convertReferenceType(resultType, new Reference(~ref.unboxToLong(), null));
				}
				// Reached for ~ on a Float or Double, because bitwise NOT is applied only to
				// integral values.
				throw new IllegalArgumentException("Invalid unary operator for numeric value: " + token);
			}
			// ! accepts only a Boolean. In parse-only mode, any operand is accepted and
			// nullReference is returned.
			if(!parseOnly && isLogicalNot && ref.getObj() != null && Boolean.class.isInstance(ref.getObj())) {
				return new Reference(!((Boolean)ref.getObj()), null);
			} else if(parseOnly) {
				return nullReference;
			}
			// Non-numeric reference for unary operation.
			throw new IllegalArgumentException("Non-numeric value for unary " + token);
		}
		return getReferenceExprPostUnary(iter, parseOnly);
	}

	private Reference getReferenceExprPostUnary(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref = getReferenceExpr(iter, parseOnly);
		Token token = peekNext(iter);
		if(token.isType(TokenType.PLUS_PLUS) || token.isType(TokenType.MINUS_MINUS)) {
			token = iter.next(); // Discard operator.
			boolean isPlusPlus = token.isType(TokenType.PLUS_PLUS);
			// Returns the reference read before the write, so with $x holding 5, "$x++" yields 5
			// and leaves x at 6. Only one postfix operator is consumed; a second one is left as an
			// extra token.
			if(!parseOnly && ref.canUnboxToNumeric()) {
				incrDecrValue(ref, isPlusPlus);
				return ref;
			} else if(parseOnly) {
				return nullReference;
			}
			// Non-numeric reference for unary operation.
			throw new IllegalArgumentException("Non-numeric value for unary " + token);
		}
		return ref;
	}

	private void incrDecrValue(Reference ref, boolean incr) throws Exception {
		Object parent = ref.getParent();
		// The type comes from the value seen during parsing, so an Integer variable stays Integer
		// after ++. At Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
		Class<?> resultType = getResultingType(ref); // Determine final result type.
		Object syncObj = parent; // Maintain atomic sync by locking on parent, field or varname, in that order.
		if(syncObj == null) {
			syncObj = ref.getField();
		}
		if(syncObj == null) {
			syncObj = ref.getVarName();
		}
		// The read and the write below both happen while holding the chosen lock. If all three
		// choices are null, synchronized throws NullPointerException.
		synchronized(syncObj) {
			// Re-reads the stored value instead of using ref.getObj(), so the step is applied to
			// the value current at this moment.
			Object obj = readRefValue(ref);
			// Update the object value. This may change it in its parent structures.
			Reference newRef = new Reference(obj, null);
			if(incr) {
				newRef = convertReferenceType(resultType,
		  					ref.isFloatOrDouble() ?
		  						   new Reference(newRef.unboxToDouble() + 1.0, null) :
		  					  	   new Reference(newRef.unboxToLong() + 1, null));
			} else { // Decrement value.
				newRef = convertReferenceType(resultType,
		  					ref.isFloatOrDouble() ?
		  						   new Reference(newRef.unboxToDouble() - 1.0, null) :
		  					  	   new Reference(newRef.unboxToLong() - 1, null));
			}
			// Write the new Object.
			writeRefValue(ref, newRef.getObj());
		}
	}

	// Get Value pointed to by the given Reference.
	private Object readRefValue(Reference ref) throws Exception {
		// Checks sources in a fixed order: field, then variable, then a Map, List or array parent
		// with keyOrIndex. This order matches writeRefValue, so ++ reads from where it writes. For
		// static fields the parent holds the Class, which Field.get ignores.
		Field field = ref.getField();
		Object parent = ref.getParent();
		if(field != null) {
			return field.get(parent);
		}
		String varName = ref.getVarName();
		if(varName != null) {
			return vars.get(varName);
		}
		
		// A missing Map key reads as null rather than failing. List and array indexes must be
		// Integer and are bounds-checked by the list or by Array.get.
		Object key = ref.getKeyOrIndex();
		if(Map.class.isInstance(parent)) {
			Map<Object,Object> map = (Map<Object,Object>)parent;
			return map.get(key);
		}
		if(List.class.isInstance(parent)) {
			if(!Integer.class.isInstance(key)) {
				throw new IllegalArgumentException("List index must be type integer");
			}
			List<Object> list = (List<Object>)ref.getParent();
			return list.get((int)(Integer)key);
		}
		if(parent != null && parent.getClass().isArray()) {
			if(!Integer.class.isInstance(key)) {
				throw new IllegalArgumentException("Array index must be type integer");
			}
			return Array.get(parent, ((int)(Integer)key));
		}
		throw new IllegalArgumentException("Illegal lvalue.");
	}

	// Write "obj" to an existing Object pointed to by the given Reference.
	@SuppressWarnings("unchecked")
	private void writeRefValue(Reference ref, Object obj) throws Exception {
		// Field.set enforces the field's type, unwrapping and widening wrapper values for
		// primitive fields. For non-public fields it relies on the setAccessible call already made
		// in getObjField.
		Field field = ref.getField();
		Object parent = ref.getParent();
		if(field != null) {
			field.set(parent, obj);
		} else {
			String varName = ref.getVarName();
			if(varName != null) {
				vars.put(varName, obj);
			} else {
				Object key = ref.getKeyOrIndex();
				if(Map.class.isInstance(parent)) {
					Map<Object,Object> map = (Map<Object,Object>)parent;
					// put adds the key if it is absent, so a write through {key} can create a new
					// Map entry.
					map.put(key, obj);
				} else if(List.class.isInstance(parent)) {
					if(!(key instanceof Integer)) {
						throw new IllegalArgumentException("List index must be type integer");
					}
					List<Object> list = (List<Object>)parent;
					// List.set only replaces an existing element. An index equal to the size
					// throws IndexOutOfBoundsException, so a list cannot grow this way.
					list.set((int)(Integer)key, obj);
				} else if(parent != null && parent.getClass().isArray()) {
					if(!(key instanceof Integer)) {
						throw new IllegalArgumentException("Array index must be type integer");
					}
					// Array.set unwraps and widens for primitive arrays, so an Integer can go into
					// a long[] but a Long cannot go into an int[].
					Array.set(parent, (int)(Integer)key, obj);
				} else {
					throw new IllegalArgumentException("Illegal lvalue reference for write data.");
				}
			}
		}
	}

	// Recursive method for getting reference to parent object, followed by an internal object reference.
	private Reference getReferenceExpr(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref = new Reference();
		checkHasNext(iter, "Missing reference.");
		Token token = peekNext(iter);
		// Picks a primary by its first token: $ starts a variable, ( starts a nested expression, a
		// literal stands for itself, and anything else must name a class or primitive type. A bare
		// identifier is never a variable, so x.y is looked up as a class name first.
		switch(token.getType()) {
			case DOLLAR:
				iter.next(); // Discard Token.
				ref = getVariableObject(iter, parseOnly);
				break;
			case LPAREN:
				iter.next(); // Discard token.
				ref = getParenReference(iter, parseOnly);
				break;
			case BOOLEAN_CONST: case LONG_CONST:  case INT_CONST:
			case FLOAT_CONST:   case DOUBLE_CONST: case STRING_CONST:
			case NULL:
				// Found a new literal value; get the constant value here before following dot references.
				token = iter.next();
				ref = new Reference(getObjectFromToken(token), null);
				break;
			default:
				ref = getSimpleClassReference(iter, parseOnly);
				break;
		}

		// Whatever the primary is, trailing .field, .method(...), .class, {key}, [index] and
		// #OPERATION suffixes are then applied from left to right.
		return getReferenceOps(iter, ref, parseOnly);
	}

	// Get a reference specified as '$var' or '${var}'.
	private Reference getVariableObject(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		boolean lbrace = false;
		if(peekNext(iter).isType(TokenType.LBRACE)) {
			iter.next(); // Discard LBRACE.
			lbrace = true;
		}
		Token token = checkNextToken(iter, TokenType.IDENT, "Identifier expected after '$'.");
		String varName = token.getStringValue();
		// In parse-only mode an unknown name is tolerated and reads as null. The returned
		// Reference carries varName, so writes and ++/-- update vars. The braced form ${name}
		// means the same as $name.
		if(!parseOnly && !vars.containsKey(varName)) {
			throw new IllegalArgumentException("No such variable: " + varName);
		}
		if(lbrace) {
			checkNextToken(iter, TokenType.RBRACE, "Missing '}' after variable name.");
		}
		return new Reference(vars.get(varName), null, null, null, null, varName);
	}

	// Get a parenthesized reference (recursive call to getReference() method).
	private Reference getParenReference(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		// Parsing restarts at ternary level inside the parentheses, so "(1 + 2) * 3" gives 9. The
		// result keeps its location, so "($x)++" still increments x.
		Reference ref = getReference(iter, parseOnly);
		checkNextToken(iter, TokenType.RPAREN, "Missing ')'.");
		return ref;
	}

	// Get a class reference, with optional array reference at the end.
	private Reference getClassReference(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		Reference ref = getSimpleClassReference(iter, parseOnly);
		// Each [] pair makes the type one array level deeper by creating a zero-length array and
		// taking its class: String followed by [][] gives String[][].class. Cast targets use this.
		while(peekNext(iter).isType(TokenType.LBRACKET)) {
			iter.next();
			checkNextToken(iter, TokenType.RBRACKET, "']' expected in array type.");
			ref = parseOnly ? nullReference : new Reference(Array.newInstance(ref.getObjClass(), 0).getClass());
		}
		return ref;
	}

	// Get a simple class reference without array type suffix.
	private Reference getSimpleClassReference(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		checkHasNext(iter, "Type reference expected.");
		Token token = iter.next();
		switch(token.getType()) {
			case IDENT:
				String name = token.getStringValue();
				ClassNotFoundException lastEx = null;
				// Tries longer and longer dotted names until the loader finds one. For
				// java.util.List it asks for "java", then "java.util", then "java.util.List",
				// caching each miss. The first hit ends the name, so whatever follows, as in
				// Math.PI, is handled as member access. Because '$' is an identifier character
				// after the first letter, Outer$Inner arrives here as a single name.
				while(true) {
					try {
						return new Reference(findClassBySimpleName(name));
					} catch(ClassNotFoundException e) {
						lastEx = e;
						// Try appending another qualified identifier, just in case.
						if(iter.next().isType(TokenType.DOT)) {
							checkHasNext(iter, "Identifier expected after '.'.");
							token = iter.next();
							if(token.isType(TokenType.IDENT)) {
								name += "." + token.getStringValue();
								continue; // Additional identifier found; keeping looking for match.
							}
						}
						throw lastEx;
					}
				}
			case BOOLEAN: case BYTE: case CHAR:   case SHORT:
			case INT:     case LONG: case FLOAT:  case DOUBLE:
				// A primitive keyword gives the class from getPrimClass, as in int.class or a cast
				// to (long).
				return new Reference(getPrimClass(token.getType()));
			default:
				throw new ParseException("Unexpected token " + token, iter.previousIndex());
		}
	}

	// Determine if we have complete reference object, or a reference follow-on method to accept.
	private Reference getReferenceOps(ListIterator<Token> iter, Reference ref, boolean parseOnly) throws Exception {
		// Applies suffix operators in a loop until a token other than ., #, { or [ appears. That
		// token is left for the enclosing operator level.
		while(iter.hasNext()) {
			Token peekTok = peekNext(iter);
			if(peekTok.isType(TokenType.DOT) || peekTok.isType(TokenType.HASHTAG) ||
			   peekTok.isType(TokenType.LBRACE) || peekTok.isType(TokenType.LBRACKET)) {
				ref = getReferenceOp(iter, ref, parseOnly);
			} else {
				return ref; // Return reference object.
			}
		}
		return ref; // Return reference object.
	}

	private Reference getReferenceOp(ListIterator<Token> iter, Reference ref, boolean parseOnly) throws Exception {
		Token token = iter.next();
		switch(token.getType()) {
			case DOT: // Another level of parent/object reference follows.
				checkHasNext(iter, "Missing identifer following '.'.");
				token = iter.next();
				switch(token.getType()) {
					case IDENT:
						// An identifier followed by '(' is a method call, and any other identifier
						// is a field. On a class reference both resolve statically, because the
						// target object is null.
						if(peekNext(iter).isType(TokenType.LPAREN)) {
							ref = getMethodCall(iter, token.getStringValue(), ref, parseOnly);
						} else { // Must be field value.
							ref = getObjFieldValue(token.getStringValue(), ref, parseOnly);
						}
						break;
					// .class yields the runtime class of the value, or the referenced type for a
					// type reference. So String.class gives String.class, and $x.class gives the
					// class of x's current value.
					case CLASS:
						ref = getObjClass(ref);
						break;		
					default:
						throw new ParseException("Unexpected token: " + token, iter.previousIndex());
				}
				break;
			case LBRACE: // Map reference follows.
				ref = getMapRef(iter, ref, parseOnly);
				break;
			case LBRACKET: // Array/List reference follows.
				ref = getArrayListRef(iter, ref, parseOnly);
				break;
			// The four reflective operations and LIST return ArrayLists that a following ("regex")
			// filter can narrow. FORMAT returns reformatted toString text, and SIZE returns the
			// size estimate. Example: $o#METHODS("get") lists the methods of o's class whose
			// signature text contains get.
			case HASHTAG: // Reflection/utility operation follows.
				token = checkNextToken(iter, TokenType.IDENT, "Missing identifer following ':'.");
				switch(token.getStringValue()) {
					case "CONSTRUCTORS":
						ref = getOptionalFilter(iter, getClassConstructors(ref, parseOnly), parseOnly);
						break;
					case "METHODS":
						ref = getOptionalFilter(iter, getClassMethods(ref, parseOnly), parseOnly);
						break;
					case "FIELDS":
						ref = getOptionalFilter(iter, getClassFields(ref, parseOnly), parseOnly);
						break;
					case "CLASSES":
						ref = getOptionalFilter(iter, getClasses(ref, parseOnly), parseOnly);
						break;
					case "LIST":
						ref = getOptionalFilter(iter, getToList(ref, parseOnly), parseOnly);
						break;
					case "FORMAT":
						ref = parseOnly ? nullReference : toFormattedString(ref);
						break;
					case "SIZE":
						ref = parseOnly ? nullReference : new Reference(estimateSize(ref.getObj()), ref.getObj());
						break;
					default:
						throw new ParseException("Unrecognized identifier: " + token, iter.previousIndex());
				}
				break;
			default:
				throw new ParseException("Unexpected token: " + token, iter.previousIndex());
		}
		return ref;
	}

	@SuppressWarnings("unchecked")
	private Reference getOptionalFilter(ListIterator<Token> iter, Reference ref, boolean parseOnly) throws Exception {
		// Without a following '(', the list is returned unfiltered. Inside the parentheses, a
		// leading '!' inverts the match. The rest is any expression that must evaluate to a
		// String, which is used as a regular expression against each element's toString().
		if(peekNext(iter).isType(TokenType.LPAREN)) {
			iter.next(); // Discard.
			boolean reverse = false;
			if(peekNext(iter).isType(TokenType.LOGICAL_NOT)) {
				reverse = true; // Reverse the filter match.
				iter.next();
			}
			checkHasNext(iter, "Missing String value in filter specification.");
			Reference filterRef = getReference(iter, parseOnly);
			if(!String.class.isInstance(filterRef.getObj())) {
				throw new ParseException("String value required in filter specification.", iter.previousIndex());
			}
			checkNextToken(iter, TokenType.RPAREN, "Missing ')' in filter specification.");
			if(ref.getObj() != null) {
				Class<?> clazz = ref.getObj().getClass();
				boolean isArray = false;
				List<Object> list;
				if(clazz.isArray()) {
					isArray = true;
					list = Arrays.asList(ref.getObj());
				} else {
					list = (List<Object>)getToList(ref, parseOnly).getObj();
				}
				List<Object> filtList = new ArrayList<>();
				String filter = (String)filterRef.getObj();
				// Unless anchored, the pattern gets .* added on each side so it can match
				// anywhere: "get" becomes ".*get.*", while "^public" becomes "^public.*" and
				// matches only at the start.
				if(filter.isEmpty() || filter.charAt(0) != '^') {
					filter = ".*" + filter; // Auto-append wildcard match to beginning of filter.
				}
				if(filter.charAt(filter.length() - 1) != '$') {
					filter += ".*";         // Auto-append wildcard match to end of filter.
				}
				for(Object obj : list) {
					// With '!', the kept elements are those that do not match, and null elements
					// are kept. Without '!', null elements are dropped.
					if(reverse && (obj == null || !obj.toString().matches(filter))) {
						filtList.add(obj); // Reverse filter as "not matches".
					} else if(!reverse && obj != null && obj.toString().matches(filter)) {
						filtList.add(obj); // Match filter.
					}
				}
				if(isArray) {
					ref = new Reference(Array.newInstance(clazz.getComponentType(), filtList.size()), ref.getObj());
					int i = 0;
					for(Object obj : filtList) {
						Array.set(ref.getObj(), i++, obj);
					}
				} else {
					// The filtered list keeps the unfiltered value as its parent.
					ref = new Reference(filtList, ref.getObj());
				}
			}
		}
		return ref;
	}

	/**
	 * Collects public and declared constructors into a HashSet to drop duplicates, so the order of
	 * the list is unspecified. In parse-only mode the list is empty. The class is the value's
	 * runtime class, or the referenced type for a class reference.
	 */
	private Reference getClassConstructors(Reference ref, boolean parseOnly) throws Exception {
		Set<Constructor<?>> constructors = new HashSet<>();
		if(!parseOnly) {
			Class<?> clazz = ref.getObjClass();
			for(Constructor<?> constructor : clazz.getConstructors()) {
				constructors.add(constructor);
			}
			for(Constructor<?> constructor : clazz.getDeclaredConstructors()) {
				constructors.add(constructor);
			}
		}
		return new Reference(new ArrayList<Constructor<?>>(constructors), ref.getObj());
	}

	/**
	 * getMethods adds public methods, inherited ones included, and getDeclaredMethods adds this
	 * class's own non-public ones. Non-public methods declared only in superclasses are not
	 * included. Order is unspecified because of the HashSet.
	 */
	private Reference getClassMethods(Reference ref, boolean parseOnly) throws Exception {
		Set<Method> methods = new HashSet<>();
		if(!parseOnly) {
			Class<?> clazz = ref.getObjClass();
			for(Method method : clazz.getMethods()) {
				methods.add(method);
			}
			for(Method method : clazz.getDeclaredMethods()) {
				methods.add(method);
			}
		}
		return new Reference(new ArrayList<Method>(methods), ref.getObj());
	}

	/**
	 * Unlike methods, fields are collected from every superclass, private ones included. expandRef
	 * uses this same list.
	 */
	private Reference getClassFields(Reference ref, boolean parseOnly) throws Exception {
		Set<Field> fields = new HashSet<>();
		if(!parseOnly) {
			Class<?> clazz = ref.getObjClass();
			for(Field field : clazz.getFields()) { // Add public fields from class and parent classes.
				fields.add(field);
			}
			while(clazz != null) { // Add all declared fields if not already included.
				for(Field field : clazz.getDeclaredFields()) {
					fields.add(field);
				}
				clazz = clazz.getSuperclass();
			}
		}
		return new Reference(new ArrayList<Field>(fields), ref.getObj());
	}

	/**
	 * getClasses returns only public member classes, inherited ones included, so non-public nested
	 * classes are not listed.
	 */
	private Reference getClasses(Reference ref, boolean parseOnly) throws Exception {
		Set<Class<?>> classes = new HashSet<>();
		if (!parseOnly) {
			Class<?> clazz = ref.getObjClass();
			for (Class<?> sclazz : clazz.getClasses()) {
				classes.add(sclazz);
			}
		}
		return new Reference(new ArrayList<Class<?>>(classes), ref.getObj());
	}

	private Reference getMethodCall(ListIterator<Token> iter, String name, Reference ref, boolean parseOnly) throws Exception {
		iter.next(); // Discard.
		List<Object> args = new ArrayList<>();
		boolean argRequired = false;
		// Each argument is a full expression, so "f($a + 1, g())" works. A trailing comma before
		// ')' is rejected through argRequired.
		while(iter.hasNext()) {
			if(peekNext(iter).isType(TokenType.RPAREN)) {
				if(!argRequired) {
					break;
				}
				// Error: extra argument(s) after COMMA.
				throw new ParseException("Syntax error in method argument list.", iter.previousIndex());
			}
			Reference arg = getReference(iter, parseOnly);
			args.add(arg.getObj());
			argRequired = false;
			if(peekNext(iter).isType(TokenType.COMMA)) {
				iter.next();
				argRequired = true;
			}
		}
		checkNextToken(iter, TokenType.RPAREN, "Missing ')' after method reference.");
		// Arguments are still parsed in parse-only mode, so the iterator ends up past ')', but
		// nothing is invoked.
		if(parseOnly) {
			return nullReference;
		}
		Class<?> clazz = ref.getObjClass();
		// setAccessible allows private methods to be called. For a class reference getObj() is
		// null, so only static methods can be called. An exception thrown by the called method
		// arrives wrapped in InvocationTargetException. The result records the target object as
		// its parent.
		Method method = findClassMethod(clazz, name, args);
		method.setAccessible(true);
		return new Reference(method.invoke(ref.getObj(), prepareArgs(args, method.getParameterTypes(),
				method.isVarArgs())), ref.getObj(), null, null, method);
	}

	// If isVarArgs is true and there are fewer args than params, append a
	// null for the varargs parameter. If there are more args than params,
	// or the last arg is a single non-null value that is not an array, move
	// the varargs args into a new array (of the varargs parameter's component
	// type) and append that array to the args list.
	private Object[] prepareArgs(List<Object> args, Class<?>[] paramTypes, boolean isVarArgs) {
		if(isVarArgs) {
			int count = paramTypes.length;
			int size = args.size();
			// Example for a method (String, Object...), where count is 2: args ["a"] gets a null
			// appended; ["a", 1, 2] becomes ["a", Object[]{1, 2}]; ["a", 1] becomes ["a",
			// Object[]{1}]; and ["a", someObjectArray] is passed unchanged.
			if(size < count) { // Add null arg; call func with no varargs.
				args.add(null);
			} else {
				Object arg = args.get(size - 1);
				if(size > count || (arg != null && arg.getClass().isArray() == false)) {
					// If there are more args, move the additional args into
					// varargs array (dimension 1).  Also, if it is a single value
					// (not an array), move it into the vararg array.
					Object varArgAr = Array.newInstance(paramTypes[count - 1].getComponentType(), size - count + 1);
					for(int i = count - 1; i < size; ++i) {
						Array.set(varArgAr, i - (count - 1), args.get(i));
					}
					// Remove vararg args from main args list.
					for(int i = size - 1; i >= count - 1; --i) {
						args.remove(i);
					}
					args.add(varArgAr);
				}
			}
		}
		return args.toArray();
	}

	@SuppressWarnings("unchecked")
	private Reference getNewObject(ListIterator<Token> iter, boolean parseOnly) throws Exception {
		if(!iter.next().isType(TokenType.NEW)) {
			throw new ParseException("Parser is out of sync.", iter.previousIndex());
		}
		// An optional ':' directly after new is accepted and ignored.
		if(peekNext(iter).isType(TokenType.COLON)) {
			iter.next(); // Discard.
		}
		checkHasNext(iter, "Token expected after keyword 'new'.");
		Token token = peekNext(iter);
		switch(token.getType()) {
			case IDENT: case BOOLEAN: case BYTE: case CHAR:
			case SHORT: case INT:     case LONG: case FLOAT: case DOUBLE:
				Reference ref = getSimpleClassReference(iter, parseOnly);
				// Array creation: "new int[3]" and "new int[2][3]" build sized arrays. "new int[]"
				// has no size, so it must be followed by an initializer list, with an optional '='
				// before it, as in "new int[] {1, 2}" or "new int[] = {1, 2}".
				if(peekNext(iter).isType(TokenType.LBRACKET)) {
					ref = getArrayRef(iter, ref.getObjClass(), 0, new ArrayList<Integer>(), parseOnly);
					if(ref.getObj() == null) { // Get array/list initializer, if there is one.
						if(peekNext(iter).isType(TokenType.EQUALS)) {
							iter.next(); // Discard.
						}
						checkNextToken(iter, TokenType.LBRACE, "Initializer list expected.");
						ref = getRefObjArray(iter, null, ref.getObjClass(), parseOnly);
					}
				} else {
					// Object creation runs a constructor, and an optional {...} then fills the new
					// object. A Map takes key, value pairs, as in new java.util.HashMap() {"a",
					// 1}. A Collection takes elements, as in new java.util.ArrayList() {1, 2}.
					ref = getConstructedObject(iter, ref.getObjClass(), parseOnly);
					// Get map/list initializer, if there is one.
					if(peekNext(iter).isType(TokenType.LBRACE)) {
						iter.next();
						if(ref.getObj() instanceof Map) {
							ref = getRefObjMap(iter, (Map<Object,Object>)ref.getObj(), parseOnly);
						} else if(ref.getObj() instanceof Collection) {
							ref = getRefObjArray(iter, (Collection<Object>)ref.getObj(), null, parseOnly);
						} else {
							throw new IllegalArgumentException("Initializer used with non-Map/Collection type.");
						}
					}
				}
				return ref;
			default:
				throw new ParseException("Type name expected after keyword 'new'.", iter.previousIndex());
		}
		
	}

	private Reference getArrayRef(ListIterator<Token> iter, Class<?> arClass, int depth, List<Integer> dims, boolean parseOnly) throws Exception {
		checkNextToken(iter, TokenType.LBRACKET, "Expected '['.");
		// A size is read only while every earlier bracket was sized (dims.size() == depth); after
		// the first empty [], each further bracket just makes arClass deeper. So "new int[2][]"
		// gives an int[2][] whose rows are null, while "new int[][2]" fails because ']' is
		// expected where the 2 stands.
		if((dims.size() == depth) && peekNext(iter).isType(TokenType.INT_CONST)) {
			Integer dim = (Integer)iter.next().getValue();
			if(dim < 0) {
				throw new ParseException("Negative dimension not allowed.", iter.previousIndex());
			}
			dims.add(dim);
		} else {
			arClass = Array.newInstance(arClass,  0).getClass();
		}
		checkNextToken(iter, TokenType.RBRACKET, "Expected ']'.");
		Reference ref;
		if(peekNext(iter).isType(TokenType.LBRACKET)) {
			ref = getArrayRef(iter, arClass, depth + 1, dims, parseOnly);
		} else if(dims.isEmpty()) {
			// With no sized dimension at all, only the array type is returned, with obj null.
			// getNewObject takes this as the signal to read an initializer.
			ref = new Reference(arClass);
		} else {
			ref = new Reference(getArrayObject(arClass, dims), null);
		}
		return ref;
	}

	/**
	 * Array.newInstance with several lengths allocates every sized level, so component int with
	 * dims [2, 3] gives an int[2][3] filled with zeros.
	 */
	private Object getArrayObject(Class<?> arClass, List<Integer> dimensions) {
		int[] dims = new int[dimensions.size()];
		for(int i = 0; i < dimensions.size(); ++i) {
			dims[i] = dimensions.get(i);
		}
		return Array.newInstance(arClass, dims);
	}

	/**
	 * Maps primitive keyword tokens to their primitive classes. Any other token, BOOLEAN included,
	 * gives null.
	 */
	private Class<?> getPrimClass(TokenType type) {
		switch(type) {
			case BYTE:
				return byte.class;
			case CHAR:
				return char.class;
			case SHORT:
				return short.class;
			case INT:
				return int.class;
			case LONG:
				return long.class;
			case FLOAT:
				return float.class;
			case DOUBLE:
				return double.class;
			default:
				return null;
		}
	}

	/**
	 * Maps each primitive keyword, BOOLEAN included, to its wrapper class, and any other token to
	 * null.
	 */
	private Class<?> getPrimObjClass(TokenType type) {
		switch(type) {
			case BOOLEAN:
				return Boolean.class;
			case BYTE:
				return Byte.class;
			case CHAR:
				return Character.class;
			case SHORT:
				return Short.class;
			case INT:
				return Integer.class;
			case LONG:
				return Long.class;
			case FLOAT:
				return Float.class;
			case DOUBLE:
				return Double.class;
			default:
				return null;
		}
	}

	// Get reference to cast type, according to what's in parenthesis.
	private Reference getCastReference(ListIterator<Token> iter, Class<?> clazz, boolean parseOnly) throws Exception {
		// The operand is parsed at cast level, so a cast binds tighter than binary operators:
		// "(int)3.7d + 1" evaluates as 3 + 1.
		Reference ref = getReferenceExprCastNew(iter, parseOnly);
		if(ref.getObj() != null) {
			boolean bType = false;
			boolean bValue = false;
			boolean lType = false;
			long lValue = 0;
			boolean dType = false;
			double dValue = 0.0;
			boolean sType = false;
			String sValue = null;

			// The flags record which conversions are possible. Integral wrappers and Character
			// fill lValue. Float and Double fill both dValue and the truncated lValue, so float
			// and double targets keep the fraction while integral targets truncate it.
			if(Boolean.class.isInstance(ref.getObj())) {
				bValue = (Boolean)ref.getObj();
				bType = true;
			} else if(Byte.class.isInstance(ref.getObj())) {
				lValue = ((Byte)ref.getObj()).longValue();
				lType = true;
			} else if(Character.class.isInstance(ref.getObj())) {
				lValue = ((Character)ref.getObj()).charValue();
				lType = true;
			} else if(Short.class.isInstance(ref.getObj())) {
				lValue = ((Short)ref.getObj()).longValue();
				lType = true;
			} else if(Integer.class.isInstance(ref.getObj())) {
				lValue = ((Integer)ref.getObj()).longValue();
				lType = true;
			} else if(Long.class.isInstance(ref.getObj())) {
				lValue = (Long)ref.getObj();
				lType = true;
			} else if(Float.class.isInstance(ref.getObj())) {
				dValue = (Float)ref.getObj();
				dType = true;
				lValue = ((Float)ref.getObj()).longValue();
				lType = true;
			} else if(Double.class.isInstance(ref.getObj())) {
				dValue = (Double)ref.getObj();
				dType = true;
				lValue = ((Double)ref.getObj()).longValue();
				lType = true;
			} else if(String.class.isInstance(ref.getObj())) {
				sType = true;
				sValue = (String)ref.getObj();
			}
			// Numeric targets use Java narrowing casts on lValue, so (byte)300 gives 44, and
			// (int)-2.9d gives -2.
			if(bType && (boolean.class.equals(clazz) || Boolean.class.equals(clazz))) {
				return new Reference(new Boolean(bValue), ref.getObj());
			} else if(lType && (byte.class.equals(clazz) || Byte.class.equals(clazz))) {
				return new Reference(new Byte((byte)lValue), ref.getObj());
			} else if(lType && (char.class.equals(clazz) || Character.class.equals(clazz))) {
				return new Reference(new Character((char)lValue), ref.getObj());
			} else if(lType && (short.class.equals(clazz) || Short.class.equals(clazz))) {
				return new Reference(new Short((short)lValue), ref.getObj());
			} else if(lType && (int.class.equals(clazz) || Integer.class.equals(clazz))) {
				return new Reference(new Integer((int)lValue), ref.getObj());
			} else if(lType && (long.class.equals(clazz) || Long.class.equals(clazz))) {
				return new Reference(new Long(lValue), ref.getObj());
			} else if(lType && (float.class.equals(clazz) || Float.class.equals(clazz))) {
				return new Reference(new Float(dType ? (float)dValue : (float)lValue), ref.getObj());
			} else if(lType && (double.class.equals(clazz) || Double.class.equals(clazz))) {
				return new Reference(new Double(dType ? dValue : (double)lValue), ref.getObj());
			} else if(sType && sValue != null && sValue.length() == 1 && Character.class.equals(clazz)) {
				// A one-character String converts only when the target is the wrapper Character. A
				// cast written with the char keyword produces char.class, which this test does not
				// cover.
				return new Reference(new Character(sValue.charAt(0)), ref.getObj());
			}
		}
		// Everything else goes through Class.cast, which passes null and compatible objects
		// through and throws ClassCastException otherwise. For a primitive target class, any
		// non-null value is rejected. The original value becomes the parent of the result.
		return new Reference(clazz.cast(ref.getObj()), ref.getObj());
	}

	// Fill a Map (a new HashMap if none is given) from an initializer list of "key, value" pairs.
	private Reference getRefObjMap(ListIterator<Token> iter, Map<Object,Object> map, boolean parseOnly) throws Exception {

		if(map == null ) {
			map = new HashMap<>();
		}
		boolean refRequired = false;
		// Entries are key, value pairs flattened into one list, as in {k1, v1, k2, v2}. A missing
		// comma between key and value is an error, and a trailing comma is caught after the
		// closing brace. A later duplicate key overwrites the earlier one.
		while(!peekNext(iter).isType(TokenType.RBRACE)) {
			Reference key = getReference(iter, parseOnly);
			checkNextToken(iter, TokenType.COMMA, "',' expected after Map key.");
			Reference value = getReference(iter, parseOnly);
			if(!parseOnly) {
				map.put(key.getObj(), value.getObj());
			}
			refRequired = false;
			if(peekNext(iter).isType(TokenType.COMMA)) {
				iter.next();
				refRequired = true; // Required when COMMA is present.
			}
		}
		iter.next(); // Discard RBRACE.
		if(refRequired) {
			// Extra comma at end; still more args expected, but we found end.
			throw new ParseException("Reference expected after ','.", iter.previousIndex());
		}
		return new Reference(map, null);
	}

	@SuppressWarnings("unchecked")
	private Reference getRefObjArray(ListIterator<Token> iter, Collection<Object> refList, Class<?> arClass, boolean parseOnly) throws Exception {
		boolean toArray = false;
		// For arrays, arClass is the array type itself, such as int[].class, and values are
		// gathered in a list so the array can be sized afterwards. For a Collection, values are
		// added to it directly.
		if(refList == null) { // Initializer list is for an array; collect the references in a list first.
			if(!parseOnly && !arClass.isArray()) {
				throw new IllegalArgumentException("Initializer list for non-array type.");
			}
			refList = new ArrayList<Object>();
			toArray = true;
		}
		boolean refRequired = false;
		checkHasNext(iter, "Token expected after '{'.");
		while(!peekNext(iter).isType(TokenType.RBRACE)) {
			Reference ref;
			// A nested {...} inside an array initializer builds a sub-array of the component type,
			// so new int[][] {{1, 2}, {3}} gives a jagged int[][].
			if(toArray && peekNext(iter).isType(TokenType.LBRACE)) { // Multi-dimensional array, initializer assumed.
				iter.next(); //Discard.
				ref = getRefObjArray(iter, null, arClass.getComponentType(), parseOnly);
			} else {
				ref = getReference(iter, parseOnly);
			}
			if(!parseOnly) {
				refList.add(ref.getObj());
			}
			refRequired = false;
			if(peekNext(iter).isType(TokenType.COMMA)) {
				iter.next();
				refRequired = true; // Required when COMMA is present.
			}
		}
		iter.next(); // Discard RBRACE.
		if(refRequired) {
			// Extra comma at end; still more args expected, but we found end.
			throw new ParseException("Reference expected after ','.", iter.previousIndex());
		}
		if(toArray) {
			Class<?> componentType = arClass.getComponentType();
			Object array = Array.newInstance(componentType, refList.size());
			int i = 0;
			for(Object ref : refList) {
				// Primitive components need the exact wrapper: new long[] {1} fails with
				// ClassCastException because 1 is an Integer, while {1L} works. A null element
				// fails when it is unwrapped.
				if(byte.class.equals(componentType)) {
					Array.setByte(array, i++, (Byte)ref);
				} else if(char.class.equals(componentType)) {
					Array.setChar(array, i++, (Character)ref);
				} else if(short.class.equals(componentType)) {
					Array.setShort(array, i++, (Short)ref);
				} else if(int.class.equals(componentType)) {
					Array.setInt(array, i++, (Integer)ref);
				} else if(long.class.equals(componentType)) {
					Array.setLong(array, i++, (Long)ref);
				} else if(float.class.equals(componentType)) {
					Array.setFloat(array, i++, (Float)ref);
				} else if(double.class.equals(componentType)) {
					Array.setDouble(array, i++, (Double)ref);
				} else {
					Array.set(array, i++, ref);
				}
			}
			return new Reference(array, null);
		}
		return new Reference(refList, null);
	}

	private Reference getConstructedObject(ListIterator<Token> iter, Class<?> clazz, boolean parseOnly) throws Exception {
		checkNextToken(iter, TokenType.LPAREN, "Arg list expected after 'new <className>'.");
		List<Object> args = new ArrayList<>();
		boolean argRequired = false;
		// Argument parsing works the same way as in getMethodCall, with the same trailing-comma
		// check.
		while(iter.hasNext()) {
			if(peekNext(iter).isType(TokenType.RPAREN)) {
				if(!argRequired) {
					break;
				}
				// Error: extra argument(s) after COMMA.
				throw new ParseException("Syntax error in method argument list.", iter.previousIndex());
			}
			Reference arg = getReference(iter, parseOnly);
			args.add(arg.getObj());
			argRequired = false;
			if(peekNext(iter).isType(TokenType.COMMA)) {
				iter.next();
				argRequired = true;
			}
		}
		checkNextToken(iter, TokenType.RPAREN, "Missing ')' after constructor arguments.");
		if(parseOnly) {
			return nullReference;
		}
		// Constructors are matched the same way as methods, public ones first and then declared
		// ones. setAccessible allows private constructors. An exception thrown by the constructor
		// arrives wrapped in InvocationTargetException.
		Constructor<?> constructor = findConstructor(clazz, args);
		constructor.setAccessible(true);
		return new Reference(constructor.newInstance(prepareArgs(args, constructor.getParameterTypes(),
				constructor.isVarArgs())), null);
	}

	// Use introspection to find a matching method.
	// First check public methods, then declared methods (includes private).
	private Method findClassMethod(Class<?> clazz, String name, List<Object> args) throws Exception {
		Method method = findMatchingMethod(clazz.getMethods(), name, args);
		if(method == null) {
			method = findMatchingMethod(clazz.getDeclaredMethods(), name, args);
		}
		if(method == null) {
			throw new NoSuchMethodException(name);
		}
		return method;
	}

	/**
	 * Returns the first method with this name whose parameters accept the arguments, in the order
	 * reflection lists them. Overloads are not ranked, so the choice among overloads that all
	 * accept the arguments follows that order.
	 */
	private Method findMatchingMethod(Method[] methods, String name, List<Object> args) {
		for(Method method : methods) {
			if(method.getName().equals(name)) {
				if(typesMatch(method.getParameterTypes(), method.isVarArgs(), args)) {
					return method;
				}
			}
		}
		return null;
	}

	// Use introspection to find a matching constructor.
	// First check public constructors, then declared constructors (includes private).
	private Constructor<?> findConstructor(Class<?> clazz, List<Object> args) throws Exception {
		Constructor<?> constructor = findMatchingConstructor(clazz.getConstructors(), args);
		if(constructor == null) {
			constructor = findMatchingConstructor(clazz.getDeclaredConstructors(), args);
		}
		if(constructor == null) {
			throw new NoSuchMethodException(clazz.getName());
		}
		return constructor;
	}

	private Constructor<?> findMatchingConstructor(Constructor<?>[] constructors, List<Object> args) {
		for(Constructor<?> constructor : constructors) {
			if(typesMatch(constructor.getParameterTypes(), constructor.isVarArgs(), args)) {
				return constructor;
			}
		}
		return null;
	}

	private boolean typesMatch(Class<?>[] parameterTypes, boolean isVarArgs, List<Object> args) {
		if(isVarArgs) { // Vararg list may have zero number of additional args.
			if(parameterTypes.length > args.size() + 1) {
				return false;
			}
		} else if(parameterTypes.length != args.size()) {
			return false;
		}
		// Example for (String, int...): ("a") matches with no varargs; ("a", 1, 2) matches after
		// checking 1 and 2 against int; ("a", intArray) matches the array directly at the last
		// position.
		int i = 0;
		for(Class<?> paramType : parameterTypes) {
			if(isVarArgs && i == parameterTypes.length - 1) {
				if(i == args.size() - 1 && typeMatch(paramType, args.get(i))) {
					return true; // Args matched array; we're done.
				}
				while(i < args.size()) { // Check additional arg types.
					if(!typeMatch(paramType.getComponentType(), args.get(i++))) {
						return false;
					}
				}
			} else if(!typeMatch(paramType, args.get(i++))) {
				return false;
			}
		}
		return true;
	}

	private boolean typeMatch(Class<?> paramType, Object arg) {
		if(paramType == null) {
			return false;
		}
		// A primitive parameter accepts only its own wrapper, with no widening: a long parameter
		// rejects the Integer from literal 5, so 5L must be written. A null argument matches any
		// parameter, primitive ones included. Reference parameters accept subclasses through
		// isInstance.
		if(paramType.isPrimitive()) {
			if((paramType.equals(byte.class) && Byte.class.isInstance(arg)) || (paramType.equals(char.class) && Character.class.isInstance(arg)) ||
			   (paramType.equals(int.class) && Integer.class.isInstance(arg)) || (paramType.equals(long.class) && Long.class.isInstance(arg)) ||
			   (paramType.equals(short.class) && Short.class.isInstance(arg)) || (paramType.equals(float.class) && Float.class.isInstance(arg)) ||
			   (paramType.equals(double.class) && Double.class.isInstance(arg)) || (paramType.equals(boolean.class) && Boolean.class.isInstance(arg))) {
				return true;
			}
		}
		if(arg == null || paramType.isInstance(arg)) {
			return true;
		}
		return false;
	}

	private Reference getObjClass(Reference ref) throws Exception {
		return new Reference(ref.getObjClass(), ref.getObj());
	}

	private Field getObjField(String name, Reference ref) throws Exception {
		Class<?> clazz = ref.getObjClass();
		Field field = null;
		try {
			field = clazz.getField(name);
		} catch (NoSuchFieldException e) { // Check declared fields for specified class and all parent classes.
			// Falls back to declared fields, walking up from the value's class, so private and
			// protected fields are found. When a subclass hides a superclass field, the nearest
			// declaration wins.
			while(clazz != null && field == null) {
				try {
					field = clazz.getDeclaredField(name);
				} catch(NoSuchFieldException e1) {
				}
				clazz = clazz.getSuperclass();
			}
			if(field == null) {
				throw new NoSuchFieldException(name);
			}
		}
		// The same Field object is stored in the returned Reference, so this setAccessible call
		// also covers later writes and ++/-- through readRefValue and writeRefValue.
		field.setAccessible(true);
		return field;
	}

	private Reference getObjFieldValue(String name, Reference ref, boolean parseOnly) throws Exception {
		if(parseOnly) {
			return nullReference;
		}
		// Arrays have no reflective length field, so .length is answered with Array.getLength.
		// That result has no field or key, so writeRefValue rejects writes to it.
		if("length".equals(name) && ref.getObj() != null && ref.getObj().getClass().isArray()) {
			return new Reference(Array.getLength(ref.getObj()), ref.getObj());
		}
		Field field = getObjField(name, ref);
		// For a static field reached through a class reference, the Class itself is stored as the
		// parent. Field.get and Field.set ignore it, and incrDecrValue can lock on it.
		return new Reference(field.get(ref.getObj()), ref.getObj() != null ? ref.getObj() : ref.getClazz(), null,
				field, null);
	}

	@SuppressWarnings("unchecked")	// Get Map reference.
	private Reference getMapRef(ListIterator<Token> iter, Reference ref, boolean parseOnly) throws Exception {
		if(!parseOnly && ref.getObj() == null) {
			throw new NullPointerException("Illegal Map reference on null object.");
		}
		if(!parseOnly && !(ref.getObj() instanceof Map)) {
			throw new IllegalStateException("Illegal Map reference on non-Map object.");
		}
		// The key is any expression, and lookup uses the map's own equality, so a Map keyed by
		// Long needs {1L} rather than {1}. An absent key reads as null but keeps the map and key,
		// so the entry can still be written.
		Reference key = getReference(iter, parseOnly);
		checkNextToken(iter, TokenType.RBRACE, "Missing '}' after Map key.");
		if(parseOnly) {
			return nullReference;
		}
		Map<Object, Object> map = (Map<Object, Object>)ref.getObj();
		return new Reference(map.get(key.getObj()), map, key.getObj(), null, null);
	}

	@SuppressWarnings("unchecked")	// Get Array or List reference.
	private Reference getArrayListRef(ListIterator<Token> iter, Reference ref, boolean parseOnly) throws Exception {
		if(!parseOnly && ref.getObj() == null) {
			throw new NullPointerException("Array/List reference on object with null value.");
		}
		Reference key = getReference(iter, parseOnly);
		// Indexes must evaluate to Integer; a Long such as 1L is rejected even when it is small.
		if(!parseOnly && !(key.getObj() instanceof Integer)) {
			throw new IllegalArgumentException("Array/List index must be type integer");
		}
		if(parseOnly) {
			ref = nullReference;
		} else if(ref.getObj().getClass().isArray()) {
			// The element is fetched before ']' is checked, so an out-of-range index reports the
			// bounds error first. The container and index are kept for writes and ++/--.
			ref = new Reference(Array.get(ref.getObj(), (int)(Integer)key.getObj()), ref.getObj(), key.getObj(), null, null);
		} else if(ref.getObj() instanceof List) {
			List<Object> list = (List<Object>)ref.getObj();
			ref = new Reference(list.get((int)(Integer)key.getObj()), list, key.getObj(), null, null);
		} else {
			throw new IllegalStateException("Illegal Array reference on non-Array/List object.");
		}
		checkNextToken(iter, TokenType.RBRACKET, "Missing ']' after Array/List specification.");
		return ref;
	}

	// Convert object or array reference to list of references.
	@SuppressWarnings("unchecked")
	private Reference getToList(Reference ref, boolean parseOnly) throws Exception {
		List<Object> retList = new ArrayList<>();
		if(!parseOnly) {
			if(ref.getObj() == null) {
				throw new NullPointerException("null");
			}
			Class<?> clazz = ref.getObj().getClass();
			// Primitive arrays cannot be cast to Object[], so their elements are boxed one by one.
			if(clazz.isArray()) {
				Class<?> componentType = clazz.getComponentType();
				if(byte.class.equals(componentType)) {
					for(byte b : (byte[])ref.getObj()) {
						retList.add(b);
					}
				} else if(char.class.equals(componentType)) {
					for(char c : (char[])ref.getObj()) {
						retList.add(c);
					}
				} else if(short.class.equals(componentType)) {
					for(short s : (short[])ref.getObj()) {
						retList.add(s);
					}
				} else if(int.class.equals(componentType)) {
					for(int n : (int[])ref.getObj()) {
						retList.add(n);
					}
				} else if(long.class.equals(componentType)) {
					for(long l : (long[])ref.getObj()) {
						retList.add(l);
					}
				} else if(float.class.equals(componentType)) {
					for(float f : (float[])ref.getObj()) {
						retList.add(f);
					}
				} else if(double.class.equals(componentType)) {
					for(double d : (double[])ref.getObj()) {
						retList.add(d);
					}
				} else {
					for(Object o : (Object[])ref.getObj()) {
						retList.add(o);
					}
				}
			} else if(ref.getObj() instanceof Collection) {
				Collection<?> collection = (Collection<?>)ref.getObj();
				for(Object obj : collection) {
					retList.add(obj);
				}
			} else if(ref.getObj() instanceof Iterator) {
				// Draining an Iterator or Enumeration leaves it at its end, so the same source
				// cannot be listed twice.
				Iterator<?> iter = (Iterator<?>)ref.getObj();
				while(iter.hasNext()) {
					retList.add(iter.next());
				}
			} else if(ref.getObj() instanceof ListIterator) {
				ListIterator<?> iter = (ListIterator<?>)ref.getObj();
				while(iter.hasNext()) {
					retList.add(iter.next());
				}
			} else if(ref.getObj() instanceof Vector) {
				Iterator<?> iter = ((Vector<?>)ref.getObj()).iterator();
				while(iter.hasNext()) {
					retList.add(iter.next());
				}
			} else if(ref.getObj() instanceof Enumeration) {
				Enumeration<?> enumer = (Enumeration<?>)ref.getObj();
				while(enumer.hasMoreElements()) {
					retList.add(enumer.nextElement());
				}
			} else {
				// Any other single object becomes a one-element list.
				retList.add(ref.getObj());
			}
		}
		return new Reference(retList, ref.getObj());
	}

	// Format the object's string form, breaking long bracketed lists into indented lines.
	private Reference toFormattedString(Reference ref) {
		if(ref.getObj() == null) {
			return new Reference("null",null);
		}
		String refStr = ref.getObj().toString();
		int indent = 0;
		StringBuilder buf = new StringBuilder();
		boolean inQuote = false;
		char c;
		int len = refStr.length();
		int col = 0;
		// Example: "[a, b]" fits within 80 columns, so no break follows '['. The comma still
		// starts a new line indented by one tab, giving "[a," then a line break, a tab and "b]".
		// Column counting treats each tab as 8 columns.
		for(int i = 0; i < len; ++i) {
			c = refStr.charAt(i);
			switch(c) {
				// A backslash and the character after it are copied as a pair, so an escaped quote
				// does not toggle inQuote.
				case '\\':
					buf.append(c);
					++col;
					++i;
					c = refStr.charAt(i);
					// Fall through to append escaped char.
				default:
					++col;
					if(c == '\n') {
						col = 0;
					}
					buf.append(c);
					break;
				case ',':
				case '[':
					buf.append(c);
					if(!inQuote) {
						// Ignore space after COMMA.
						if(i < len - 1) {
							char nc = refStr.charAt(i + 1);
							// An empty "[]" is copied whole and leaves the indent level unchanged.
							if(c == '[' && nc == ']') {
								buf.append(nc);
								++i;
								break;
							}
							if(nc == ' ') {
								++i;
							}
						}
						if(c == '[') {
							++indent;
							// Estimates the length of the list from the distance to the next ']'
							// and keeps it on the current line if that fits in 80 columns.
							int j = refStr.indexOf(']', i + 1);
							if((col + j - i) < 80) { // Line not exceeding line-length; no indent.
								break;
							}
						}
						buf.append('\n');
						col = 0;
						for(int j = 0; j < indent; ++j) {
							buf.append('\t');
							col += 8;
						}
					}
					break;
				case '"':
					buf.append(c);
					++col;
					// Commas and brackets inside double quotes are copied without line breaks or
					// changes to the indent level.
					inQuote = !inQuote;
					break;
				case ']':
					buf.append(c);
					++col;
					if(!inQuote) {
						if(indent > 0) {
							--indent;
						}
					}
					break;
			}
		}
		return new Reference(buf.toString(), ref.getObj());
	}

	// Find class by name using the class loader callback.
	// Both found and not-found results are cached in classMap.
	private Class<?> findClassBySimpleName(String name) throws ClassNotFoundException {
		Class<?> clazz = classMap.get(name);
		if (clazz == null) {
			// containsKey separates a cached miss, where the key is present with a null value,
			// from a name that was never tried.
			if(classMap.containsKey(name)) {
				// Class previously not-found. Do not lookup again.
				throw new ClassNotFoundException(name);
			}
			try {
				clazz = classLoader.loadClass(name);
			} catch(ClassNotFoundException e) {
				// Cache classes that are not found.
				classMap.put(name, null);
				throw e;
			}
			// Class found. Add it to the class cache.
			classMap.put(name, clazz);
		}
		return clazz;
	}

	/*
	   This routine figures out the appropriate return type of a binary numeric
	   operation, based on the following logic:
	
	   - If one of the numerics are of type Double, return Double type object.
	   - If one of the numerics are of type Float, return Float object.
	   - If one of the numerics are of type Long, return Long object type.
	   - If one of the numerics are of type Integer, return Integer object type.
	   - If one of the numerics are of type Short, return Short object type.
	   - If one of the numerics are of type Character, return Character object type.
	   - If one of the numerics are of type Byte, return Byte object type.
	   - Else, return null. This is an unrecognized numeric object.
	*/
	private Class<?> getResultingType(Reference ref1, Reference ref2) {
		// Example: Short and Byte give Short, Character and Integer give Integer, and Byte and
		// Byte stay Byte. So Byte 100 + Byte 100 computes 200 and narrows it to Byte -56.
		Object refObj1 = ref1.getObj();
		Object refObj2 = ref2.getObj();
		if(refObj1 != null && refObj2 != null) {
			if(Double.class.isInstance(refObj1) || Double.class.isInstance(refObj2)) {
				return Double.class;
			}
			if(Float.class.isInstance(refObj1) || Float.class.isInstance(refObj2)) {
				return Float.class;
			}
			if(Long.class.isInstance(refObj1) || Long.class.isInstance(refObj2)) {
				return Long.class;
			}
			if(Integer.class.isInstance(refObj1) || Integer.class.isInstance(refObj2)) {
				return Integer.class;
			}
			if(Short.class.isInstance(refObj1) || Short.class.isInstance(refObj2)) {
				return Short.class;
			}
			if(Character.class.isInstance(refObj1) || Character.class.isInstance(refObj2)) {
				return Character.class;
			}
			if(Byte.class.isInstance(refObj1) || Byte.class.isInstance(refObj2)) {
				return Byte.class;
			}
		}
		return null;
	}

	/*
	   This routine figures out the appropriate return type of a unary numeric
	   operation, based on the following logic:
	
	   - Return the type of the incoming numeric. This routine is just included
	     for completeness, as there is no promotion needed for unary numeric types.
	   - Else, return null, if incoming Reference is null.
	*/
	private Class<?> getResultingType(Reference ref) {
		// Returns the runtime class. Callers check canUnboxToNumeric first, so this is a numeric
		// wrapper class when it reaches convertReferenceType.
		return ref.getObj() == null ? null : ref.getObj().getClass();
	}

	// Convert reference type into resulting type.
	private Reference convertReferenceType(Class<?> type, Reference ref) throws Exception {
		if(ref.getObj() == null) {
			throw new NullPointerException("Cannot convert null to type.");
		}

		// Narrowing uses Java casts, so an Integer target given long 4294967297 gives 1, and a
		// Byte target given 200 gives -56. ref's location fields are copied onto the result. A
		// null or unlisted type, such as Boolean, throws a plain Exception.
		if(Double.class.equals(type)) {
			return new Reference(ref, new Double(ref.unboxToDouble()));
		}
		if(Float.class.equals(type)) {
			return new Reference(ref, new Float((float)ref.unboxToDouble()));
		}
		if(Byte.class.equals(type)) {
			return new Reference(ref, new Byte((byte)ref.unboxToLong()));
		}
		if(Character.class.equals(type)) {
			return new Reference(ref, new Character((char)ref.unboxToLong()));
		}
		if(Short.class.equals(type)) {
			return new Reference(ref, new Short((short)ref.unboxToLong()));
		}
		if(Integer.class.equals(type)) {
			return new Reference(ref, new Integer((int)ref.unboxToLong()));
		}
		if(Long.class.equals(type)) {
			return new Reference(ref, new Long(ref.unboxToLong()));
		}
		throw new Exception("Cannot convert numeric to type: " + type);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Parsing routines.
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Parse java code string and return token list.
	public List<Token> getTokens(String input) throws ParseException {
		// A null input is read as the keyword null, so readData((String) null) evaluates to null.
		List<Token> retList = new ArrayList<>();
		if(input == null) {
			input = "null";
		}
		int len = input.length();
		boolean endQuote;
		for(int i = 0; i < len; ++i) {
			char c = input.charAt(i);
			switch(c) {
				// Only the space character is skipped. Tabs and line breaks reach the default
				// branch and raise "Unexpected character".
				case ' ':
					break; // Whitespace is ignored.
				case ':':
					retList.add(new Token(TokenType.COLON));
					break;
				case '?':
					retList.add(new Token(TokenType.QUESTION_MARK));
					break;
				case '#':
					retList.add(new Token(TokenType.HASHTAG));
					break;
				case '.':
					retList.add(new Token(TokenType.DOT));
					break;
				case ',':
					retList.add(new Token(TokenType.COMMA));
					break;
				// A '$' that starts a token is always DOLLAR, but inside an identifier '$' is an
				// ordinary character, so "$a$b" gives DOLLAR followed by IDENT a$b.
				case '$':
					retList.add(new Token(TokenType.DOLLAR));
					break;
				case '(':
					retList.add(new Token(TokenType.LPAREN));
					break;
				case ')':
					retList.add(new Token(TokenType.RPAREN));
					break;
				case '[':
					retList.add(new Token(TokenType.LBRACKET));
					break;
				case ']':
					retList.add(new Token(TokenType.RBRACKET));
					break;
				case '{':
					retList.add(new Token(TokenType.LBRACE));
					break;
				case '}':
					retList.add(new Token(TokenType.RBRACE));
					break;
				case '=':
					if(i < len - 1 && input.charAt(i + 1) == '=') {
						++i;
						retList.add(new Token(TokenType.EQUAL_EQUAL)); // ==
					} else {
						retList.add(new Token(TokenType.EQUALS)); // =
					}
					break;
				// Checks the longest candidates first: ">=", then ">>>", then ">>". So ">>>="
				// gives SHIFT_RIGHT_UNSIGNED followed by EQUALS.
				case '>':
					if(i < len - 1 && input.charAt(i + 1) == '=') {
						++i;
						retList.add(new Token(TokenType.GREATER_EQUAL)); // >=
					} else if(i < len - 2 && input.charAt(i + 1) == '>' && input.charAt(i + 2) == '>') {
						i += 2;
						retList.add(new Token(TokenType.SHIFT_RIGHT_UNSIGNED)); // >>>
					} else if(i < len - 1 && input.charAt(i + 1) == '>') {
						++i;
						retList.add(new Token(TokenType.SHIFT_RIGHT_SIGNED)); // >>
					} else {
						retList.add(new Token(TokenType.GREATER)); // >
					}
					break;
				case '<':
					if(i < len - 1 && input.charAt(i + 1) == '=') {
						++i;
						retList.add(new Token(TokenType.LESS_EQUAL)); // <=
					} else if(i < len - 1 && input.charAt(i + 1) == '<') {
						++i;
						retList.add(new Token(TokenType.SHIFT_LEFT)); // <<
					} else {
						retList.add(new Token(TokenType.LESS)); // <
					}
					break;
				case '!':
					if(i < len - 1 && input.charAt(i + 1) == '=') {
						++i;
						retList.add(new Token(TokenType.NOT_EQUALS)); // !=
					} else {
						retList.add(new Token(TokenType.LOGICAL_NOT)); // !
					}
					break;
				case '+':
					if(i < len - 1 && input.charAt(i + 1) == '+') {
						++i;
						retList.add(new Token(TokenType.PLUS_PLUS));   // ++
					} else {
						retList.add(new Token(TokenType.PLUS));   // +
					}
					break;
				case '-':
					if(i < len - 1 && input.charAt(i + 1) == '-') {
						++i;
						retList.add(new Token(TokenType.MINUS_MINUS));   // --
					} else {
						retList.add(new Token(TokenType.MINUS));   // -
					}
					break;
				case '*':
					retList.add(new Token(TokenType.TIMES));
					break;
				case '/':
					retList.add(new Token(TokenType.DIVIDE));
					break;
				case '%':
					retList.add(new Token(TokenType.PERCENT));
					break;
				case '~':
					retList.add(new Token(TokenType.BITWISE_NOT));
					break;
				case '^':
					retList.add(new Token(TokenType.BITWISE_XOR));
					break;
				case '|':
					if(i < len - 1 && input.charAt(i + 1) == '|') {
						++i;
						retList.add(new Token(TokenType.LOGICAL_OR)); // ||
					} else {
						retList.add(new Token(TokenType.BITWISE_OR)); // |
					}
					break;
				case '&':
					if(i < len - 1 && input.charAt(i + 1) == '&') {
						++i;
						retList.add(new Token(TokenType.LOGICAL_AND)); // &&
					} else {
						retList.add(new Token(TokenType.BITWISE_AND)); // &
					}
					break;
				case '"':
				// Single and double quotes both produce STRING_CONST, so 'a' is the String "a",
				// not a Character. A backslash passes the next character through getEscapedChar,
				// so a backslash before the quote character puts that quote into the text.
				// Tokenizer ParseExceptions always report offset 0.
				case '\'':
					char quoteChar = c;
					StringBuilder buf = new StringBuilder();
					endQuote = false;
					// Parse quoted string constant.
					while(++i < len) {
						c = input.charAt(i);
						if(c == quoteChar) {
							retList.add(new Token(TokenType.STRING_CONST, buf.toString()));
							endQuote = true;
							break; // End of string constant.
						}
						if(c == '\\' && i < len - 1) {
							++i;
							c = getEscapedChar(input.charAt(i));
						}
						buf.append(c);
					}
					if(!endQuote) {
						throw new ParseException("Unterminated quoted string in input.", 0);
					}
					break;
				default:
					buf = new StringBuilder();
					// A leading 0x or 0X switches to hexadecimal and drops the prefix, so "0x1F"
					// gives INT_CONST 31. Decimal digits and dots are collected together, so a
					// value with a '.' needs an f, F, d or D suffix; without one, Integer.parseInt
					// throws NumberFormatException. L or l makes a LONG_CONST in either base.
					if(isNumeric(c)) {
						int radix = 10;
						if(c == '0' && i < len - 1 && (input.charAt(i + 1) == 'x' || input.charAt(i + 1) == 'X')) {
							++i;
							radix = 16; // Token is hex.
						} else {
							buf.append(c);
						}
						while(i < len - 1 && ((radix == 10 && isNumericOrDecimal(c = input.charAt(i + 1))) ||
								             	(radix == 16 && isHex(c = input.charAt(i + 1))))) {
							buf.append(c);
							++i;
						}
						// Here c holds the character after the digits. The i < len - 1 check
						// ensures that character exists, so a suffix is consumed only when one
						// actually follows the number.
						if(i < len - 1 && (c == 'l' || c == 'L')) {
							++i;
							retList.add(toLongToken(buf.toString(), radix));
						} else if(radix == 10 && i < len - 1 && (c == 'f' || c == 'F')) {
							++i;
							retList.add(toFloatToken(buf.toString()));
						} else if(radix == 10 && i < len - 1 && (c == 'd' || c == 'D')) {
							++i;
							retList.add(toDoubleToken(buf.toString()));
						} else {
							// An unsuffixed literal is an int, so 3000000000 without L fails with
							// NumberFormatException. A negative number tokenizes as MINUS followed
							// by the literal.
							retList.add(toIntToken(buf.toString(), radix));
						}
					} else if(c == '\\' || isIdentChar(c)) {
						// If escape character is before a non-identifier character,
						// include it with the identifier, for example 'ac\.dc' results in just 1 identifier.
						// Or, if this is really the end of an identifier, keep scanning for
						// complete identifier string, and ignore escape characters there as well.
						if(c == '\\' && i < len - 1) {
							++i;
							c = getEscapedChar(input.charAt(i));
						}
						buf.append(c);
						while(i < len - 1 && (isIdentChar(c = input.charAt(i + 1)) || c == '\\')) {
							if(c == '\\' && i < len - 2) {
								c = getEscapedChar(input.charAt(i + 2));
								++i; // Advance over escape character.
							}
							buf.append(c);
							++i;
						}
						// Keywords are matched against the whole word, so "newer" or "int2" remain
						// identifiers.
						switch(buf.toString()) {
							case "new":
								retList.add(new Token(TokenType.NEW));
								break;
							case "null":
								retList.add(new Token(TokenType.NULL));
								break;
							case "false":
								retList.add(new Token(TokenType.BOOLEAN_CONST, Boolean.FALSE));
								break;
							case "true":
								retList.add(new Token(TokenType.BOOLEAN_CONST, Boolean.TRUE));
								break;
							case "class":
								retList.add(new Token(TokenType.CLASS));
								break;
							case "boolean":
								retList.add(new Token(TokenType.BOOLEAN));
								break;
							case "byte":
								retList.add(new Token(TokenType.BYTE));
								break;
							case "char":
								retList.add(new Token(TokenType.CHAR));
								break;
							case "short":
								retList.add(new Token(TokenType.SHORT));
								break;
							case "int":
								retList.add(new Token(TokenType.INT));
								break;
							case "long":
								retList.add(new Token(TokenType.LONG));
								break;
							case "float":
								retList.add(new Token(TokenType.FLOAT));
								break;
							case "double":
								retList.add(new Token(TokenType.DOUBLE));
								break;
							default:  // If none of the above, add it as an identifier.
								retList.add(new Token(TokenType.IDENT, buf.toString()));
								break;
						}
					} else {
						throw new ParseException("Unexpected character in input: '"+c+"'.", 0);
					}
					break;
			}
		}
		return retList;
	}

	// Given a char, return common escaped chars;
	// If char is not defined as an escapable char,
	// just return the char value.
	private static char getEscapedChar(char c) {
		switch(c) {
			case 'b': return (char)(8); // Backspace
			case 'f': return (char)(12); // Form feed
			case 'n': return (char)(10); // Newline
			case 'r': return (char)(13); // Carriage Return
			case 's': return (char)(32); // Space
			case 't': return (char)(9);  // Tab
			default:   break;
		}
		return c;
	}

	private static boolean isNumeric(char c) {
		return c >= '0' && c <= '9';
	}

	private static boolean isNumericOrDecimal(char c) {
		return c == '.' || isNumeric(c);
	}

	private static boolean isHex(char c) {
		return isNumeric(c) ||
	              (c >= 'a' && c <= 'f') ||
                  (c >= 'A' && c <= 'F');
	}

	private static boolean isIdentChar(char c) {
		return (c >= 'a' && c <= 'z') ||
	              (c >= 'A' && c <= 'Z') ||
	       (c >= '0' && c <= '9') ||
	       (c == '_' || c == '$');
	}

	private static Token toIntToken(String s, int radix) throws NumberFormatException {
		return new Token(TokenType.INT_CONST, Integer.parseInt(s, radix));
	}

	private static Token toLongToken(String s, int radix) throws NumberFormatException {
		return new Token(TokenType.LONG_CONST, Long.parseLong(s, radix));
	}

	private static Token toFloatToken(String s) throws NumberFormatException {
		return new Token(TokenType.FLOAT_CONST, Float.parseFloat(s));
	}

	private static Token toDoubleToken(String s) throws NumberFormatException {
		return new Token(TokenType.DOUBLE_CONST, Double.parseDouble(s));
	}

	// Peek ahead at next token in list. Return END if not available.
	private static Token peekNext(ListIterator<Token> iter) {
		if(iter.hasNext()) {
			Token token = iter.next();
			iter.previous();
			return token;
		}
		return new Token(TokenType.END); // End of list or parse error.
	}

	private Object getObjectFromToken(Token token) throws ParseException {
		switch(token.getType()) {
			case STRING_CONST:
				return token.getStringValue();
			case FLOAT_CONST:
				return (Float)token.getValue();
			case DOUBLE_CONST:
				return (Double)token.getValue();
			case INT_CONST:
				return (Integer)token.getValue();
			case LONG_CONST:
				return (Long)token.getValue();
			case BOOLEAN_CONST:
				return (Boolean)token.getValue();
			case NULL:
				return null;
			default:
				break;
		}
		throw new ParseException("Value expected.", 0);
	}

	/**
	 * Error offsets here and in the helpers below are token indexes from the iterator, not
	 * character positions in the input text.
	 */
	protected static void checkHasNext(ListIterator<Token> iter, String message) throws ParseException {
		if(!iter.hasNext()) {
			throw new ParseException(message, iter.previousIndex());
		}
	}

	/**
	 * Consumes the next token before comparing it, so a mismatched token is also consumed before
	 * the throw. The matched token is returned.
	 */
	protected static Token checkNextToken(ListIterator<Token> iter, TokenType tokenType, String message) throws ParseException {
		Token token;
		if(!iter.hasNext() || (token=iter.next()).isType(tokenType) == false) {
			throw new ParseException(message, iter.previousIndex());
		}
		return token;
	}

	/**
	 * Called after each top-level parse, so trailing input is an error rather than being ignored.
	 * The message names the first leftover token.
	 */
	protected static void checkForExtraTokens(ListIterator<Token> iter, String item) throws ParseException {
		if(iter.hasNext()) {
			throw new ParseException("Extra token(s) in " + item + ": " + iter.next(), iter.previousIndex());
		}
	}
}
