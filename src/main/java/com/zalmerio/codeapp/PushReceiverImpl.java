package com.zalmerio.codeapp;

/**
 * Adds nothing; all behaviour comes from PushReceiver.
 */
public class PushReceiverImpl extends PushReceiver{
}
