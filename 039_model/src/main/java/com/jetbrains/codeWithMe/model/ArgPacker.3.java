package com.jetbrains.codeWithMe.model;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Resolves classes, fields and methods from encoded descriptors through reflection, caching each
 * result by index, and boxes primitive and reference arguments into Object arrays in call order.
 */
public class ArgPacker {

  // Resolved classes, fields and methods, cached by index; an entry still holding a String is unresolved.
  private static final Object[] cachedRefs;
  /**
   * Indexed in step with cachedRefs; the text here is read only while the cached entry is still a
   * String.
   */
  private static final String[] decodedStrings;
  private static final String[] encodedNames;
  private static final String[] encodedKeys;

  /**
   * Loads the class for the decoded index only on first use and then reuses the cached Class; an
   * entry that is no longer a String is returned without loading.
   */
  private static Class resolveClass(long l1, long l2) {
    int i = decodeString(l1,l2);
    Object o = cachedRefs[i];
    try {
      if (o instanceof String) {
        Class cls = Class.forName(decodedStrings[i]);
        cachedRefs[i] = cls;
        return cls;
      }
    } catch(Exception e) {
      // Any failure from Class.forName is rethrown as an unchecked exception carrying only the
      // original exception's text, not the exception as its cause.
      throw new RuntimeException(e.toString());
    }
    return (Class)o;
  }

  private static Field findDeclaredField(Class cls, String name, Class fieldcls) {
    Field fl;
    Field[] vfl = cls.getDeclaredFields();
    for (int i=0; i<vfl.length; i++) {
      fl = vfl[i];
      // The type must be the identical Class object; a field of a subtype or supertype with the
      // same name never matches.
      if (fl.getName().equals(name)&&(fl.getType()==fieldcls)) return fl;
    }
    return null;
  }

  /**
   * Searches the class itself and then its superinterfaces depth first, in the order getInterfaces
   * returns them; the superclass is not searched here.
   */
  private static Field findField(Class cls, String name, Class fieldcls) {
    Field fl = findDeclaredField(cls, name, fieldcls);
    if (fl!=null) return fl;
    Class[] is = cls.getInterfaces();
    if (is!=null)
      for (int i=0; i<is.length; i++) {
        fl = findField(is[i], name, fieldcls);
        if (fl!=null) return fl;
      }
    return null;
  }

  // The descriptor holds the owner class id (base 36), the field name and the field type id,
  // separated by the character 8.
  public static Field resolveField(long l1, long l2) {
    int i = decodeString(l1,l2);
    Object o = cachedRefs[i];
    if (o instanceof String) {
      String cs = decodedStrings[i];
      // The separator is the character with code 8; if it is absent, indexOf gives -1 and
      // substring(0, -1) throws.
      int k1 = cs.indexOf(8);
      // Type ids are base 36 numbers, so "z" parses to 35 and "10" to 36; the id is passed as the
      // first value with 0 as the second.
      Class cls = resolveClass(Long.parseLong(cs.substring(0, k1), 36), 0L);
      k1++;
      int k2 = cs.indexOf(8, k1);
      String name = cs.substring(k1, k2);
      k2++;
      // The field type id runs to the end of the string, so unlike the method form it takes no
      // trailing separator.
      Class fieldcls = resolveClass(Long.parseLong(cs.substring(k2), 36), 0L);
      // At each level the declared fields are checked first, then the interfaces of that class,
      // before moving to the superclass, so a field nearer the owner class always wins.
      Class searchCls = cls;
      do {
        Field fl = findDeclaredField(searchCls, name, fieldcls);
        if (fl!=null) {
          // Only a successful lookup replaces the String entry; a failed one leaves it unresolved,
          // so a later call searches again and throws again.
          cachedRefs[i] = fl;
          return fl;
        }
        Class[] is = searchCls.getInterfaces();
        if (is!=null)
          for (int j=0; j<is.length; j++) {
            fl = findField(is[j], name, fieldcls);
            if (fl!=null) {
              cachedRefs[i] = fl;
              return fl;
            }
          }
        // The check is by class name, so the search stops at the first class named
        // java.lang.Object in the chain.
        if (searchCls.getName().equals("java.lang.Object")) break;
        searchCls = searchCls.getSuperclass();
        // A null superclass does not end the search; it continues from the class resolved by this
        // fixed id, and the loop stops only once a class named java.lang.Object is reached.
        if (searchCls==null) searchCls = resolveClass(94224812650276L, 0L);
      } while (true);
      // The message reads "NoSuchFieldException in", then the owner class name, the field type
      // name and the field name, separated by single spaces.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ');
      sb.append(fieldcls.getName()).append(' ').append(name);
      throw new RuntimeException(sb.toString());
    }
    return (Field)o;
  }

