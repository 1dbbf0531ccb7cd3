/*
 * Checked exception that carries only a message passed to Exception.
 */
package com.samsung.accessory.a.a;

public final class c extends Exception
{
    public c(String message)
    {
        super(message);
    }
}
