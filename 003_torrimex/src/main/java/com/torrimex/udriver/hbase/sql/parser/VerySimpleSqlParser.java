package com.torrimex.udriver.hbase.sql.parser;

/** The little SQL text handling the HBase driver needs. */
public final class VerySimpleSqlParser
{
  private VerySimpleSqlParser()
  {
  }

  /**
   * Removes SQL comments: "--" up to the end of the line and "/* ... *&#47;" blocks, except inside quotes. Line ends
   * are kept.
   */
  public static String removeComment(String statement)
  {
    StringBuilder sb = new StringBuilder(statement.length());
    char quote = 0;
    int i = 0;
    while (i < statement.length())
    {
      char c = statement.charAt(i);
      char next = i + 1 < statement.length() ? statement.charAt(i + 1) : 0;
      if (quote != 0)
      {
        if (c == quote)
          quote = 0;
        sb.append(c);
        i++;
      }
      else if (c == '\'' || c == '"')
      {
        quote = c;
        sb.append(c);
        i++;
      }
      else if (c == '-' && next == '-')
      {
        while (i < statement.length() && statement.charAt(i) != '\n')
          i++;
      }
      else if (c == '/' && next == '*')
      {
        int end = statement.indexOf("*/", i + 2);
        i = end < 0 ? statement.length() : end + 2;
      }
      else
      {
        sb.append(c);
        i++;
      }
    }
    return sb.toString();
  }
}
