/*
 * Callback set passing an untyped HashMap, a selected Date, or an untyped list.
 */
package com.zalmerio.codeapp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

interface CompletionHandler{
    void handle(HashMap datos);
    void didSelectHour(Date dateSelected);
    void gotHours(ArrayList horas);
}
