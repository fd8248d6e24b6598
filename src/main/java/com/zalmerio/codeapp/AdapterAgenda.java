/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalmerio.codeapp;

public class AdapterAgenda
{
}