  /**
   * Matches on name, identical return type, exact parameter count and identical parameter types in
   * order.
   */
  private static Method findDeclaredMethod(Class cls, String name, Class mcls, int numArgs, Class[] argsClasses) {
    Method m;
    Method[] vm = cls.getDeclaredMethods();
    for (int j=0; j<vm.length; j++) {
      m = vm[j];
      // The return type is compared by identity, so methods with the same name and parameters but
      // a different return type are told apart, and no widening or subtype ever counts as a match.
      if (m.getName().equals(name)&&(m.getReturnType()==mcls)) {
        Class[] prclass = m.getParameterTypes();
        // A different parameter count skips the method before any types are compared, so
        // argsClasses is never read past numArgs.
        if (prclass.length!=numArgs) continue;
        int i = 0;
        for (; i<numArgs; i++) {
          if (prclass[i]!=argsClasses[i]) break;
        }
        // The loop only reaches numArgs when every parameter type is identical; with zero
        // parameters this holds at once and the first method with that name and return type is
        // returned.
        if (i>=numArgs) return m;
      }
    }
    return null;
  }

  /**
   * Same order as findField: declared methods first, then each superinterface depth first, never
   * the superclass.
   */
  private static Method findMethod(Class cls, String name, Class mcls, int numArgs, Class[] argsClasses) {
    Method m = findDeclaredMethod(cls, name, mcls, numArgs, argsClasses);
    if (m!=null) return m;
    Class[] is = cls.getInterfaces();
    if (is!=null)
      for (int i=0; i<is.length; i++) {
        m = findMethod(is[i], name, mcls, numArgs, argsClasses);
        if (m!=null) return m;
      }
    return null;
  }

