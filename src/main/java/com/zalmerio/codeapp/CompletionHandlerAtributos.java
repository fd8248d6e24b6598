/*
 * Callback passing a section index, option index, item map and parent view.
 */
package com.zalmerio.codeapp;

import android.view.View;

import java.util.HashMap;

interface CompletionHandlerAtributos{
    void itemSelected(int seccionIndex, int opcionIndex, HashMap<String, Object> item, View parentView);
}
