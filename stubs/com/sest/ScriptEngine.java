// Stand-in for com.sest.ScriptEngine, the script engine the game was written against, which no registry serves.
package com.sest;

import com.action.ResourceLoader;

import unnamed.ScriptRunner;

public final class ScriptEngine
{
  /** Engine ops run in one tick before it gives up on an endless jump loop. */
  private static final int MAX_STEPS = 256;

  private final ScriptRunner runner;
  private final boolean trace;
  /** The constructor's last number; kept, nothing else. */
  private final int reserved;
  /** One instruction a script line; null for blank, comment and broken lines. */
  private int[][] code = new int[0][];
  private String[] strings = new String[0];
  private String[] names = new String[0];
  private int[] starts = new int[0];
  /** First lines of the triggered scripts waiting to run, oldest first. */
  private final int[] queue;
  private int queued = 0;
  /** Line of the running script, or -1 when idle. */
  private int line = -1;
  private int[] current = null;
  private int[] query = null;

  public ScriptEngine(ScriptRunner runner, boolean trace, int queueSize, int reserved)
  {
    this.runner = runner;
    this.trace = trace;
    this.queue = new int[queueSize];
    this.reserved = reserved;
  }

  public final void loadCode(String path)
  {
    String[] lines = ResourceLoader.readLines(path);
    code = new int[lines.length][];
    for (int i = 0; i < lines.length; i++)
    {
      String text = lines[i].trim();
      if ((text.length() == 0) || (text.startsWith("#")))
        continue;
      try
      {
        code[i] = ResourceLoader.numbers(text);
      }
      catch (Exception e)
      {
        System.out.println(new StringBuffer().append("loadCode:").append(path).append(" line ").append(i).append(",").append(e.toString()).toString());
      }
    }
  }

  /** String i is line i. */
  public final void loadStrings(String path)
  {
    strings = ResourceLoader.readLines(path);
  }

  /** Reads "name line" pairs: the first line of each named script. */
  public final void loadData(String path)
  {
    String[] lines = ResourceLoader.readLines(path);
    names = new String[lines.length];
    starts = new int[lines.length];
    int count = 0;
    for (int i = 0; i < lines.length; i++)
    {
      String text = lines[i].trim();
      int space = text.indexOf(' ');
      if ((space < 1) || (text.startsWith("#")))
        continue;
      try
      {
        starts[count] = Integer.parseInt(text.substring(space + 1).trim());
        names[count++] = text.substring(0, space);
      }
      catch (Exception e)
      {
        System.out.println(new StringBuffer().append("loadData:").append(path).append(" line ").append(i).append(",").append(e.toString()).toString());
      }
    }
  }

  public final void start()
  {
    line = -1;
    queued = 0;
    current = null;
    query = null;
  }

  public final void release()
  {
    start();
    code = new int[0][];
    strings = new String[0];
    names = new String[0];
    starts = new int[0];
  }

  /** Runs the named script from the next tick on, in place of the running one; the queue stays. */
  public final void load(String name)
  {
    int start = find(name);
    if (start >= 0)
    {
      line = start;
      current = null;
    }
  }

  /** Queues the named script to run once the running one (if any) has ended. */
  public final void trigger(String name)
  {
    int start = find(name);
    if (start < 0)
      return;
    if (queued == queue.length)
    {
      System.out.println(new StringBuffer().append("trigger:queue full,").append(name).toString());
      return;
    }
    queue[queued++] = start;
  }

  /** Runs engine ops until one game op has run or the script ended. */
  public final void tick()
  {
    if (line < 0)
    {
      if (queued == 0)
        return;
      line = queue[0];
      System.arraycopy(queue, 1, queue, 0, --queued);
    }
    for (int steps = 0; steps < MAX_STEPS; steps++)
    {
      if ((line < 0) || (line >= code.length))
      {
        line = -1;
        current = null;
        return;
      }
      int[] op = code[line];
      if ((op == null) || (op.length == 0))
      {
        line++;
        continue;
      }
      current = op;
      if (trace)
      {
        StringBuffer text = new StringBuffer().append("script ").append(line).append(":");
        for (int i = 0; i < op.length; i++)
          text.append(" ").append(op[i]);
        System.out.println(text.toString());
      }
      if (op[0] >= 100)
      {
        // A load() made by the runner meanwhile has already moved the line; it is not skipped.
        if ((runner.runOpcode(op[0])) && (current == op))
          line++;
        return;
      }
      if (op[0] == 0)
      {
        line = -1;
        current = null;
        return;
      }
      if (op[0] == 1)
        line = param(0);
      else if (op[0] == 2)
      {
        query = op;
        boolean match = runner.queryValue(param(0)) == param(1);
        query = null;
        line = match ? line + 1 : param(2);
      }
      else
      {
        System.out.println(new StringBuffer().append("script:unknown op ").append(op[0]).append(" at ").append(line).toString());
        line++;
      }
    }
    System.out.println(new StringBuffer().append("script:no game op in ").append(MAX_STEPS).append(" steps, at ").append(line).toString());
  }

  /** The i-th number after the current opcode, 0 when there is none. */
  public final int param(int i)
  {
    if ((current == null) || (i < 0) || (i + 1 >= current.length))
      return 0;
    return current[i + 1];
  }

  /** a_i of the current 2 query, 0 when there is none. */
  public final int queryParam(int i)
  {
    if ((query == null) || (i < 0) || (i + 4 >= query.length))
      return 0;
    return query[i + 4];
  }

  public final String getString(int i)
  {
    if ((i < 0) || (i >= strings.length))
    {
      System.out.println(new StringBuffer().append("getString:no string ").append(i).toString());
      return "";
    }
    return strings[i];
  }

  private final int find(String name)
  {
    for (int i = 0; i < names.length; i++)
      if (name.equals(names[i]))
        return starts[i];
    System.out.println(new StringBuffer().append("script:unknown name ").append(name).toString());
    return -1;
  }
}