  // The descriptor holds the owner class id, the method name, then the parameter type ids
  // followed by the return type id, each ended by the character 8.
  public static Method resolveMethod(long l1, long l2) {
    int i = decodeString(l1,l2);
    Object o = cachedRefs[i];
    if (o instanceof String) {
      String cs = decodedStrings[i];
      int k1 = cs.indexOf(8);
      Class cls = resolveClass(Long.parseLong(cs.substring(0, k1), 36), 0);
      k1++;
      int k2 = cs.indexOf(8, k1);
      String name = cs.substring(k1, k2);
      // Counting starts at -1 and rises once per separator found after the name, so numArgs ends
      // equal to the number of type ids, return type included.
      int numArgs = -1;
      int pos = k2;
      do {
        numArgs++;
        pos++;
      } while ((pos=cs.indexOf(8, pos))>-1);
      Class[] argclasses;
      // The count includes the return type id, so the parameter array gets one slot fewer; for two
      // parameter ids plus a return id, numArgs is 3 and argclasses has length 2.
      argclasses = new Class[numArgs-1];
      Class mcls = null;
      k2 = k2+1;
      for (int i1=0; i1<numArgs; i1++) {
        // Every type id, the last one too, must be followed by the character 8, otherwise indexOf
        // returns -1 and substring throws; after the loop mcls holds the last id, which is the
        // return type.
        mcls = resolveClass(Long.parseLong(cs.substring(k2, k1=cs.indexOf(8, k2)), 36), 0L);
        // The guard keeps the final id, the return type, out of the parameter array.
        if (i1<argclasses.length) argclasses[i1] = mcls;
        k2 = k1+1;
      }
      Method m = null;
      Class cs2 = cls;
      // The whole superclass chain is searched for a declared method before any interface is
      // tried, so a method declared in a class always wins over one reachable only through an
      // interface.
      for (;;) {
        m = findDeclaredMethod(cs2, name, mcls, argclasses.length, argclasses);
        if (m!=null) {
          // Resolved methods replace the descriptor in the cache, so each descriptor is parsed and
          // searched at most once per successful lookup.
          cachedRefs[i] = m;
          return m;
        }
        if (cs2.getName().equals("java.lang.Object")) break;
        cs2 = cs2.getSuperclass();
        if (cs2==null) {
          resolveClass(94224812650276L, 0L);
          break;
        }
      }
      // Second pass: interfaces of each class in the chain, starting again from the owner class,
      // each searched depth first through its own superinterfaces.
      cs2 = cls;
      do {
        m = null;
        Class[] is;
        if ((is=cs2.getInterfaces())!=null)
          for (int j=0; j<is.length; j++) {
            m = findMethod(is[j], name, mcls, argclasses.length, argclasses);
            if (m!=null) {
              cachedRefs[i] = m;
              return m;
            }
          }
        if (cs2.getName().equals("java.lang.Object")) break;
        cs2 = cs2.getSuperclass();
        // As in the field search, a null superclass is replaced by the class behind this fixed id,
        // and the loop ends only at a class named java.lang.Object.
        if (cs2==null) cs2 = resolveClass(94224812650276L, 0L);
      } while (true);
      // The message reads "NoSuchMethodException in", the owner class, the return type, the name
      // and the parameter types in parentheses separated by ", "; with no parameters it ends in
      // "()".
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ');
      sb.append(mcls.getName()).append(' ').append(name).append('(');
      // The counter is advanced inside the body so that ", " is written only between names, never
      // after the last one.
      for (int j=0; j<argclasses.length; ) {
        sb.append(argclasses[j].getName());
        if ((++j)<argclasses.length) {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method)o;
  }

  /**
   * A single Object argument is stored as given, null included; a boxed value passed here stays
   * the same boxed object rather than being boxed again.
   */
  public static Object[] packArgs(Object arg1) {
    Object a1 = arg1;
    return new Object[] {  a1 };
  }

  /**
   * Returns a new empty array on each call, so callers may fill or change it without affecting
   * other calls.
   */
  public static Object[] packArgs() {
    return new Object[] {  };
  }

  /**
   * Overloads are picked at compile time by the static argument types, so an int is boxed to an
   * Integer here while an Integer variable goes to the Object overload.
   */
  public static Object[] packArgs(int i1) {
    Object a1 = i1;
    return new Object[] {  a1 };
  }

  /**
   * Boxing a boolean yields a Boolean; receivers must unbox the element with the same wrapper
   * type.
   */
  public static Object[] packArgs(boolean arg1) {
    Object a1 = arg1;
    return new Object[] {  a1 };
  }

  /**
   * A long is boxed to Long, never narrowed, so values beyond the int range keep all their bits.
   */
  public static Object[] packArgs(long arg1) {
    Object a1 = arg1;
    return new Object[] {  a1 };
  }

  public static Object[] packArgs(long arg1, Object arg2) {
    Object a1 = arg1;
    Object a2 = arg2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(Object arg1, long arg2) {
    Object a1 = arg1;
    Object a2 = arg2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(boolean arg1, Object arg2, long arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Each char is boxed to a Character, not an Integer, so a receiver that casts the element to
   * Integer fails with a ClassCastException.
   */
  public static Object[] packArgs(char q1, char q2, int q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(long q1, Object q2, long q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, long arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object q1, long q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object q1, Object q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, long arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(boolean q1, long q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(char q1, Object q2, char q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object q1, Object q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, long arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(long q1, long q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(long arg1, long arg2, long arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(char arg1, Object arg2, Object arg3, char arg4, Object arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object q1, Object q2, long q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, long arg4, Object arg5, Object arg6, Object arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(long q1, Object q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(char q1, char q2, Object q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object q1, Object q2, int q3, long q4, Object q5, long q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, int arg3, Object arg4, long arg5, Object arg6, long arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(char arg1, char arg2, Object arg3, Object arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object q1, long q2, long q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object arg1, boolean arg2, long arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(long q1, Object q2, Object q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(long q1, boolean q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(char q1, char q2, int q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object q1, long q2, Object q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object arg1, char arg2, char arg3, int arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(boolean q1, boolean q2, boolean q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, long arg3, Object arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(int q1, char q2, char q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(int q1, Object q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(Object q1, long q2, boolean q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(char q1, char q2, int q3, Object q4, Object q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(long q1, Object q2, boolean q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object q1, char q2, char q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object q1, Object q2, boolean q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object q1, Object q2, long q3, Object q4, Object q5, Object q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(char arg1, Object arg2, char arg3, Object arg4, int arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object arg1, int arg2, Object arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, long arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(char arg1, char arg2, Object arg3, int arg4, Object arg5, Object arg6, long arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(Object arg1, char arg2, boolean arg3, char arg4, boolean arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(long q1, Object q2, boolean q3, boolean q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object arg1, char arg2, char arg3, Object arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object q1, long q2, boolean q3, boolean q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(int q1, int q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(char arg1, Object arg2, Object arg3, char arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object arg1, char arg2, Object arg3, Object arg4, char arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object q1, Object q2, Object q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object q1, boolean q2, char q3, char q4, int q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Array order always matches parameter order; primitives are boxed to their wrapper types and
   * Object arguments, null included, are stored unchanged.
   */
  public static Object[] packArgs(Object arg1, char arg2, long arg3, Object arg4, Object arg5, char arg6, int arg7, Object arg8, Object arg9, int arg10, Object arg11) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    Object a9 = arg9;
    Object a10 = arg10;
    Object a11 = arg11;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8,a9,a10,a11 };
  }

  public static Object[] packArgs(Object q1, long q2, Object q3, long q4, Object q5, Object q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, long arg3, long arg4, Object arg5, Object arg6, long arg7, Object arg8) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8 };
  }

  public static Object[] packArgs(char q1, Object q2, char q3, int q4, Object q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object arg1, int arg2) {
    Object a1 = arg1;
    Object a2 = arg2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, boolean arg3, char arg4, Object arg5, char arg6, Object arg7, int arg8) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8 };
  }

  public static Object[] packArgs(boolean q1, char q2, char q3, Object q4, int q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object q1, boolean q2, Object q3, Object q4, long q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(long q1, Object q2, Object q3, int q4, boolean q5, boolean q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(char arg1, Object arg2, Object arg3, char arg4, Object arg5, int arg6, boolean arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(Object q1, long q2, Object q3, boolean q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(char arg1, Object arg2, char arg3, Object arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object q1, char q2, char q3, Object q4, int q5, Object q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object q1, Object q2, long q3, Object q4, long q5, boolean q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(long q1, Object q2, Object q3, Object q4, Object q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(boolean q1, boolean q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(char arg1, char arg2, Object arg3, Object arg4, int arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(long arg1, boolean arg2, boolean arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object arg1, boolean arg2, Object arg3, long arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object arg1, char arg2, Object arg3, char arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, char arg4, Object arg5, int arg6, Object arg7, char arg8, long arg9, int arg10) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    Object a9 = arg9;
    Object a10 = arg10;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8,a9,a10 };
  }

  public static Object[] packArgs(char arg1, char arg2, Object arg3, boolean arg4, boolean arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(char q1, boolean q2, char q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object arg1, char arg2, Object arg3, Object arg4, char arg5, Object arg6, int arg7, boolean arg8, Object arg9, Object arg10, Object arg11, Object arg12) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    Object a9 = arg9;
    Object a10 = arg10;
    Object a11 = arg11;
    Object a12 = arg12;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8,a9,a10,a11,a12 };
  }

  public static Object[] packArgs(long arg1, Object arg2, Object arg3, boolean arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(Object q1, Object q2, Object q3, char q4, char q5, int q6, Object q7) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    Object a7 = q7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(char arg1, char arg2, Object arg3, int arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, char arg3, Object arg4, char arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object arg1, char arg2, Object arg3, char arg4, int arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object q1, long q2, int q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object q1, char q2, int q3, char q4, int q5, Object q6, long q7) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    Object a7 = q7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, long arg4, int arg5, Object arg6, long arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(boolean q1, long q2, boolean q3, boolean q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(long q1, boolean q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, Object arg4, long arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object q1, Object q2, long q3, int q4, int q5, boolean q6, Object q7) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    Object a7 = q7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(char arg1, Object arg2, Object arg3, boolean arg4, char arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object arg1, char arg2, Object arg3, Object arg4, boolean arg5, char arg6, int arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, boolean arg3, long arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object q1, long q2, boolean q3, Object q4, boolean q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object arg1, boolean arg2, char arg3, char arg4, Object arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object q1, boolean q2, long q3, Object q4, Object q5, boolean q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object q1, Object q2, Object q3, int q4, boolean q5, Object q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object arg1, long arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, char arg3, char arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(long arg1, Object arg2, char arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(Object q1, boolean q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  public static Object[] packArgs(char q1, Object q2, boolean q3, char q4, int q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(char arg1, char arg2, Object arg3, int arg4, Object arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object arg1, int arg2, long arg3, int arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(boolean arg1, char arg2, Object arg3, char arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(char q1, char q2, Object q3, int q4, int q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(long arg1, Object arg2, int arg3, int arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  public static Object[] packArgs(long arg1, char arg2) {
    Object a1 = arg1;
    Object a2 = arg2;
    return new Object[] {  a1,a2 };
  }

  public static Object[] packArgs(Object arg1, Object arg2, int arg3, int arg4, int arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  public static Object[] packArgs(Object arg1, int arg2, Object arg3, int arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }
}
