/*
 * Checked exception that carries nothing but its type.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public class UnwrapException extends Exception {
}
