/*
 * Single no-argument callback, dateSelected; no data reaches the implementer.
 */
package com.zalmerio.codeapp;

interface CompletionHandlerAppearence {
    void dateSelected();
}
