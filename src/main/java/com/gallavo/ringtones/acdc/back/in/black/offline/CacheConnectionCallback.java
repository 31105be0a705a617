package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * What an audio screen holds while its cache service is connected.
 */
interface CacheConnectionCallback {
}
