/*
 * Callback passing a double value and a row index through precioItems.
 */
package com.zalmerio.codeapp;

interface CompletionHandlerPrecioItems{
    void precioItems(double precio, int rowIndex);
}
