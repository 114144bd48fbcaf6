/*
 * Plain mutable holder for one log record's tag, priority, message, throwable and timestamp.
 */
package org.slf4j.impl;

public class AndroidLogEntry {
  public String tag;
  public int priority;
  public String msg;
  public Throwable t;
  public long timestamp;
}
