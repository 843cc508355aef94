// Stands in for the designer's part of a Salesforce reverse: it drives SalesForceReverser (001_com) against a Salesforce endpoint.
package sfstub;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Usage: ReverserExample &lt;authentication end point, e.g. http://127.0.0.1:8085&gt; &lt;login&gt; &lt;password&gt; [entity] [entities,comma,separated].
 * 001_com is loaded by name (run it with the 001_com test class path), so this module does not depend on it.
 */
public class ReverserExample {

  public static void main(String[] args) throws Exception {
    String one = args.length > 3 ? args[3] : "Account";
    List<String> many = List.of((args.length > 4 ? args[4] : "Contact,Invoice__c").split(","));
    Object reverser = Class.forName("com.torrimex.salesforce.connector.SalesForceReverser").getDeclaredConstructor().newInstance();
    Object con = call(reverser, "connect", args[1], args[2], null, args[0]);
    call(con, "login");
    try {
      System.out.println("queryable objects: " + names((List<?>) call(con, "listAvailableObjects", true)));
      System.out.println("all objects: " + names((List<?>) call(con, "listAvailableObjects", false)));
      System.out.println(one + " fields: " + fields((List<?>) call(con, "loadEntityFields", one)));
      for (Map.Entry<?, ?> e : ((Map<?, ?>) call(con, "loadEntityFields", many)).entrySet()) {
        System.out.println(e.getKey() + " fields: " + fields((List<?>) e.getValue()));
      }
    } finally {
      call(con, "logout");
      System.out.println("logged out");
    }
  }

  private static Object call(Object target, String name, Object... args) throws Exception {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Class<?> i : c.getInterfaces()) {
        for (Method m : i.getMethods()) {
          if (m.getName().equals(name) && m.getParameterCount() == args.length
              && (args.length != 1 || args[0] == null || wrap(m.getParameterTypes()[0]).isInstance(args[0]))) {
            return m.invoke(target, args);
          }
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Class<?> wrap(Class<?> c) {
    return c == boolean.class ? Boolean.class : c;
  }

  private static String names(List<?> entities) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (Object e : entities) {
      sb.append(sb.length() > 0 ? ", " : "").append(e.getClass().getField("name").get(e));
    }
    return sb.toString();
  }

  private static String fields(List<?> fields) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (Object f : fields) {
      Class<?> c = f.getClass();
      sb.append(sb.length() > 0 ? ", " : "").append(c.getField("name").get(f)).append(':').append(c.getField("type").get(f));
      List<?> refs = (List<?>) c.getField("references").get(f);
      if (!refs.isEmpty()) {
        sb.append("->").append(refs);
      }
    }
    return sb.toString();
  }
}
