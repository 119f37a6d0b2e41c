package com.evmetia.receive;

/**
 * Only the type of an unused MainActivity field.
 */
public class EvmeTiaSendAudioDataThread extends Thread {
}
