/*
 * Callback reporting a boolean result together with an expectedToken string.
 */
package com.zalmerio.codeapp;

interface CompletionHandlerTransaction{
    void transactionFinished(boolean result, String expectedToken);
}
