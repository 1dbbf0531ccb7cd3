/*
 * Defines three variant constants whose ordinals follow declaration order, PROD being 0.
 */
package com.norvibex.lanvodex.System

enum class Variant {
    PROD, LEGACY, TEST
}
