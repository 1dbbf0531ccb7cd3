package com.norvibex.lanvodex.Utils;

/**
 * Used to denote that a method is "thread-safe"
 * <p>
 * In other words, "thread-safe" means the method was implemented in such a way to ensure its
 * operations on shared data when running in parallel by multiple threads results in
 * correct, consistent data.
 * <p>
 * This annotation should be used even if all the method does is wrap a "synchronized" statement.
 */
public @interface ThreadSafe { }
