package com.torrimex.udriver.jdbc.tools;

import javax.script.ScriptEngineManager;

/** Script engine managers of the drivers, finding the engines a class loader sees. */
public final class ScriptManagerUtil
{
  private ScriptManagerUtil()
  {
  }

  public static ScriptEngineManager getScriptEngineManager(ClassLoader classLoader)
  {
    return new ScriptEngineManager(classLoader);
  }
}
