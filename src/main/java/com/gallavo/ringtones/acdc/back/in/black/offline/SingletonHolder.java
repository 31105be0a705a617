/*
 * Keeps one SingletonHolder instance. It is created when the nested Holder class is first
 * initialized, and the private constructor blocks construction from outside.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

public final class SingletonHolder
{
    static final class Holder
    {
        public static final SingletonHolder INSTANCE
                = new SingletonHolder();
    }


    private SingletonHolder()
    {
    }
}
