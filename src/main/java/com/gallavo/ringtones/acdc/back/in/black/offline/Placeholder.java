/*
 * An empty final class with no fields, methods or constructors declared.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

public final class Placeholder
{
}
