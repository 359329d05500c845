/*
 * Part of the stand-in host server (stubs/): finds the Java method that
 * stands in for a server routine. A routine PKG.NAME (a leading SYS. is
 * dropped) is the public static method NAME(Call), in any letter case, of
 * the class host.Pkg named after the package without its underscores
 * (DBMS_CDC_UTILITY: host.DbmsCdcUtility). Package constants are public
 * static fields of the same class, named in upper case.
 */
package host;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

class Routines
{
  private static final String[] CLASSES = {
    "DbmsCdcUtility", "DbmsCdcSysIpublish", "DbmsCdcIpublish", "DbmsCdcPublish", "DbmsLock",
    "DbmsAssert", "DbmsScheduler", "DbmsLogmnrSession", "DbmsLogmnr", "DbmsApplicationInfo"
  };

  private static Class<?> packageClass(String pkg) throws SQLException
  {
    String flat = pkg.replace("_", "");
    for (String c : CLASSES)
      if (c.equalsIgnoreCase(flat))
        try {
          return Class.forName("host." + c);
        } catch (ClassNotFoundException e) {
          break;
        }
    throw Host.error(6550, "identifier '" + pkg + "' must be declared");
  }

  private static String[] split(String name)
  {
    String n = name.trim().toUpperCase();
    if (n.startsWith("SYS."))
      n = n.substring(4);
    int dot = n.lastIndexOf('.');
    return new String[] { dot < 0 ? "" : n.substring(0, dot), n.substring(dot + 1) };
  }

  static void dispatch(Call call) throws SQLException
  {
    String[] pn = split(call.routine);
    Class<?> c = packageClass(pn[0]);
    for (Method m : c.getMethods())
    {
      if (m.getName().equalsIgnoreCase(pn[1]) && m.getParameterCount() == 1
          && m.getParameterTypes()[0] == Call.class)
      {
        try {
          m.invoke(null, call);
          return;
        } catch (InvocationTargetException e) {
          Throwable t = e.getCause();
          if (t instanceof SQLException)
            throw (SQLException) t;
          if (t instanceof RuntimeException)
            throw (RuntimeException) t;
          throw new SQLException(t);
        } catch (IllegalAccessException e) {
          throw new SQLException(e);
        }
      }
    }
    throw Host.error(6550, "identifier '" + call.routine + "' must be declared");
  }

  static Object constant(String name) throws SQLException
  {
    String[] pn = split(name);
    try {
      Field f = packageClass(pn[0]).getField(pn[1]);
      return new java.math.BigDecimal(f.get(null).toString());
    } catch (ReflectiveOperationException e) {
      throw Host.error(6550, "identifier '" + name + "' must be declared");
    }
  }
}
